// Stand-in for the host platform's QueryServiceHelper: ORM selects (paths, aliases, sums, filters, order, top).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Orm;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(null, entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(null, entity, selectFields, filters, orderBy);
    }

    /**
     * The algo key is ignored in this stub; the platform uses it to label the query's data set.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.toObjects(Orm.query(entity, selectFields, filters, orderBy, -1, 0));
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.toObjects(Orm.query(entity, selectFields, filters, orderBy, top, 0));
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.toObjects(Orm.query(entity, selectFields, filters, null, 1, 0));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, selectFields, filters, orderBy, -1, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entity, selectFields, filters, orderBy, top, 0);
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.query(entity, "id", filters, null, 1, 0).hasNext();
    }
}
