// Stand-in for the host platform's designer TimeRangeField.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field {
    @Override
    public String getFieldType() {
        return "timerange";
    }
}
