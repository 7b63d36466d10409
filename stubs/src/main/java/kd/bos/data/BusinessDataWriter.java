// Stand-in for the host platform's BusinessDataWriter: writes and deletes data entities without operation logic.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.data.Orm;

public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return Orm.save(Arrays.copyOf(objs, objs.length, DynamicObject[].class));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
