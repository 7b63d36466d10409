// Stand-in for the host platform's EntryProp: the property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
