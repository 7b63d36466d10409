// Stand-in for the host platform's DynamicObject: a data entity of an entity type, its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.data.Orm;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            IDataEntityProperty p = prop(name);
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = Orm.loadRef(((BasedataProp) p).getBaseEntityId(), v);
                values.put(name, v);
            }
            return v;
        }
        IDataEntityProperty p = prop(name);
        if (Orm.hasRows(p)) {
            DynamicObjectCollection c = new DynamicObjectCollection(Orm.rowType(p));
            values.put(name, c);
            return c;
        }
        if (p != null) {
            return null;
        }
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (values.containsKey(ref) || prop(ref) instanceof BasedataProp) {
                Object v = values.get(ref);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    /** The value of the type's property at that position. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    private IDataEntityProperty prop(String name) {
        return type == null ? null : type.getProperties().get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values as stored, by name (the stand-in's ORM reads and fills them). */
    public Map<String, Object> getValues() {
        return values;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
