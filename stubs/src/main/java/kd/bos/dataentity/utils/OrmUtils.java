// Stand-in for the host platform's OrmUtils: the data entity type of a plain Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.data.ClassEntityType;

public class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new ClassEntityType(cls);
    }
}
