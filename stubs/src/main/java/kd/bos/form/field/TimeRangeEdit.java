// Stand-in for the host platform's TimeRangeEdit: one control editing a start and an end time field.
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    @Override
    public String describe() {
        return "range " + startDateFieldKey + "=" + getModel().getValue(startDateFieldKey) + " .. " + endDateFieldKey + "="
                + getModel().getValue(endDateFieldKey);
    }
}
