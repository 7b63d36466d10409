// Stand-in for the host platform's designer CheckBoxField.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
    @Override
    public String getFieldType() {
        return "boolean";
    }
}
