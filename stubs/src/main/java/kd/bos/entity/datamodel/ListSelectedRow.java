// Stand-in for the host platform's ListSelectedRow: a selected row of a list (primary key, name, row index).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (name == null ? "" : " " + name);
    }
}
