// Stand-in for the host platform's designer BigIntField.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public String getFieldType() {
        return "int";
    }
}
