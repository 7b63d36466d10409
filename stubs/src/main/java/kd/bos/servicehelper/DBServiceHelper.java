// Stand-in for the host platform's DBServiceHelper: new primary keys from the stand-in's in-process sequence.
package kd.bos.servicehelper;

import kd.bos.stub.data.Orm;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Orm.newId();
        }
        return ids;
    }
}
