// Stand-in for the host platform's FlexPanelAp: a panel layout holding child layouts.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    protected String getType() {
        return "container";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp ap : items) {
            children.add(ap.createControl());
        }
        m.put("items", children);
        return m;
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = new Container();
        c.setKey(getKey());
        for (ControlAp ap : items) {
            c.getItems().add(ap.buildRuntimeControl());
        }
        return c;
    }
}
