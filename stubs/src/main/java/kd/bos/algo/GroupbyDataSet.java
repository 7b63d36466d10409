// Stand-in for the host platform's GroupbyDataSet: a DataSet grouped by key columns, collecting aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {

    /** Adds each group's row count under the column "count". */
    GroupbyDataSet count();

    DataSet finish();
}
