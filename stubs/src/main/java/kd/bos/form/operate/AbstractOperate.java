// Stand-in for the host platform's AbstractOperate: an operation a form runs (key, entity, view).
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private String operateKey;
    private String entityId;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
