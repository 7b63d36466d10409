// Stand-in for the host platform's control layout metadata: builds the control description a form adds at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    protected String getType() {
        return "control";
    }

    /** The control's description: id, key, type, name and what the subclass adds. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id == null ? key : id);
        m.put("key", key);
        m.put("type", getType());
        if (name != null) {
            m.put("name", name.toString());
        }
        return m;
    }

    /** The control itself, not yet bound to a view. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }
}
