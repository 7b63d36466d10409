// Stand-in for the host platform's LoadCustomControlMetasArgs: plug-ins add control metadata before the form is built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object showParameter) {
        super(showParameter);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
