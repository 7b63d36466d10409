// Stand-in for the host platform's DynamicObjectType: the type of a DynamicObject, a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Describes a type by name, parent, table alias, JSON metadata and an ordered property list.
 * addProperty replaces a same-named property (ignoring case) by appending the new one last. clone
 * gets its own list, but it holds the same property objects and shares the metadata.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String alias;
    private JSONObject meta = new JSONObject();
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The table the type is stored in. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public void addProperty(IDataEntityProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
    }

    /** The stand-in's metadata of this type (its JSON). */
    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.properties.addAll(properties);
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
