// Stand-in for the host platform's designer BigIntField.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
    public void setZeroShow(boolean zeroShow) {
    }

    @Override
    public String getFieldType() {
        return "int";
    }
}
