// Stand-in for the host platform's DataSet: a forward-read set of rows with a relational algebra.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** A new set with the same (unread) rows. */
    DataSet copy();

    DataSet select(String... fields);

    DataSet select(boolean distinct, String[] fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    /** This set's rows followed by the other's (same columns, by position). */
    DataSet union(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet join(DataSet other);

    @Override
    void close();
}
