// Stand-in for the host platform's FormatObject: a user's display formats (here: the time pattern).
package kd.bos.entity.format;

public class FormatObject {

    public String getTimePattern() {
        return "HH:mm:ss";
    }
}
