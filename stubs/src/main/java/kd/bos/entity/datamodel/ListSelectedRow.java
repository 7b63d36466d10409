// Stand-in for the host platform's ListSelectedRow: a selected row of a list (primary key, name, row index).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String name;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, String name, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (name == null ? "" : " " + name);
    }
}
