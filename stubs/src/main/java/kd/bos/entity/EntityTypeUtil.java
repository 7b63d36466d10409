// Stand-in for the host platform's EntityTypeUtil: the filter columns an entity offers (one per head and entry field).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    /** Maps with "fieldName" (entry fields as "entry.field"), "fieldCaption", "type" and, for references, "refEntityId". */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if (p instanceof MulBasedataProp) {
                continue;
            }
            Map<String, Object> c = new HashMap<>();
            c.put("fieldName", p.getParent() instanceof EntryType ? p.getParent().getName() + "." + p.getName() : p.getName());
            c.put("fieldCaption", p.getDisplayName().getLocaleValue());
            c.put("type", p.getClass().getSimpleName());
            if (p instanceof BasedataProp) {
                c.put("refEntityId", ((BasedataProp) p).getBaseEntityId());
            }
            if (p instanceof ComboProp) {
                c.put("comboItems", ((ComboProp) p).getComboItems());
            }
            out.add(c);
        }
        return out;
    }
}
