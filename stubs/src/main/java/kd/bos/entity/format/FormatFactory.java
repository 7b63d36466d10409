// Stand-in for the host platform's FormatFactory: builds java.text formats from a user's FormatObject.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {

    private FormatFactory() {
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    public Format getFormat(FormatObject fobj) {
        return new SimpleDateFormat(fobj.getTimePattern());
    }
}
