// Stand-in for the host platform's ComboEdit: the edit control of a combo field, with the choices it offers.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;
    private ComboItem selected;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The client keeps this item as the chosen one. */
    public void selectedStore(ComboItem item) {
        this.selected = item;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        String s = super.describe();
        return comboItems == null ? s : (s == null ? "" : s + " ") + "items " + comboItems + (selected == null ? "" : " chosen " + selected.getValue());
    }
}
