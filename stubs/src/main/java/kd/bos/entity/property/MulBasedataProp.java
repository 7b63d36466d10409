// Stand-in for the host platform's MulBasedataProp: a multi-select reference, kept in its own table.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
