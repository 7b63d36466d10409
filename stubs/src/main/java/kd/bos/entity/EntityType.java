// Stand-in for the host platform's EntityType: an entity type built from metadata, with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level (no entries, no primary key), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof FieldProp) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }

    /** The fields of this level and of every entry below it, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                m.putAll(((EntryProp) p).getItemType().getAllFields());
            } else if (p instanceof FieldProp) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }

    /** The property of that name at this level or in any entry below, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : properties) {
            if (e instanceof EntryProp) {
                p = ((EntryProp) e).getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
