// Stand-in for the host platform's ListColumn: one column of a list.
package kd.bos.list;

public class ListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    /** The text a cell of this column shows for {@code value}. */
    public String format(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
