/*
 * Drives the list of intelligent execution schemas: toolbar clicks start, stop or delete schemas,
 * and operation hooks keep the linked schedule plans and jobs in line with each schema. Starting a
 * schema dispatches a background job per enabled selection, while stopping writes a stop flag into
 * the "iep" app cache and, under a per-schema distributed lock, updates the summary log with
 * progress read from the log tables. Deleting runs in two steps: itemClick checks permission and
 * the running state, then confirmCallBack removes the logs, the schema, its schedule plan and
 * jobs. Every entry point, including list filtering and form opening, first requires the PRO_IEP
 * license group or is cancelled or emptied.
 */
package kd.fi.iep.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.ContextUtil;
import kd.fi.iep.util.LogORMHelper;

/**
 * @description <h2>智能方案执行/处理列表界面插件</h2>
 */
public class IntellExceSchemaList extends AbstractListPlugin {
    /**
     * Prefix that, joined with a schema id, names the distributed lock for that schema; the stop
     * branch and isSchemeRuning both try this key, and a failed tryLock is read as "the schema is
     * executing".
     */
    private static final String LOCK_KEY_PRE = "IntellExecPlanKey";

    @Override
    public void initialize() {
        // Only the three registered toolbar keys are routed to itemClick by this registration.
        super.initialize();
        //注册监听器
        addItemClickListeners("executeschema", "stopexecute", "clearcache");
    }

    /**
     * 按当前用户的日期格式显示结束时间列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The format string is looked up from the current user's id, and the cast assumes the
        // "endtime" column is a date column.
        String formatStr = InteServiceHelper.getDateFormat(Long.valueOf((RequestContext.get()).getUserId()));
        DateListColumn column = (DateListColumn)args.getListColumn("endtime");
        column.setDisplayFormatString(formatStr);
    }

    /**
     * 处理工具条点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // The id of the "iep" app is the scope for both permission checks below.
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        if ("executeschema".equals(key)) {
            // &需要规则方案权限
            HasPermOrgResult res = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, "gl_intellexecschema", "/KT5ME2G3V98");
            // The user passes if they hold the permission for all orgs or for at least one org;
            // only an empty org set is refused.
            if (!res.hasAllOrgPerm() && res.getHasPermOrgs().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "IntellExceSchemaList_0", "fi-iep-formplugin", new Object[0]));
                return;
            }
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString( "请选择一条方案执行。", "IntellExceSchemaList_1", "fi-iep-formplugin", new Object[0]));
                return;
            }
            // buf collects the names of disabled schemas, each followed by '、'; a single disabled
            // row aborts the whole batch, so no job is dispatched even for the enabled rows.
            StringBuilder buf = new StringBuilder();
            Set<DynamicObject> schemaDyns = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                long primaryKey = (long)selectedRow.getPrimaryKeyValue();
                // Each selected schema is loaded one by one to read its enable flag and, later,
                // its executor and operation entries.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(primaryKey, "gl_intellexecschema");

                String enable = data.getString("enable");
                // A missing enable value counts as disabled, the same as "0".
                if (enable == null || "0".equals(enable)) {
                    String name = data.getString("name");
                    buf.append(name).append('、');
                } else {
                    schemaDyns.add(data);
                }
            }
            String errorInfo = buf.toString();
            // The substring drops the trailing separator, e.g. disabled "A" and "B" build "A、B、",
            // which is shown as "A、B".
            if (!"".equals(errorInfo)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("执行方案失败: %s 为禁用状态", "IntellExceSchemaList_2", "fi-iep-formplugin", new Object[0]),
                    errorInfo.substring(0, errorInfo.length() - 1)));
                return;
            }
            for (DynamicObject dyn : schemaDyns) {
                excutePlanAsyn(dyn);
            }
            // Success here only means the jobs were dispatched; execution continues in the
            // background.
            this.getView().showSuccessNotification(ResManager.loadKDString("成功，方案已经开始执行",  "IntellExceSchemaList_4", "fi-iep-formplugin", new Object[0]));
        } else if ("stopexecute".equals(key)) {
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            // Stopping accepts exactly one selected row; zero or several rows only show a tip.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条方案暂停。","IntellExceSchemaList_5", "fi-iep-formplugin", new Object[0]));
                return;
            }
            long schemaId = ((Long)selectedRows.get(0).getPrimaryKeyValue()).longValue();
            Map<String, Object> processMap = new HashMap<>();
            // The stop flag is written before the status check, so it lands in the cache even when
            // the schema turns out to be finished.
            this.setStopFlag(schemaId);
            // isExecute fills processMap only when it returns true, so the log update below always
            // receives the summed progress figures.
            if (isExecute(schemaId, processMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("已执行中止操作，在本批次执行完后，将中止智能方案执行。", "IntellExceSchemaList_11", "fi-iep-formplugin", new Object[0]));
                // Only if no other holder has this schema's lock are the in-memory execution info
                // and summary log updated; if the lock is taken, only the cache flag remains, and
                // try-with-resources releases the lock afterwards.
                try (DLock lock = DLock.create(LOCK_KEY_PRE + schemaId).fastMode()) {
                    if (lock.tryLock()) {
                        IntellSchemeExecInfo.removeIntellExecInfo(schemaId);
                        IntellAccountSchemaExecLogDao.uptateSchemaSumLog(processMap);
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该方案已执行完成。","IntellExceSchemaList_6", "fi-iep-formplugin", new Object[0]));
            }
        }else if("tbldel".equals(key)){
            // Deletion uses the same permission rule as execution, checked against a different
            // permission item.
            HasPermOrgResult res = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),appId,
                "gl_intellexecschema","4715e1f1000000ac");
            if(!res.hasAllOrgPerm() && res.getHasPermOrgs().isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                    "IntellExceSchemaList_0", "fi-iep-formplugin", new Object[0]));
                return ;
            }
            IListView listView = ((IListView)this.getView());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            if (selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一条方案",
                    "IntellExceSchemaList_7", "fi-iep-formplugin", new Object[0]));
                return;
            }

            // isSchemeRuning shows its own tip naming the running schemas, so this branch just
            // stops.
            if (isSchemeRuning(selectedRows)) {
                return;
            }

            // The callback id "tbldel" routes the user's answer to confirmCallBack, where the
            // actual deletion happens.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("tbldel",this);
            String strDeleteConfirmTip = String.format(ResManager.loadKDString("删除选中的%d条记录后将无法恢复，确定要删除该记录吗？",
                "IntellExceSchemaList_8", "fi-iep-formplugin", new Object[0]), selectedRows.size());
            this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBack);
        }
    }

    /**
     * Tries each selected schema's lock; every failure appends the row name plus ',' so that, with
     * "A" and "B" running, the tip reads "A,B" after the trailing comma is cut off.
     */
    private boolean isSchemeRuning(ListSelectedRowCollection selectedRows) {
        StringBuilder error = new StringBuilder();
        for (ListSelectedRow row : selectedRows) {
            Long primaryKeyValue = (Long)row.getPrimaryKeyValue();

            // 取不到锁说明方案正在执行
            try (DLock lock = DLock.create(LOCK_KEY_PRE + primaryKeyValue).fastMode()) {
                if (!lock.tryLock()) {
                    error.append(row.getName()).append(',');
                }
            }
        }
        if (error.length() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：该智能方案正在执行，不允许删除。",
                "IntellExceSchemaList_12", "fi-iep-formplugin", new Object[0]), error.substring(0, error.toString().length() - 1)));
            return true;
        }
        return false;
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Nothing is deleted unless the callback id matches, ignoring case, and the user answered
        // Yes.
        if ("tbldel".equalsIgnoreCase(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            StringBuilder error = new StringBuilder();
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

            // resultAll gathers successes and errors across all rows so that one result dialog can
            // report them together.
            OperationResult resultAll = new OperationResult();
            resultAll.setBillCount(selectedRows.size());
            for(ListSelectedRow singleRow : selectedRows){
                long schemaId = (long)singleRow.getPrimaryKeyValue();

                DynamicObject singleRowDb = BusinessDataServiceHelper.loadSingle(schemaId, "gl_intellexecschema");

                // Unlike the execute branch, only an explicit "0" is treated as disabled here;
                // such schemas are skipped and their numbers collected for the tip.
                if("0".equals(singleRowDb.getString("enable"))){
                    //方案已禁用，不可删除
                    error.append(singleRowDb.getString("number"));
                    error.append(',');
                }else {
                    //删除日志数据
                    QFilter idListFilter = new QFilter("intelschemaid","=",schemaId);
                    QFilter[] filters = {idListFilter};
                    DeleteServiceHelper.delete("gl_intellopersumlog", filters);
                    DeleteServiceHelper.delete("gl_intelschemasumlog", filters);
                    LogORMHelper.delete("iep_intellexecdetaillog", filters);

                    //删除今日完成中关联的智能方案
                    QFilter filterLog = new QFilter("entryentity.intelschemaid", "=", schemaId);
                    // Today-complete records are matched by the schema id in their entry rows.
                    DeleteServiceHelper.delete("iep_todaycomplete", filterLog.toArray());

                    //删除方案成功后删除调度计划
                    Object sheduleplanid = singleRowDb.get("sheduleplanid");

                    OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_intellexecschema",
                            new Object[]{schemaId}, OperateOption.create());

                    // The schedule plan is removed and the stop flag set only after the schema
                    // itself was deleted.
                    if(result.isSuccess()){
                        deleteSch(sheduleplanid);
                        this.setStopFlag(schemaId);
                        resultAll.getSuccessPkIds().add(schemaId);
                    }else {
                        resultAll.getAllErrorInfo().addAll(result.getAllErrorInfo());
                    }
                }
            }

            // Operation errors take precedence: with one disabled and one failed row, only the
            // result dialog appears; the disabled-number tip shows only when no operation failed.
            if (resultAll.getAllErrorInfo().size() > 0) {
                this.getView().showOperationResult(resultAll);
            } else if(error.length() <= 0){
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "IntellExceSchemaList_9", "fi-iep-formplugin", new Object[0]));
            }else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString( "%s：数据已经禁用，不能被删除。",
                        "IntellExceSchemaList_10", "fi-iep-formplugin",  new Object[0]), error.toString().substring(0, error.toString().length() - 1)));
            }
            IListView listView = (IListView)this.getView();
            BillList list = (BillList)this.getControl("billlistap");
            // The list is refreshed and the selection cleared whichever message was shown.
            listView.refresh();
            list.clearSelection();
        }
    }

    /**
     * Job ids are queried from the schedule before it is deleted, then the schedule and each
     * referenced job are deleted by separate operations without checking their results.
     */
    private void deleteSch(Object sheduleplanid) {
        QFilter qf = new QFilter("id","=",sheduleplanid);
        DynamicObjectCollection jobColl = QueryServiceHelper.query("sch_schedule",
                "job",new QFilter[]{qf});
        OperationServiceHelper.executeOperate("delete", "sch_schedule",
                new Object[]{sheduleplanid}, null);
        for (DynamicObject jobDb: jobColl) {
            OperationServiceHelper.executeOperate("delete", "sch_job",
                    new Object[]{jobDb.getString("job")}, null);
        }

    }

    /**
     * Builds a single-schema BIZ job that runs kd.fi.iep.task.IntellExceTask with type "1" and the
     * schema id wrapped by createJobParam, then hands it to JobClient.
     */
    private void excutePlanAsyn(DynamicObject dyn) {
        RequestContext rc = RequestContext.get();
        List<Long> schemaIds = new ArrayList<>();
        schemaIds.add(dyn.getLong("id"));

        //获取执行人
        DynamicObject executor = dyn.getDynamicObject("executor");

        JobInfo job = new JobInfo();
        job.setRunByLang(rc.getLang());
        job.setJobType(JobType.BIZ);
        job.setName(rc.getUserName() + " execute job");
        job.setId(Uuid16.create().toString());
        // 未指定执行人时以当前用户身份执行
        if (executor == null || executor.getLong("id") == 0) {
            job.setRunByUserId(Long.parseLong(rc.getUserId()));
        } else {
            job.setRunByUserId(executor.getLong("id"));
        }
        job.setTaskClassname("kd.fi.iep.task.IntellExceTask");
        Map<String, Object> params = new HashMap<>();
        params.put("intellSchemaidList", createJobParam(schemaIds));
        params.put("type", "1");
        job.setParams(params);

        // The job's app id is the number of the app referenced by the first operation entry,
        // falling back to "iep" when that entry is null.
        DynamicObject operDyn = dyn.getDynamicObjectCollection("operationentry").get(0);
        String number = "iep";
        if (null != operDyn) {
            number = ((DynamicObject)operDyn.get("appid")).getString("number");
        }
        job.setAppId(number);
        // Concurrent runs of the job are disallowed.
        job.setRunConcurrently(false);
        JobClient.dispatch(job);
    }

    /**
     * Wraps each id in its own map under the key "Id", e.g. [5, 7] becomes [{Id=5}, {Id=7}].
     */
    private List<Object> createJobParam(List<Long> schemaIdList) {
        List<Object> list = new ArrayList<>(schemaIdList.size());
        for (Long id : schemaIdList) {
            Map<String, Long> map = new HashMap<>();
            map.put("Id", id);
            list.add(map);
        }
        return list;
    }

    /**
     * 智能记账方案是否执行
     *
     * @param schemaId  方案Id
     * @param processMap 进度
     * @return true 执行中 false 已完成
     */
    private boolean isExecute(long schemaId, Map<String, Object> processMap) {
        // 首先根据"方案执行汇总日志" gl_intelschemasumlog 的执行状态字段 execstatus 是否为执行中判断是否执行
        QFilter idFilter = new QFilter("intelschemaid","=",schemaId);
        // The status filter is reused for the operation log query, so only operation logs that are
        // still executing are summed.
        QFilter statusFilter = new QFilter("execstatus","=","1");
        QFilter[] filters = {statusFilter, idFilter};
        DynamicObjectCollection processSchemaList = QueryServiceHelper.query("gl_intelschemasumlog",
            "id,intelschemaid", filters);

        if(null != processSchemaList && !processSchemaList.isEmpty()){
            // 如果执行中，则根据"操作执行汇总日志" gl_intellopersumlog 的汇总的「执行状态」等于执行中的单据数量和字段「处理单据量」 判断进度
            QFilter schemasumlogidFilter = new QFilter("schemasumlogid","=", processSchemaList.get(0).get("id"));
            QFilter[] operFilters = {statusFilter, schemasumlogidFilter};
            DynamicObjectCollection processOperList = QueryServiceHelper.query("gl_intellopersumlog",
                "sum(billqty) billsumqty,sum(successbillqty) successbillsumqty,sum(failbillqty) failbillsumqty", operFilters);

            processMap.put("billqty", processOperList.get(0).get("billsumqty"));
            processMap.put("successbillqty", processOperList.get(0).get("successbillsumqty"));
            processMap.put("failbillqty", processOperList.get(0).get("failbillsumqty"));
            processMap.put("schemasumlogid", processSchemaList.get(0).get("id"));
            return true;
        }
        return false;
    }

    /**
     * Writes "stop" into the "iep" app cache under the key built by getCacheKey; it is called both
     * when stopping and after a successful delete.
     */
    private void setStopFlag(long schemaId) {
        IAppCache cache = AppCache.get("iep");
        cache.put(getCacheKey(schemaId), "stop");
    }

    private String getCacheKey(long schemaId) {
        // There is no separator before "stop", so id 42 gives
        // "iep-intllaccountschema-42stop-flag".
        return "iep-intllaccountschema-" + schemaId + "stop-flag";
    }

    /**
     * 操作前处理：删除时删除调度计划，新建和复制时校验授权
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取服务端的操作对象
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if(oper.getOperateKey().equals("delete")){
                BillList billlistap = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

                // Every selected row's schedule plan is deleted here, directly through the
                // writer, before the delete operation itself runs.
                List<Object> ids = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }
                // Full records are loaded through the operation's entity type just to read each
                // schema's schedule plan id.
                MainEntityType type = EntityMetadataCache.getDataEntityType(oper.getEntityId());
                DynamicObject[] dobjs = BusinessDataServiceHelper.load(ids.toArray(), type);
                if (dobjs == null || dobjs.length <= 0) {
                    return;
                }
                //删除调度计划
                for (DynamicObject dobj : dobjs) {
                    Object sheduleplanid = dobj.get("sheduleplanid");
                    // Only the schedule record is deleted by this writer call; its jobs are left
                    // as they are.
                    BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[] { sheduleplanid });
                }
            }
            /**判断是否具有智能方案授权，具备权限才可开启新建和复制功能*/
            else if(oper.getOperateKey().equals("new") || oper.getOperateKey().equals("copy")){
                // New and copy are cancelled with the license message when the PRO_IEP license
                // group is missing.
                LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
                if(!result.getHasLicense()){
                    String msg = result.getMsg();
                    this.getView().showMessage(msg);
                    args.cancel = true;
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only enable and disable operations affect the linked schedule plans.
        if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
            handleScheduleAndJobStatus(evt, operateKey);
        }
    }

    /**
     * 根据方案启用禁用来设置关联的调度计划和调度任务的状态
     * @param evt 操作参数
     * @param operateKey 操作key
     */
    private void handleScheduleAndJobStatus(AfterDoOperationEventArgs evt, String operateKey) {
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();

        // Schedules follow only the schemas whose operation succeeded; without any, nothing
        // changes.
        if (successPkIds == null || successPkIds.isEmpty()) {
            return;
        }
        Set<String> scheduleIds = new HashSet<>(10);

        // The DataSet is closed by try-with-resources; empty plan ids are skipped, and the Set
        // keeps a plan shared by several schemas only once.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fi_iep_intellaccountschema", "gl_intellexecschema",
                "id,sheduleplanid", new QFilter[] {new QFilter("id", "in", successPkIds)}, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String scheduId = row.getString("sheduleplanid");
                if (StringUtils.isNotEmpty(scheduId)) {
                    scheduleIds.add(scheduId);
                }
            }
        }
        if (!scheduleIds.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sch_schedule");
            // 加载关联的调度计划的动态对象
            DynamicObject[] dySchedules = BusinessDataServiceHelper.load(scheduleIds.toArray(), type);
            // Status "1" means enabled and "0" disabled; each schedule is switched both on the
            // loaded object and through ScheduleManager.
            String status = "enable".equals(operateKey) ? "1" : "0";
            for (DynamicObject dySchedule : dySchedules) {
                // 设置调度计划的状态
                dySchedule.set("status", status);
                // The ScheduleManager service is fetched again for every schedule.
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                boolean isEnable = "enable".equals(operateKey);
                String scheduleId = (String) dySchedule.getPkValue();
                if (isEnable) {
                    scheduleManager.enableSchedule(scheduleId);
                }
                else {
                    scheduleManager.disableSchedule(scheduleId);
                }
            }

            // 保存调度计划以更新状态
            OperationServiceHelper.executeOperate("save", "sch_schedule", dySchedules, OperateOption.create());
        }
    }

    /**设置列表过滤条件*/
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        LicenseCheckResult  result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if(!result.getHasLicense()){
            String msg = result.getMsg();
            this.getView().showMessage(msg);
            // Without a license, the always-false condition "1 != 1" makes the list show no rows.
            e.getQFilters().add(new QFilter("1", "!=", "1"));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license is checked before super.preOpenForm, so an unlicensed open is cancelled with
        // the license message and the cancel form parameters the check returned.
        LicenseCheckResult  result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if(!result.getHasLicense()){
            String msg = result.getMsg();
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
            return;
        }
        super.preOpenForm(e);
    }
}
