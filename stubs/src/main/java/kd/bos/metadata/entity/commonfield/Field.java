// Stand-in for the host platform's designer Field: a field's metadata (id, key, name, must-input).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    private boolean mustInput;

    public void setId(String id) {
    }

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The stand-in's field type name ("text", "int", "combo", ...), as the form host's control factory reads it. */
    public String getFieldType() {
        return "text";
    }
}
