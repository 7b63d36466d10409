// Stand-in for the host platform's PackageDataEvent: one cell of a list row is being packed for display.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final String colKey;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.colKey = colKey;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
