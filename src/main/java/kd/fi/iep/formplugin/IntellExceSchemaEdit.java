/*
 * Backs the edit form of an intelligent accounting scheme (a robot): a header with a number, name,
 * executor and schedule, plus a card entry of business operations and an entry of organizations.
 * Before the form opens it checks the "PRO_IEP" license. Operation rows are added or edited in a
 * modal "gl_intellexecshemaoper" form, and the schedule plan in a modal "sch_schedule" form. Each
 * modal reports back through closedCallBack under an action ID ("newoper", "modifyoper", "addorg",
 * "newshedule"), and that callback writes the result into the model. Saving runs checkDraft first,
 * then copies the name, language, app and executor onto the linked schedule and job. The
 * page-cache key "executorId" is written on load, create and copy, and compared after save to
 * detect an executor change.
 */
package kd.fi.iep.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.lang.STConverter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.util.ContextUtil;
import kd.fi.iep.util.GLFabulousOperation;
import kd.fi.iep.util.IntellExecSchemaUtil;
import kd.fi.iep.util.OpenBillUtils;

/**
 * <p>
 * 智能核算方案(核算机器人)
 */
public class IntellExceSchemaEdit extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Key of the org base data field in "orgentryentity"; beforeF7Select compares against it, and
     * it also names the F7 control that gets the listener.
     */
    private static final String KEY_ORG = "orgid";
    /**
     * Key of the executor F7 control; its "_id" companion value is what gets cached under
     * "executorId".
     */
    private static final String KEY_EXECUTOR = "executor";
    private static final String STOPTIMERANGE_KEY = "stoptimerange";
    /**
     * Stop-window start and end values are passed into the schedule form and read back from the
     * returned schedule as ints in closedCallBack.
     */
    private static final String STOPTIMERANGE_STARTTIME = "stoptimerange_starttime";
    private static final String STOPTIMERANGE_ENDTIME = "stoptimerange_endtime";
    /**
     * The retry strategy takes the same round trip as the stop window, but is read back as a
     * string.
     */
    private static final String FAIL_RETRY_STRATEGY_KEY = "failretrystrategy";
    private static final String KEY_MSG_SENDTYPES = "notificationtypes";

    /* 用于批量校验机器人草稿数据完整性，不用校验的字段不加进来就行，每项为：{模型字段, 控件标识} */
    private static final String[][] REQUIRED_FIELDS = {
            {"number", "number"},
            {"name", "name"},
            {"executor", "executor"},
            {"sheduleplanid", "exceplan"}
    };

    /*
     * 打开表单前，检验当前服务包是否有对应的授权
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // If the license check fails, opening is cancelled with the service's message and
        // replacement form parameter; the superclass handler runs only when the license is
        // present.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (!result.getHasLicense()) {
            String msg = result.getMsg();
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());

        } else {
            super.preOpenForm(e);
        }
    }

    /**
     * Registers this plugin as BeforeF7SelectListener on three base data controls; the casts
     * assume each key is a BasedataEdit. beforeF7Select only alters the org lookup, so the
     * executor and notification-user lookups open unchanged.
     */
    @Override
    public void initialize() {

        BasedataEdit orgF7Control = (BasedataEdit) this.getView().getControl(KEY_ORG);
        orgF7Control.addBeforeF7SelectListener(this);

        BasedataEdit executorF7Control = (BasedataEdit) this.getView().getControl(KEY_EXECUTOR);
        executorF7Control.addBeforeF7SelectListener(this);

        BasedataEdit responsiblepersonF7Control = (BasedataEdit) this.getView().getControl("notificationusers");
        responsiblepersonF7Control.addBeforeF7SelectListener(this);

        // 从消息中心打开且无修改权限时，隐藏保存按钮
        if ("mcenter".equals(getView().getFormShowParameter().getCustomParams().get("apptype"))) {
            // Applies only when the custom param "apptype" is "mcenter": unless the user is a
            // super user or holds the given permission item on "gl_intellexecschema", the save
            // button is hidden.
            long userId = ContextUtil.getUserId();
            if (!PermissionServiceHelper.isSuperUser(userId)
                    && !PermissionServiceHelper.checkPermission(userId, "iep", "gl_intellexecschema", "47156aff000000ac")) {
                getView().setVisible(false, "bar_save");
            }
        }

    }

    /**
     * Toolbar items are routed to itemClick through addItemClickListeners; plain controls are
     * routed to click through addClickListeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("execopertoolbarap");
        this.addItemClickListeners("orgtoolbarap");
        this.addClickListeners("exceplan");
        this.addClickListeners("addcard", "addimg", "modifycard", "fabulousimage", "addlabel", "deleteoper", "cardentryflexpanelap6");

    }

    /**
     * Fills the derived display values first, then caches the loaded executor ID ("0" when blank).
     * Resetting the data-changed flag last stops these programmatic setValue calls from marking a
     * freshly loaded bill as modified.
     */
    @Override
    public void afterLoadData(EventObject e) {
        IDataModel dataModel = this.getModel();
        this.setCardTitleName(dataModel);
        initNotificationTypes();
        this.initUserInfo();
        this.setPlanLang(dataModel);
        final Object executorId = dataModel.getValue("executor_id");
        this.getPageCache().put("executorId", StringUtils.isBlank(executorId) ? "0" : executorId.toString());
        this.getModel().setDataChanged(false);
    }

    /**
     * "exceplanlang" is a multilingual value; its text for the current language is copied into the
     * plain "exceplan" field. Blank text leaves "exceplan" as stored.
     */
    private void setPlanLang(IDataModel dataModel) {
        final Object valueLang = dataModel.getValue("exceplanlang");
        if (valueLang != null) {
            final String planText = ((OrmLocaleValue) valueLang).getLocaleValue();
            if (!StringUtils.isBlank(planText)) {
                dataModel.setValue("exceplan", planText);
            }
        }
    }

    /**
     * Rows with a blank appid are skipped. For the others, names are resolved from the stored
     * entity and operation keys, so cards show labels in the current language.
     */
    private void setCardTitleName(IDataModel dataModel) {
        // 按当前语言填充各操作行的业务名称、操作名称及卡片标题
        DynamicObjectCollection entryentity = dataModel.getEntryEntity("operationentry");
        if (entryentity == null || entryentity.isEmpty()) {
            return;
        }
        int size = entryentity.size();
        for (int i = 0; i < size; i++) {

            Object appid = entryentity.get(i).get("appid");
            if (StringUtils.isBlank(appid)) {
                continue;
            }
            String bussiness = (String) entryentity.get(i).get("bussiness");
            if (bussiness != null) {
                dataModel.setValue("bussinessname", FormDesignDao.getFormNameWithPeriodClose(bussiness, null), i);
                String oper = (String) entryentity.get(i).get("oper");
                if (oper != null) {
                    dataModel.setValue("opername", FormDesignDao.getOperationNameWithVoucher(bussiness, oper), i);
                }

                // 设置卡片标题名称
                dataModel.setValue("opertitle", dataModel.getValue("opername", i), i);
                // A missing batch size counts as 50. Non-voucher operations stored with 0 or 10000
                // are rewritten to 50: a row with 10000 and a non-voucher operation shows 50,
                // while a voucher-generation row keeps 10000.
                int eachbatchsize = entryentity.get(i).get("eachbatchsize") != null ? ((Integer) entryentity.get(i).get("eachbatchsize")).intValue() : 50;
                boolean isVchOpe = IntellExecSchemaUtil.isGenerateVoucherOperation(bussiness, oper);
                if (!isVchOpe && (eachbatchsize == 0 || eachbatchsize == 10000)) {
                    dataModel.setValue("eachbatchsize", 50, i);
                }
            }
        }
    }

    /**
     * Dispatches every click registered in registerListener: the schedule field, the add controls,
     * the card panel, the like icon and the delete control.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("exceplan".equalsIgnoreCase(key)) {
            IBillModel billmodel = (IBillModel) this.getModel();
            // If the scheme has no ID yet, one is generated from the table alias and written onto
            // the data entity, so the schedule's JSON parameter can refer to this scheme before it
            // is saved.
            long id = (Long) billmodel.getValue("id");

            if (StringUtils.isBlank(id) || id == 0) {
                String tableName = billmodel.getDataEntityType().getAlias();
                long[] ids = DBServiceHelper.genLongIds(tableName, 1);
                id = ids[0];
                billmodel.getDataEntity().set("id", id);
            }

            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("sch_schedule");
            parameter.addCustPlugin("kd.fi.iep.formplugin.SchScheduleLayoutPlugin");
            parameter.addCustPlugin("kd.fi.iep.formplugin.SchScheduleRetryPlugin");
            parameter.addCustPlugin("kd.fi.iep.formplugin.SchScheduleSavePlugin");

            // A stored schedule ID that no longer resolves is dropped (checkScheduleOrTips shows a
            // tip), so the form falls back to creating a new plan.
            String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
            if (kd.bos.util.StringUtils.isNotEmpty(scheduleId)) {
                if (checkScheduleOrTips(id, scheduleId)) {
                    scheduleId = null;
                }
            }
            // New plan: the task parameter is JSON naming this scheme, e.g. ID 123 gives
            // {"intellSchemaidList":[{"Id":123}]}. The task number gets the current millisecond
            // time appended, so repeated creations get distinct numbers.
            if (scheduleId == null || scheduleId.trim().length() == 0) {

                parameter.setStatus(OperationStatus.ADDNEW);
                String paramJsonStr = "{\"intellSchemaidList\":[{\"Id\":" + id + "}]}";
                parameter.setCustomParam("paramjsonstr", paramJsonStr);
                parameter.setCustomParam("taskclassname", "kd.fi.iep.task.IntellExceTask");
                parameter.setCustomParam("taskdefineid", "/=H=I/HPK3MH");
                parameter.setCustomParam("taskname", ResManager.loadKDString("智能核算后台自动创建计划", "IntellExceSchemaEdit_0", "fi-iep-formplugin", new Object[0]));
                parameter.setCustomParam("tasknumber", "iep_autocreate" + System.currentTimeMillis());

                DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
                if (executor != null) {
                    parameter.setCustomParam("executor", executor.get("id"));
                }
            } else {
                parameter.setPkId(scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
            }

            // Runs for both branches: the app number comes from the first operation row (default
            // "iep"), and the task definition ID resolved from it is the value that ends up in
            // "taskdefineid".
            String appId = getAppId(billmodel, parameter);
            parameter.setCustomParam("taskappnumber", appId);
            parameter.setCustomParam("taskdefineid", getExecClassName(appId));

            parameter.setHasRight(true);
            parameter.setCustomParam("frombiz", "true");

            // The bill's stored stop window and retry strategy are sent along so the schedule form
            // can show them; edited values come back through the "newshedule" callback.
            IDataModel model = this.getModel();
            parameter.setCustomParam(STOPTIMERANGE_STARTTIME, model.getValue(STOPTIMERANGE_STARTTIME));
            parameter.setCustomParam(STOPTIMERANGE_ENDTIME, model.getValue(STOPTIMERANGE_ENDTIME));
            parameter.setCustomParam(FAIL_RETRY_STRATEGY_KEY, model.getValue(FAIL_RETRY_STRATEGY_KEY));

            parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));

            StyleCss css = new StyleCss();
            css.setWidth("800");
            css.setHeight("700");

            parameter.getOpenStyle().setInlineStyleCss(css);

            this.getView().showForm(parameter);
        } else if ("addimg".equals(key) || "addcard".equals(key) || "addlabel".equals(key)) {
            addOperation();
        } else if ("cardentryflexpanelap6".equals(key)) {// 点击卡片
            int index = this.getModel().getEntryCurrentRowIndex("operationentry");
            modifyOperation(index);
        } else if ("fabulousimage".equals(key)) {
            doFabulous();
        } else if ("deleteoper".equals(key)) {
            deleteSingleOper();
        }
    }

    // 获取应用对应的调度任务定义ID，不存在时新建
    private String getExecClassName(String appid) {

        // Looks up a "sch_taskdefine" whose classname is the task class and whose appid matches.
        // The first hit's ID is returned; with no hit, a definition named and numbered
        // "IntellExceTask-<app>" (e.g. "IntellExceTask-gl") is saved and its new ID returned. This
        // means a click or a save can persist a task definition as a side effect.
        QFilter filter = new QFilter("classname", "=", "kd.fi.iep.task.IntellExceTask");
        filter.and("appid", "=", appid);
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        String taskdefineid;
        if (null != taskDefines && taskDefines.length > 0) {
            taskdefineid = taskDefines[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("name", "IntellExceTask-" + appid);
            taskDyn.set("number", "IntellExceTask-" + appid);
            taskDyn.set("classname", "kd.fi.iep.task.IntellExceTask");
            taskDyn.set("appid", appid);
            DynamicObject[] savedTaskDefines = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            taskdefineid = savedTaskDefines[0].getString("id");
        }
        return taskdefineid;
    }

    /**
     * Reads the app only from operation row 0, so every row is assumed to share one app;
     * addOperation passes row 0's app as the default for new rows.
     */
    private String getAppId(IBillModel billmodel, BillShowParameter parameter) {
        String number = "iep";
        DynamicObject appDyn = (DynamicObject) billmodel.getValue("appid", 0);
        if (Objects.nonNull(appDyn)) {
            number = appDyn.getString("number");
        }
        return number;
    }

    /**
     * When a schedule is set but the scheme ID does not exist in "gl_intellexecschema" (the bill
     * was never saved), the schedule is deleted so a plan created from an unsaved bill does not
     * remain.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object id = this.getModel().getValue("id");
        Object scheduleId = this.getModel().getValue("sheduleplanid");
        if (StringUtils.isNotBlank(scheduleId)) {
            boolean isExist = QueryServiceHelper.exists("gl_intellexecschema", id);
            if (!isExist) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[]{scheduleId});
            }
        }
    }

    /**
     * 删除单笔操作
     */
    private void deleteSingleOper() {
        // Deletes the row that has focus in the card entry, which is the card whose delete control
        // was clicked.
        CardEntry operEntry = this.getControl("operationentry");
        int focusRow = operEntry.getEntryState().getFocusRow();
        getModel().deleteEntryRow("operationentry", focusRow);
    }

    /**
     * The primary key is assigned right away, not at save, so the schedule form and its task
     * parameter can reference this scheme while it is still new.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IBillModel billmodel = (IBillModel) this.getModel();
        String tableName = billmodel.getDataEntityType().getAlias();

        long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        billmodel.setPKValue(ids[0]);
        initNotificationTypes();
        initUserInfo();
        final Object executorId = billmodel.getValue("executor_id");
        this.getPageCache().put("executorId", StringUtils.isBlank(executorId) ? "0" : executorId.toString());

        // Without a license the main panels are disabled and a message is shown; unlike
        // preOpenForm, the form stays open.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (!result.getHasLicense()) {
            getView().setEnable(false, "conentpanel", "titleapanel");
            getView().showMessage(result.getMsg());
        }

        // Org editing (toolbar and panel) stays hidden or disabled until an operation row exists;
        // putOperRowData switches it on when the first operation comes back.
        if (this.getModel().getEntryRowEntity("operationentry", 0) == null) {
            getView().setEnable(false, "advconap1");
            getView().setVisible(false, "orgtoolbarap");
        } else {
            getView().setVisible(true, "orgtoolbarap");
            getView().setEnable(true, "advconap1");
        }

        // 无主业务组织控制
        if (SingleOrgContextHelper.isSingleOrgManageMode()) {
            // In single-org management mode the org panel is hidden whatever the rows contain.
            getView().setVisible(false, "advconap1");
        }
    }

    /**
     * "addorg" opens the org tree list as a modal lookup. When an operation entity has a main org,
     * the list is limited to that org function; the selection returns under action "addorg".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("addoperation".equals(evt.getItemKey())) {
            addOperation();
        } else if ("addorg".equals(evt.getItemKey())) {

            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            para.setBillFormId("bos_org");
            para.setFormId("bos_orgtreelistf7");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(false);
            String orgFunc = getBillsMainOrgFunc();
            if (null != orgFunc && orgFunc.trim().length() > 0) {
                para.setCustomParam("orgFuncId", orgFunc);
            }

            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);

            para.setCloseCallBack(new CloseCallBack(this, "addorg"));

            this.getView().showForm(para);
        }
    }

    /**
     * Scans operation rows in order and returns the org function of the main-org property of the
     * first business entity that declares a main org. Returns null when rows are empty or none
     * declares one.
     */
    private String getBillsMainOrgFunc() {
        DynamicObjectCollection operationentryData = this.getModel().getEntryEntity("operationentry");
        for (int i = 0; i < operationentryData.size(); i++) {
            DynamicObject operRow = operationentryData.get(i);
            String business = operRow.getString("bussiness");
            if (business == null || business.trim().isEmpty()) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(operRow.getString("bussiness"));
            String mainOrg = type.getMainOrg();
            if (mainOrg != null && mainOrg.trim().length() > 0) {
                MainOrgProp mainOrgProp = (MainOrgProp) type.findProperty(mainOrg);
                return mainOrgProp.getOrgFunc();
            }
        }

        return null;
    }

    /**
     * Only the "save" operation is handled; a failed checkDraft cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {

            AbstractOperate oper = (AbstractOperate) args.getSource();
            if (oper.getOperateKey().equals("save")) {
                if (!checkDraft()) {
                    args.cancel = true;
                }
                // The filter is moved into "datafilter_tag" (copied from "datafilter" only when
                // the tag is empty), and "datafilter" is then cleared on every row.
                // getCurrentOperation reads the tag back when reopening a row.
                IDataModel model = getModel();
                DynamicObjectCollection dynColl = model.getEntryEntity("operationentry");
                dynColl.forEach(v -> {
                    if (String.valueOf(v.getString("datafilter_tag")).length() == 0)
                        v.set("datafilter_tag", v.getString("datafilter"));
                    v.set("datafilter", ""); // 过滤条件改由 datafilter_tag 保存，datafilter 置空
                });

            }

        }
    }

    /***
     * 检验草稿状态下的数据完整性
     */
    private boolean checkDraft() {

        // Checks run in a fixed order and stop at the first failure. First the required fields,
        // then notification types when notification users are set, then operation rows, then
        // number uniqueness. Each failure shows its own message and returns false.
        IDataModel datamodel = getModel();

        int operRowCount = datamodel.getEntryRowCount("operationentry");

        // 检验必填项
        String errMsg = null;

        Object number = datamodel.getValue("number");

        String errField = null;
        // Column 0 is the model key checked for blankness; column 1 is the control whose display
        // name goes into the message and which receives focus.
        for (int i = 0; i < REQUIRED_FIELDS.length; i++) {
            String field = REQUIRED_FIELDS[i][0];
            Object val = getModel().getValue(field);
            if (val == null || StringUtils.isBlank(val)) {
                FieldEdit control = getControl(REQUIRED_FIELDS[i][1]);
                errField = control.getProperty().getDisplayName().toString();
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "IntellExceSchemaEdit_1", "fi-iep-formplugin", new Object[0]), errField));
                control.setFocus(true);
                return false;
            }
        }

        // Message types are only required when at least one notification user is chosen; an empty
        // user list passes.
        DynamicObjectCollection notificationUsers = (DynamicObjectCollection) datamodel.getValue("notificationusers");
        if (!notificationUsers.isEmpty() && StringUtils.isEmpty((String) datamodel.getValue("notificationtypes"))) {
            FieldEdit control = getControl("notificationtypes");
            control.setFocus(true);
            getView().showTipNotification(ResManager.loadKDString("请选择消息发送方式。", "IntellExceSchemaEdit_2", "fi-iep-formplugin", new Object[0]));
            return false;
        }

        // 操作不能为空
        if (operRowCount < 1) {
            errMsg = ResManager.loadKDString("请添加操作。", "IntellExceSchemaEdit_3", "fi-iep-formplugin", new Object[0]);
        } else if (operRowCount > 0) {

            Set<String> businessSet = new HashSet<>();

            // 校验每行数据完整，且业务与操作不重复
            for (int i = 0; i < operRowCount; i++) {
                // Each row needs both business and operation; the reported row number is 1-based
                // (index 0 shows "1").
                Object bussiness = datamodel.getValue("bussiness", i);
                Object oper = datamodel.getValue("oper", i);

                if (bussiness == null || oper == null) {
                    errMsg = String.format(ResManager.loadKDString("第%s行数据不完整。", "IntellExceSchemaEdit_5", "fi-iep-formplugin", new Object[0]), i + 1);
                    break;
                }
                // Duplicates are detected on business concatenated with operation. For example,
                // rows 1 and 3 both with business "A" and operation "save" fail at row 3.
                String key = bussiness.toString() + oper.toString();
                if (businessSet.contains(key)) {
                    errMsg = String.format(ResManager.loadKDString("【执行操作】中存在重复数据，行号：%s", "IntellExceSchemaEdit_7", "fi-iep-formplugin", new Object[0]), i + 1);
                    break;
                } else {
                    businessSet.add(key);
                }
            }
        }

        if (errMsg != null) {
            getView().showErrorNotification(errMsg);
            return false;
        }
        //编码重复校验
        long id = (Long) datamodel.getValue("id");
        DynamicObject checkNumber = QueryServiceHelper.queryOne(
                "gl_intellexecschema", "id,number", new QFilter[]{new QFilter("number", "=", number)});
        if (checkNumber != null && id != checkNumber.getLong("id")) {
            getView().showTipNotification(ResManager.loadKDString("机器人编码已存在，请修改。", "IntellExceSchemaEdit_8", "fi-iep-formplugin", new Object[0]));
            return false;
        }


        return true;
    }

    /**
     * Runs only after a successful "save" with a schedule linked. The schedule and its job are
     * loaded, updated and saved again through their own save operations; the results of those
     * saves are not checked.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() == null) {
            return;
        }
        // 保存成功后，同步方案名称、执行人等信息到调度计划及调度作业
        if (afterDoOperationEventArgs.getOperationResult().isSuccess() && afterDoOperationEventArgs.getOperateKey().equals("save")) {

            String sheduleplanid = (String) getModel().getValue("sheduleplanid");
            if (StringUtils.isBlank(sheduleplanid)) {
                return;
            }

            DynamicObject sch = BusinessDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
            sch.set("name", this.getModel().getValue("name"));
            DynamicObject schJob = sch.getDynamicObject("job");
            if (schJob == null) {
                return;
            }

            DynamicObject job = BusinessDataServiceHelper.loadSingle(schJob.get("id"), "sch_job");
            if (job == null) {
                return;
            }

            // The job runs in the language of the request that saved the bill, and concurrent runs
            // are switched off.
            Lang lang = RequestContext.get().getLang();
            job.set("runbylang", lang.toString());
            job.set("runconcurrent", Boolean.FALSE);

            // Job class name and task definition follow the app of the first operation row, so
            // changing the row's app moves the job to that app's task definition.
            IBillModel billmodel = (IBillModel) getModel();
            String appId = getAppId(billmodel, null);
            job.set("classname", appId);
            job.set("taskclassname", getExecClassName(appId));

            // The runner user is replaced only when the executor differs from the cached value.
            // For example, cache "0" and executor 1001 set runbyuser to a bos_user holding only ID
            // 1001 and update the cache to "1001", so the next save skips this step.
            String oldValue = getPageCache().get("executorId");
            IDataModel dataModel = getModel();
            final Object newValue = dataModel.getValue("executor_id");
            final String newValueStr = StringUtils.isBlank(newValue) ? "0" : newValue.toString();
            if (!newValueStr.equals(oldValue)) {
                DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
                DynamicObject userInfo = new DynamicObject(userType);
                userInfo.set("id", Long.valueOf(newValueStr));
                job.set("name", this.getModel().getValue("name"));
                job.set("runbyuser", userInfo);
                getPageCache().put("executorId", newValueStr);
            }
            OperationServiceHelper.executeOperate("save", "sch_schedule", new DynamicObject[]{sch}, OperateOption.create());

            OperationServiceHelper.executeOperate("save", "sch_job", new DynamicObject[]{job}, OperateOption.create());
        }
    }

    /**
     * 添加操作按钮点击事件
     */
    private void addOperation() {
        // When rows already exist, the first row's app ID (unwrapped to its ID if it is an object)
        // is passed as default data. With no rows the map stays null, so the dialog gets neither
        // "oper" nor "initdata".
        Map<String, Object> defOperData = null;
        IDataModel dataModel = getModel();
        int rowcount = dataModel.getEntryRowCount("operationentry");
        if (rowcount > 0) {
            defOperData = new HashMap<>();
            Object appidObj = dataModel.getValue("appid", 0);
            if (appidObj instanceof DynamicObject) {
                defOperData.put("appid", ((DynamicObject) appidObj).get("id"));
            } else {
                defOperData.put("appid", appidObj);
            }

        }
        openOperationUI("newoper", defOperData, "add");
    }

    private void modifyOperation(int index) {
        Map<String, Object> curOperData = getCurrentOperation(index);

        QFilter[] qf = new QFilter[3];
        qf[0] = new QFilter("bizapp", "=", curOperData.get("appid"));
        qf[1] = new QFilter("bussiness", "=", curOperData.get("bussiness"));
        qf[2] = new QFilter("oper", "=", curOperData.get("oper"));

        // The row's current values go to the dialog in "modify" mode; the result returns under
        // "modifyoper" and is written back to the current row.
        openOperationUI("modifyoper", curOperData, "modify");

    }

    /**
     * The mode flag and the initial data are sent only together, and only when the map is
     * non-empty.
     */
    private void openOperationUI(String closeActionID, Map<String, Object> customParam, String oper) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("gl_intellexecshemaoper");
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("oper", oper);
            parameter.setCustomParam("initdata", customParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        getView().showForm(parameter);
    }

    /**
     * Builds the dialog's initial data from one operation row. The app object is reduced to its
     * ID, and the JSON "param" string is parsed with fastjson into a map.
     */
    private Map<String, Object> getCurrentOperation(int rowIndex) {
        Map<String, Object> map = new HashMap<>();

        IDataModel dataModel = getModel();
        Object appidObj = dataModel.getValue("appid", rowIndex);
        if (appidObj instanceof DynamicObject) {
            map.put("appid", ((DynamicObject) appidObj).get("id"));
        } else {
            map.put("appid", appidObj);
        }

        map.put("bussiness", dataModel.getValue("bussiness", rowIndex));
        map.put("oper", dataModel.getValue("oper", rowIndex));
        map.put("datafilter", dataModel.getValue("datafilter", rowIndex));

        // With an empty tag, the tag is filled from "datafilter"; otherwise "datafilter" is
        // overwritten with the tag. After a save has moved the filter, the dialog therefore
        // receives the saved filter under "datafilter".
        if (String.valueOf(dataModel.getValue("datafilter_tag", rowIndex)).length() == 0)
            map.put("datafilter_tag", dataModel.getValue("datafilter", rowIndex));
        else {
            map.put("datafilter", dataModel.getValue("datafilter_tag", rowIndex));
        }

        map.put("remark", dataModel.getValue("remark", rowIndex));

        map.put("issingle", dataModel.getValue("issingle", rowIndex));
        map.put("eachbatchsize", dataModel.getValue("eachbatchsize", rowIndex));
        map.put("groupbyscoll", dataModel.getValue("groupbyscoll", rowIndex));

        Object paramObj = dataModel.getValue("param", rowIndex);

        if (!StringUtils.isBlank(paramObj)) {
            map.put("param", JSONObject.parseObject(paramObj.toString(), Map.class));
        }
        return map;
    }

    /**
     * A null return (the dialog was closed without confirming) is ignored for every action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        if (e.getActionId().equals("newoper")) {
            int rowIndex = getModel().createNewEntryRow("operationentry");
            Map<String, Object> op = (Map<String, Object>) e.getReturnData();
            putOperRowData(rowIndex, op);
        } else if (e.getActionId().equals("editoper")) {
        } else if (e.getActionId().equals("addorg")) {
            Object[] pk = getSelectedEntryPK(e);

            int i = 0;

            // An empty first org row is treated as a blank default row, so the whole org entry is
            // cleared before new orgs are appended.
            DynamicObject orgIndex = (DynamicObject) dataModel.getValue("orgid", 0);
            if (orgIndex == null || orgIndex.getLong("id") == 0) {
                dataModel.deleteEntryData("orgentryentity");
            }
            int count = dataModel.getEntryRowCount("orgentryentity");
            Map<Object, Boolean> filterMap = new HashMap<>();
            for (; i < count; i++) {
                DynamicObject org = (DynamicObject) dataModel.getValue("orgid", i);
                if (org != null) {
                    filterMap.put(org.get("id"), null);
                }
            }

            // Only keys not already in the entry are added. For example, existing orgs {1, 2} and
            // selection {2, 3} create one new row, with org 3.
            List<Object> newOrgList = new ArrayList<>();
            for (i = 0; i < pk.length; i++) {
                if (!filterMap.containsKey(pk[i])) {
                    newOrgList.add(pk[i]);
                }
            }

            // With nothing new selected, no rows are created.
            if (newOrgList.size() == 0) {
                return;
            }
            int rowIndexs[] = dataModel.batchCreateNewEntryRow("orgentryentity", newOrgList.size());

            for (i = 0; i < rowIndexs.length; i++) {
                dataModel.setValue("orgid", newOrgList.get(i), rowIndexs[i]);
            }

        } else if (e.getActionId().equals("newshedule")) {
            Object rtn = e.getReturnData();
            if (rtn != null) {
                DynamicObject scheduleInfo = (DynamicObject) rtn;
                Date endtime = scheduleInfo.getDate("endtime");
                String planid = (String) scheduleInfo.get("id");
                this.getModel().setValue("sheduleplanid", planid);

                String txtdesc = (String) scheduleInfo.get("txtdesc");
                // Descriptions over 153 characters are cut to the first 150 plus "...": a
                // 200-character description is stored as 153 characters, and one of exactly 153 is
                // kept whole.
                if (StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                    txtdesc = txtdesc.substring(0, 150) + "...";
                }
                this.getModel().setValue("exceplan", txtdesc);
                // The multilingual plan text carries the description as given, with a
                // traditional-Chinese value produced by STConverter.
                LocaleString localeString = new LocaleString(txtdesc);
                localeString.setLocaleValue_zh_TW(STConverter.sc2tc(txtdesc));
                this.getModel().setValue("exceplanlang", localeString);

                this.getModel().setValue("endtime", endtime);
                this.getModel().setValue(STOPTIMERANGE_STARTTIME, scheduleInfo.getInt(STOPTIMERANGE_STARTTIME));
                this.getModel().setValue(STOPTIMERANGE_ENDTIME, scheduleInfo.getInt(STOPTIMERANGE_ENDTIME));
                this.getModel().setValue(FAIL_RETRY_STRATEGY_KEY, scheduleInfo.getString(FAIL_RETRY_STRATEGY_KEY));
            }
        } else if ("modifyoper".equals(e.getActionId())) {
            int rowIndex = getModel().getEntryCurrentRowIndex("operationentry");
            Map<String, Object> op = (Map) e.getReturnData();
            putOperRowData(rowIndex, op);
        }

    }

    /**
     * Writes one dialog result into an operation row. "bizapp" becomes the app; the three-element
     * "bussiness" array fills entity key, entity and display name; the "oper" map supplies the
     * operation key and name. Org editing is enabled because at least one operation now exists.
     */
    private void putOperRowData(int rowIndex, Map<String, Object> op) {

        IDataModel dataModel = this.getModel();
        String appid = (String) op.get("bizapp");
        dataModel.setValue("appid", appid, rowIndex);

        getView().setVisible(true, "orgtoolbarap");
        getView().setEnable(true, "advconap1");
        String[] bussiness = (String[]) op.get("bussiness");

        if (bussiness != null && bussiness.length == 3) {
            dataModel.setValue("bussiness", bussiness[0], rowIndex);
            dataModel.setValue("entity", bussiness[1], rowIndex);
            dataModel.setValue("bussinessname", bussiness[2], rowIndex);
        }

        Map<String, String> operValueMap = (Map) op.get("oper");
        // Each map entry overwrites the previous one, so with several entries the last one
        // iterated stays in the row.
        for (Map.Entry<String, String> entry : operValueMap.entrySet()) {
            dataModel.setValue("oper", entry.getKey(), rowIndex);
            dataModel.setValue("opername", entry.getValue(), rowIndex);
        }

        // 设置卡片标题名称
        dataModel.setValue("opertitle", dataModel.getValue("opername", rowIndex), rowIndex);

        // The returned filter goes into "datafilter_tag", matching the form in which
        // beforeDoOperation stores it at save.
        dataModel.setValue("datafilter_tag", op.get("datafilter"), rowIndex);
        dataModel.setValue("remark", op.get("remark"), rowIndex);
        dataModel.setValue("issingle", op.get("issingle"), rowIndex);
        dataModel.setValue("eachbatchsize", op.get("eachbatchsize"), rowIndex);
        dataModel.setValue("groupbyscoll", op.get("groupbyscoll"), rowIndex);
        // Operation parameters are stored as a JSON string in "param"; getCurrentOperation parses
        // that string back into a map.
        Object paramObj = op.get("operParam");
        if (paramObj != null) {
            Map<String, Object> operParam = (Map) paramObj;
            dataModel.setValue("param", JSONObject.toJSONString(operParam), rowIndex);
        }

    }

    /**
     * The array has one slot per selected row; a row with a blank primary key leaves null in its
     * slot.
     */
    private Object[] getSelectedEntryPK(ClosedCallBackEvent e) {
        ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection) e.getReturnData();
        Object[] pk = new Object[rowDataCol.size()];
        for (int i = 0; i < rowDataCol.size(); i++) {
            ListSelectedRow selectrow = rowDataCol.get(i);
            if (!StringUtils.isBlank(selectrow.getPrimaryKeyValue())) {
                pk[i] = selectrow.getPrimaryKeyValue();
            }
        }
        return pk;
    }

    /**
     * A saved bill (non-zero ID) shows the modifier's card and avatar; otherwise the creator's is
     * shown. Returns early when that user field is empty or the user query finds nothing.
     */
    protected void initUserInfo() {
        long id = (Long) this.getModel().getValue("id");
        DynamicObject user = null;
        if (id != 0) {
            user = (DynamicObject) getModel().getValue("modifier");
            this.getView().setVisible(false, "creatoravatar");
            this.getView().setVisible(true, "modifieravatar");
        } else {
            user = (DynamicObject) getModel().getValue("creator");
            this.getView().setVisible(true, "creatoravatar");
            this.getView().setVisible(false, "modifieravatar");
        }
        if (user == null) {
            return;
        }
        // Queries the user's name, phone and department for the labels, then fills the like
        // counter and sets the like icon from the like helper's result.
        DynamicObjectCollection cols = QueryServiceHelper.query("gl.GLIndexPlugin.getMyVoucher", "bos_user",
                "id,name,phone,picturefield,entryentity.dpt.id,entryentity.dpt.name", new QFilter[]{new QFilter("id", "=", user.get("id"))}, null);
        if (cols == null || cols.isEmpty()) {
            return;
        }
        DynamicObject userInfo = cols.get(0);
        ((Label) this.getControl("personname")).setText(userInfo.getString("name"));
        ((Label) this.getControl("persondpt")).setText(userInfo.getString("entryentity.dpt.name"));
        ((Label) this.getControl("personphone")).setText(userInfo.getString("phone"));
        int count = GLFabulousOperation.getFabulousOne(userInfo.getLong("id"), null, false, true);
        ((Label) this.getControl("fabulous")).setText(count + "");
        if (!GLFabulousOperation.isThumbUp(userInfo.getLong("id"), "gl_intellexecschema")) {
            ((Image) this.getControl("fabulousimage")).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * Likes the same user the card shows, chosen by the same ID test as initUserInfo. Nothing
     * happens unless the helper reports that a like is allowed; after creating it, the counter and
     * icon are refreshed.
     */
    private void doFabulous() {
        // 点赞给卡片上展示的人（同 initUserInfo）
        DynamicObject user = (DynamicObject) getModel().getValue((Long) getModel().getValue("id") != 0 ? "modifier" : "creator");
        if (user == null) {
            return;
        }
        long userid = user.getLong("id");
        if (GLFabulousOperation.isCanThumbUp(userid, "gl_intellexecschema")) {
            GLFabulousOperation.createFabulous(userid, "gl_intellexecschema");
            int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
            ((Label) this.getControl("fabulous")).setText(count + "");
            ((Image) this.getControl("fabulousimage")).setUrl("/icons/pc/state/praised.png");
        }

    }

    /**
     * Only the org field is customised: multi-select is enabled, the main-org function of the
     * operations is passed, and orgs already in the entry are filtered out.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (KEY_ORG.equals(name)) {
            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParam.setMultiSelect(Boolean.TRUE);
            showParam.setCustomParam("orgFuncId", getBillsMainOrgFunc());
            showParam.getListFilterParameter().getQFilters().add(getSelectOrg());
        }
    }

    /**
     * Collects the org ID of every org row into a "not in" filter: rows with orgs 10 and 20 give
     * "id not in (10, 20)". An empty entry yields an empty list.
     */
    private QFilter getSelectOrg() {
        DynamicObjectCollection orgInfo = getModel().getEntryEntity("orgentryentity");
        List<Object> list = new ArrayList<Object>(orgInfo.size());
        for (int i = 0; i < orgInfo.size(); i++) {
            list.add(orgInfo.get(i).get("orgid_id"));
        }
        return new QFilter("id", "not in", list);
    }

    /**
     * Returns true, after showing a tip, when the schedule no longer exists; click then creates a
     * new plan instead of editing the missing one.
     */
    private boolean checkScheduleOrTips(Long id, String scheduleId) {
        if (!OpenBillUtils.isExistSchedule(id, scheduleId)) {
            String msg = ResManager.loadKDString("智能方案依赖的调度计划已被删除，请重新设置调度计划。", "IntellExceSchemaEdit_10", "fi-iep-formplugin", new Object[0]);
            getView().showTipNotification(msg);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Repeats the new-bill setup for a copy (card names, message types, user card, executor cache,
     * license check and org panel visibility) without assigning a new primary key here.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel dataModel = this.getModel();
        this.setCardTitleName(dataModel);
        initNotificationTypes();
        this.initUserInfo();
        final Object executorId = dataModel.getValue("executor_id");
        this.getPageCache().put("executorId", StringUtils.isBlank(executorId) ? "0" : executorId.toString());

        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (!result.getHasLicense()) {
            getView().setEnable(false, "conentpanel", "titleapanel");
            getView().showMessage(result.getMsg());
        }


        if (this.getModel().getEntryRowEntity("operationentry", 0) == null) {
            getView().setEnable(false, "advconap1");
            getView().setVisible(false, "orgtoolbarap");
        } else {
            getView().setVisible(true, "orgtoolbarap");
            getView().setEnable(true, "advconap1");
        }

        // 无主业务组织控制
        if (SingleOrgContextHelper.isSingleOrgManageMode()) {
            getView().setVisible(false, "advconap1");
        }

    }

    /**
     * 初始化消息发送方式下拉项
     */
    private void initNotificationTypes() {
        // 获取所有消息渠道，对于启用的消息渠道，并且不是系统提醒的渠道，传递到基础列表中
        Map<Object, DynamicObject> msgChanelsMap = BusinessDataServiceHelper.loadFromCache("msg_channel", "id,number,name,enable", null);
        // Offers every enabled message channel except "sysnotice", plus a fixed "mcenter" entry
        // (hence the capacity of size + 1). Items are sorted by channel number, not by load order,
        // before they replace the combo's items; it is called on load, new and copy.
        List<ComboItem> list = new ArrayList<>(msgChanelsMap.size() + 1);
        msgChanelsMap.values().forEach(msgChanel -> {
            if (msgChanel.getBoolean("enable") && !"sysnotice".equalsIgnoreCase(msgChanel.getString("number"))) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(msgChanel.getString("number"));
                comboItem.setCaption(new LocaleString(msgChanel.getString("name")));
                list.add(comboItem);
            }
        });
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("消息中心", "IntellExceSchemaEdit_11", "fi-iep-formplugin", new Object[0])), "mcenter"));
        list.sort(Comparator.comparing(ComboItem::getValue));
        ComboEdit combo = (ComboEdit) getView().getControl("notificationtypes");
        combo.setComboItems(list);
    }

}
