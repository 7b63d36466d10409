// Stand-in for the host platform's FieldEdit: the edit control of a model field.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/**
 * setEnable ignores fieldKey and keeps one enable flag per row. describe prints focus and these
 * flags.
 */
public class FieldEdit extends Control {
    private boolean focus;
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setEnable(Object fieldKey, boolean enable, int row) {
        rowEnable.put(row, enable);
    }

    @Override
    public String describe() {
        StringBuilder b = new StringBuilder();
        if (focus) {
            b.append("focused");
        }
        for (Map.Entry<Integer, Boolean> en : rowEnable.entrySet()) {
            b.append(b.length() == 0 ? "" : " ").append(en.getValue() ? "enabled" : "disabled").append(" in row ").append(en.getKey());
        }
        return b.length() == 0 ? null : b.toString();
    }
}
