// Stand-in for the host platform's BusinessDataServiceHelper: loads whole data entities (head, entries) through the ORM.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Orm;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Orm.mustType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load((MainEntityType) type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /** All of each entity is loaded; the selected fields are a subset of it. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Orm.load(Orm.mustType(entity), Orm.ids(entity, filters, orderBy, top)).toArray(new DynamicObject[0]);
    }

    /** The entity of that primary key, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> l = Orm.load(Orm.mustType(entity), Arrays.asList(pk));
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * This stub keeps no cache: every call loads the entity again through the ORM, unlike the
     * platform, which answers repeat reads from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * The selected properties are ignored in this stub, so the whole entity comes back; the
     * platform loads only the listed fields.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /**
     * No cache is used here either; every call loads the keys afresh from the ORM.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Orm.load(Orm.mustType(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byPk(Arrays.asList(load(entity, selectProperties, filters)));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
