// Stand-in for the host platform's BillEntityType: the type of a bill (an entity with a status field).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill status field's name. */
    public String getBillStatus() {
        return getMeta().getString("billStatus");
    }
}
