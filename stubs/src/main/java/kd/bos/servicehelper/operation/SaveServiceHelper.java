// Stand-in for the host platform's SaveServiceHelper: writes data entities (new ones get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.data.Orm;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }

    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] objs) {
        return Orm.save(objs);
    }
}
