// Stand-in for the host platform's designer ComboField: a combo field with its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
    public void setItems(List<ComboItem> items) {
    }

    @Override
    public String getFieldType() {
        return "combo";
    }
}
