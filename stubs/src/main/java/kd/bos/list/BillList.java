// Stand-in for the host platform's BillList: the grid of a list view (selection, focus row, paging).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.list.ListView;

public class BillList extends AbstractGrid {
    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public int getPageRow() {
        return getEntryState().getPageRows();
    }
}
