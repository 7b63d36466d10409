// Stand-in's entity type of a plain Java bean (what OrmUtils hands DcJsonSerializer).
package kd.bos.stub.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ClassEntityType extends DynamicObjectType {

    private final Class<?> javaClass;

    public ClassEntityType(Class<?> javaClass) {
        super(javaClass.getSimpleName());
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }
}
