// Stand-in for the host platform's FieldAp: the layout of a field's edit control, with the field it edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.stub.host.Controls;

public class FieldAp extends ControlAp {
    private String fieldId;
    private Field field;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * The stub drops these three settings, so they never reach createControl; the platform's
     * FieldAp keeps them in the control it describes.
     */
    public void setCtlTips(Tips ctlTips) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setBackColor(String backColor) {
    }

    @Override
    protected String getType() {
        return "field";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("fieldId", fieldId);
        m.put("fieldType", field == null ? null : field.getFieldType());
        m.put("mustInput", field != null && field.isMustInput());
        return m;
    }

    @Override
    public Control buildRuntimeControl() {
        return Controls.create(createControl());
    }
}
