// Stand-in for the host platform's FormatObject: a user's display formats (here: the time pattern).
package kd.bos.entity.format;

public class FormatObject {

    private String timePattern = "HH:mm:ss";

    public String getTimePattern() {
        return timePattern;
    }

    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
    }
}
