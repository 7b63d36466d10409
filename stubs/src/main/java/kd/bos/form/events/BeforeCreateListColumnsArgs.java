// Stand-in for the host platform's BeforeCreateListColumnsArgs: the columns a list is about to show.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public ListColumn getListColumn(String key) {
        for (ListColumn c : listColumns) {
            if (c.getListFieldKey().equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}
