// Stand-in for the host platform's FormatObject: a user's display formats (here: the time pattern).
package kd.bos.entity.format;

public class FormatObject {

    private final String timePattern = "HH:mm:ss";

    public String getTimePattern() {
        return timePattern;
    }
}
