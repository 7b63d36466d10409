// Stand-in for the host platform's MainEntityType: the type of a stored entity or form model (head level).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organisation field's name, or null. */
    public String getMainOrg() {
        return getMeta().getString("mainOrg");
    }

    public void registerSimpleProperty(IDataEntityProperty prop) {
        addProperty(prop);
    }
}
