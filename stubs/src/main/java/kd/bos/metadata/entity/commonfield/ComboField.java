// Stand-in for the host platform's designer ComboField: a combo field with its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field {
    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public String getFieldType() {
        return "combo";
    }
}
