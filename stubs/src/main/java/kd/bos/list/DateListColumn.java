// Stand-in for the host platform's DateListColumn: a list column of dates, shown in a display format.
package kd.bos.list;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateListColumn extends ListColumn {
    private String displayFormatString = "yyyy-MM-dd HH:mm:ss";

    public DateListColumn(String listFieldKey) {
        super(listFieldKey);
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    @Override
    public String format(Object value) {
        return value instanceof Date ? new SimpleDateFormat(displayFormatString).format((Date) value) : super.format(value);
    }
}
