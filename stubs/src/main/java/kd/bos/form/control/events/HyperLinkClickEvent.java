// Stand-in for the host platform's HyperLinkClickEvent: a click on a hyperlink cell (field, row).
package kd.bos.form.control.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
