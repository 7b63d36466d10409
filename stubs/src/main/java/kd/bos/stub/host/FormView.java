// Stand-in's form view: runs a form's plug-ins in the platform's order and records what the form shows.
package kd.bos.stub.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.Meta;

public class FormView implements IFormView {
    /** Opening parameter naming the stored data entity a new bill is copied from (afterCopyData instead of new data). */
    public static final String COPY_FROM = "copyfrom";
    protected final FormShowParameter param;
    protected final String formId;
    protected final String entityId;
    protected final JSONObject form;
    protected final FormView parent;
    private final List<String> pluginClasses;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetas = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> metaUpdates = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter param, FormView parent, String entityId, JSONObject form, List<String> pluginClasses) {
        this.param = param;
        this.formId = param.getFormId();
        this.parent = parent;
        this.entityId = entityId;
        this.form = form == null ? new JSONObject() : form;
        this.pluginClasses = pluginClasses;
        JSONArray cs = this.form.getJSONArray("controls");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            indexMeta(cs.getJSONObject(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void indexMeta(Map<String, Object> meta) {
        String key = Controls.keyOf(meta);
        if (key != null) {
            // A plug-in's custom meta for a control the form already has goes to the client only: the
            // control stays as the form declares it (the plug-in adds its runtime items itself).
            controlMetas.putIfAbsent(key.toLowerCase(), meta);
        }
        if (meta.get("items") instanceof List) {
            for (Object item : (List<Object>) meta.get("items")) {
                if (item instanceof Map) {
                    indexMeta((Map<String, Object>) item);
                }
            }
        }
    }

    /** Runs the opening events; false when a plug-in cancelled preOpenForm. */
    public boolean start(boolean skipPreOpen) {
        for (String cls : pluginClasses) {
            plugins.add(newPlugin(cls));
        }
        if (skipPreOpen) {
            record("started after preOpenForm (not fired)");
        } else {
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
            for (AbstractFormPlugin p : plugins) {
                p.preOpenForm(pre);
            }
            if (pre.isCancel()) {
                record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
                return false;
            }
        }
        Host.register(this);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        model = new FormModel(this, type);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(new EventObject(this));
        }
        // The layout is built when the form is shown, by plug-in instances of their own (not the page's).
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(param);
        for (String cls : pluginClasses) {
            newPlugin(cls).loadCustomControlMetas(custom);
        }
        for (Map<String, Object> item : custom.getItems()) {
            indexMeta(item);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        for (AbstractFormPlugin p : plugins) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setEntityType(typeArgs.getNewEntityType());
        }
        loadData();
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
        return true;
    }

    private AbstractFormPlugin newPlugin(String cls) {
        try {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            p.setView(this);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + cls + ": " + e, e);
        }
    }

    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        Object copyFrom = param.getCustomParam(COPY_FROM);
        DynamicObject[] sources = copyFrom == null ? null : BusinessDataServiceHelper.load(new Object[] {copyFrom}, model.getDataEntityType());
        if (sources != null && sources.length > 0) {
            model.setDataEntity(copyOf(sources[0]));
            for (AbstractFormPlugin p : plugins) {
                p.afterCopyData(new EventObject(this));
            }
            return;
        }
        if (pk != null && !"".equals(pk)) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(new Object[] {pk}, model.getDataEntityType());
            if (rows != null && rows.length > 0) {
                model.setDataEntity(rows[0]);
                for (AbstractFormPlugin p : plugins) {
                    p.afterLoadData(new EventObject(this));
                }
                return;
            }
            record("no " + entityId + " with id " + pk + ": opened as new");
            param.setStatus(OperationStatus.ADDNEW);
        }
        BizDataEventArgs args = new BizDataEventArgs(this);
        for (AbstractFormPlugin p : plugins) {
            p.createNewData(args);
        }
        model.setDataEntity(args.getDataEntity() != null ? args.getDataEntity() : newData(model.getDataEntityType()));
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(new EventObject(this));
        }
    }

    /**
     * A copy of a stored data entity with its values, entry rows and picked references, without primary keys
     * and without the fields whose metadata says "nocopy".
     */
    private static DynamicObject copyOf(DynamicObject src) {
        DynamicObject d = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> en : src.getValues().entrySet()) {
            Object v = en.getValue();
            Object p = src.getDataEntityType().getProperties().get(en.getKey());
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getMeta().getBooleanValue("nocopy")) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = d.getDynamicObjectCollection(en.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = copyOf(row);
                    r.set("id", null);
                    rows.add(r);
                }
            } else if (!"id".equalsIgnoreCase(en.getKey())) {
                d.set(en.getKey(), v);
            }
        }
        d.set("id", src.getPkValue() instanceof String ? "" : (Object) 0L);
        return d;
    }

    /** A new data entity: id 0 (or "" for a text key), numbers 0 and flags false. */
    private static DynamicObject newData(MainEntityType type) {
        DynamicObject d = new DynamicObject(type);
        d.set("id", "text".equals(type.getMeta().getString("pktype")) ? "" : (Object) 0L);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BooleanProp) {
                d.set(p.getName(), Boolean.FALSE);
            } else if (p instanceof IntegerProp) {
                d.set(p.getName(), 0);
            } else if (p instanceof BigIntProp) {
                d.set(p.getName(), 0L);
            } else if (p instanceof DecimalProp) {
                d.set(p.getName(), BigDecimal.ZERO);
            }
        }
        return d;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public String getFormId() {
        return formId;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What this view showed, one line each, in order. */
    public List<String> shown() {
        return shown;
    }

    public Map<String, Boolean> visibility() {
        return visible;
    }

    public Map<String, Boolean> enablement() {
        return enabled;
    }

    public void record(String line) {
        shown.add(line);
        Host.record(this, line);
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            c = buildControl(key, defaultControl(key));
        }
        return (T) c;
    }

    protected Control defaultControl(String key) {
        Map<String, Object> meta = controlMetas.get(key.toLowerCase());
        if (meta != null) {
            return Controls.create(meta);
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p != null) {
            return Controls.forField(p);
        }
        if (model != null && model.entryType(key) != null) {
            return Controls.ofType("entrygrid");
        }
        return null;
    }

    private Control buildControl(String key, Control c) {
        OnGetControlArgs args = new OnGetControlArgs(this, key, c);
        for (AbstractFormPlugin p : plugins) {
            p.onGetControl(args);
        }
        c = args.getControl();
        if (c == null) {
            return null;
        }
        bind(c, key);
        return c;
    }

    private void bind(Control c, String key) {
        if (c.getKey() == null) {
            c.setKey(key);
        }
        if (c.getView() == null) {
            c.setView(this);
        }
        controls.put(key.toLowerCase(), c);
        if (c instanceof Container) {
            for (Control item : ((Container) c).getItems()) {
                if (item.getKey() != null && !controls.containsKey(item.getKey().toLowerCase())) {
                    bind(item, item.getKey());
                }
            }
        }
    }

    /** Adds a control described by a metadata map at run time (the plug-ins may supply it in onGetControl). */
    public Control addControl(Map<String, Object> meta) {
        indexMeta(meta);
        String key = String.valueOf(Controls.keyOf(meta));
        Control c = buildControl(key, Controls.create(meta));
        return c != null ? c : Controls.create(meta);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            if (c != null && c.getKey() != null) {
                bind(c, c.getKey());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, args) -> record("client action " + name + " " + args);
        }
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        StringBuilder b = new StringBuilder("shows form ").append(p.getFormId());
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            b.append(lp.getBillFormId() == null ? "" : " (list of " + lp.getBillFormId() + ")");
            b.append(lp.getListFilterParameter().getQFilters().isEmpty() ? "" : " filters " + lp.getListFilterParameter().getQFilters());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            b.append(" id ").append(((BillShowParameter) p).getPkId());
        }
        b.append(" [").append(p.getOpenStyle()).append(']');
        if (!p.getCustomParams().isEmpty()) {
            b.append(" params ").append(p.getCustomParams());
        }
        record(b.toString());
        Host.open(p, this, false);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            record("close cancelled");
            return;
        }
        closed = true;
        record("closed" + (returnData == null ? "" : ", returns " + Texts.show(returnData)));
        Host.unregister(this);
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && !parent.closed && cb != null && cb.getPlugin() instanceof PickTarget) {
            parent.picked((PickTarget) cb.getPlugin(), returnData);
        } else if (parent != null && !parent.closed && cb != null) {
            ClosedCallBackEvent ev = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            for (AbstractFormPlugin p : parent.targets(cb.getPlugin())) {
                p.closedCallBack(ev);
            }
        }
    }

    /** The plug-in named by a callback when it is one of this view's, else all of them. */
    List<AbstractFormPlugin> targets(Object plugin) {
        return plugins.contains(plugin) ? List.of((AbstractFormPlugin) plugin) : plugins;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        pendingConfirm = callBack;
        record("confirm (" + options + "): " + message);
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener cb = pendingConfirm;
        pendingConfirm = null;
        if (cb == null) {
            record("no confirm is open");
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, cb.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        for (AbstractFormPlugin p : targets(cb.getPlugin())) {
            p.confirmCallBack(e);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("operation result: " + result);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    /**
     * Empty body: nothing is refreshed or recorded here, whereas the platform's view pushes the
     * control's current value and state to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        metaUpdates.put(key, meta);
    }

    public Map<String, Map<String, Object>> controlMetadataUpdates() {
        return metaUpdates;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    /** The user clicks control {@code key}. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            record("no control " + key);
            return;
        }
        c.fireClick();
        Map<String, Object> meta = controlMetas.get(key.toLowerCase());
        if (meta != null && meta.get("op") != null && !closed) {
            invokeOperation(meta.get("op").toString());
        }
    }

    /** The user clicks toolbar item {@code itemKey}; plug-ins listening to its toolbar (or to it) hear it. */
    public void itemClick(String itemKey) {
        String toolbar = null;
        Map<String, Object> item = controlMetas.get(itemKey.toLowerCase());
        for (Map.Entry<String, Map<String, Object>> en : controlMetas.entrySet()) {
            Object items = en.getValue().get("items");
            if ("toolbar".equals(en.getValue().get("type")) && items instanceof List && ((List<?>) items).contains(item)) {
                toolbar = en.getKey();
            }
        }
        String op = item == null || item.get("op") == null ? null : item.get("op").toString();
        Control source = getControl(toolbar == null ? itemKey : toolbar);
        ItemClickEvent e = new ItemClickEvent(source == null ? this : source, itemKey);
        for (AbstractFormPlugin p : plugins) {
            if (hearsItems(p, toolbar, itemKey)) {
                p.itemClick(e);
            }
        }
        if (op != null && !closed) {
            invokeOperation(op);
        }
    }

    protected boolean hearsItems(AbstractFormPlugin p, String toolbar, String itemKey) {
        for (String k : p.getItemClickKeys()) {
            if (k.equalsIgnoreCase(itemKey) || k.equalsIgnoreCase(toolbar)) {
                return true;
            }
        }
        return toolbar == null && !p.getItemClickKeys().isEmpty();
    }

    /** The user opens the pick list of reference field {@code field} (row for entry fields); its listeners shape it. */
    public void f7(String field, int row) {
        int dot = field.indexOf('.');
        Control grid = dot > 0 ? getControl(field.substring(0, dot)) : null;
        if (grid instanceof FilterGrid) {
            filterF7((FilterGrid) grid, field.substring(dot + 1));
            return;
        }
        IDataEntityProperty p = model.getProperty(field);
        Control c = getControl(field);
        String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getMeta().getString("ref") : null;
        if (!(c instanceof BasedataEdit) || ref == null) {
            record("no reference field " + field);
            return;
        }
        ListShowParameter lp = pickList(c, p, field, ref, ((BasedataEdit) c).getBeforeF7SelectListeners());
        lp.setCloseCallBack(new CloseCallBack(new PickTarget(field, row), "f7"));
        showForm(lp);
    }

    /** The pick list of a filter grid's reference column ("col" or "col.prop"), shaped by the grid's listeners. */
    private void filterF7(FilterGrid grid, String fieldName) {
        String col = fieldName.split("\\.")[0];
        Object ref = null;
        for (Map<String, Object> c : grid.getFilterColumns()) {
            if (col.equals(c.get("fieldName"))) {
                ref = c.get("refEntityId");
            }
        }
        if (ref == null) {
            record("no reference column " + fieldName + " in " + grid.getKey());
            return;
        }
        showForm(pickList(grid, null, fieldName, ref.toString(), grid.getBeforeF7SelectListeners()));
    }

    /** The modal pick list of entity {@code ref}, shaped by the beforeF7Select listeners of the control opening it. */
    private static ListShowParameter pickList(Control c, IDataEntityProperty p, String field, String ref, List<BeforeF7SelectListener> listeners) {
        ListShowParameter lp = ShowFormHelper.createShowListForm("bos_listf7", p instanceof MulBasedataProp, 0, false);
        lp.setBillFormId(ref);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, field, ref, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return lp;
    }

    /** Where the rows picked in an F7 list go: the field (and row) of this view. */
    private static final class PickTarget {
        private final String field;
        private final int row;

        private PickTarget(String field, int row) {
            this.field = field;
            this.row = row;
        }
    }

    private void picked(PickTarget t, Object returned) {
        if (!(returned instanceof ListSelectedRowCollection)) {
            return;
        }
        Object[] pks = pks((ListSelectedRowCollection) returned);
        if (model.getProperty(t.field) instanceof MulBasedataProp) {
            model.setValue(t.field, pks, t.row);
        } else if (pks.length > 0) {
            model.setValue(t.field, pks[0], t.row);
        }
    }

    /** The primary keys of selected list rows. */
    protected static Object[] pks(ListSelectedRowCollection rows) {
        return rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The client sends a custom event. */
    public void customEvent(String name, String args) {
        CustomEventArgs e = new CustomEventArgs(this, name, args);
        for (AbstractFormPlugin p : plugins) {
            p.customEvent(e);
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        doOperation(operateKey);
    }

    /** The operation's metadata in the entity's "operations", or null. */
    protected JSONObject operationMeta(String key) {
        JSONObject meta = Meta.json(entityId);
        JSONArray ops = meta == null ? null : meta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }

    /** Why the host refuses an operation before the plug-ins' events, or null. */
    protected String refusal(String type, JSONObject opMeta) {
        return null;
    }

    /** beforeDoOperation, the operation, afterDoOperation; null when the host refused it or a plug-in cancelled it. */
    public OperationResult doOperation(String key) {
        JSONObject opMeta = operationMeta(key);
        String type = opMeta != null && opMeta.getString("type") != null ? opMeta.getString("type") : key;
        String refusal = refusal(type, opMeta);
        if (refusal != null) {
            showTipNotification(refusal);
            return null;
        }
        AbstractOperate op = "save".equals(type) ? new Save() : new FormOperate();
        op.setOperateKey(key);
        op.setEntityId(entityId);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operation " + key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        OperationResult r = runOperation(key, type, opMeta);
        if (r != null) {
            record("operation " + key + (r.isSuccess() ? " succeeded" : " failed") + (r.getAllErrorInfo().isEmpty() ? "" : ": " + r.getAllErrorInfo()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return r;
    }

    protected OperationResult runOperation(String key, String type, JSONObject opMeta) {
        switch (type) {
            case "save": {
                OperationResult r = OperationServiceHelper.executeOperate(key, entityId, new DynamicObject[] {model.getDataEntity()},
                        OperateOption.create());
                if (r.isSuccess()) {
                    model.setDataChanged(false);
                }
                return r;
            }
            case "close":
                close();
                return null;
            case "refresh":
                return ok();
            default:
                if (opMeta != null) {
                    return OperationServiceHelper.executeOperate(key, entityId, new Object[] {model.getDataEntity().getPkValue()},
                            OperateOption.create());
                }
                return ok();
        }
    }

    /** The result of an operation that has nothing to run on the server. */
    protected static OperationResult ok() {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    /** True when this form was shown inside another form's container. */
    public boolean isEmbedded() {
        return param.getOpenStyle().getShowType() == ShowType.InContainer;
    }
}
