// Stand-in for the host platform's DeleteServiceHelper: deletes data entities with their entry rows.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Orm;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes what the filters select; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
