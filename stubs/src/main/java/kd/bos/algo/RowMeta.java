// Stand-in for the host platform's RowMeta: the columns of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names.clone();
    }

    public String[] getFieldNames() {
        return names.clone();
    }
}
