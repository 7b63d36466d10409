// Stand-in for the host platform's Container: a panel holding child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.stub.host.FormView;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls described by their metadata maps (key "key"/"id") at {@code index}. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = Math.min(Math.max(index, 0), items.size());
        for (Map<String, Object> meta : controls) {
            Control c = ((FormView) view).addControl(meta);
            items.add(at++, c);
        }
    }

    @Override
    public String describe() {
        if (items.isEmpty()) {
            return null;
        }
        StringBuilder b = new StringBuilder("items");
        for (Control c : items) {
            b.append(' ').append(c.getKey());
        }
        return b.toString();
    }
}
