// Stand-in for the host platform's AbstractOperate: an operation a form runs (key, entity, view).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String entityId;
    private IFormView view;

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

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
