/*
 * Runs each listed schema under a distributed lock. It fails the schema's leftover running logs,
 * saves a running summary log, then runs the operation rows in order. For each row it queries the
 * matching bills, splits them into batches (grouped by the row's group-by fields), runs the
 * operation on each batch, and writes one detail log per bill. Counts flow back through shared
 * long[3] arrays {processed, success, failed}. The stop flag in SchemaStopCache is checked before
 * each row and between batches, and the finally block of executeSchema closes the summary log and
 * refreshes the dashboard caches.
 */
package kd.fi.iep.task;

import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_FAILED;
import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_FINISHED;
import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_RUNNING;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.cache.LastDateCache;
import kd.fi.iep.cache.PlanExecCache;
import kd.fi.iep.cache.ProfileCache;
import kd.fi.iep.cache.ProgressCache;
import kd.fi.iep.cache.SchemaStopCache;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.fi.iep.util.IntellExecSchemaUtil;
import kd.fi.iep.util.LogORMHelper;

/**
 * 智能方案执行任务：按方案的执行操作行，对过滤条件（及方案组织）选出的业务单据分批执行操作，
 * 记录方案执行汇总日志、操作执行汇总日志和执行明细日志，更新执行进度、今日完成与智能总览缓存。
 * Params: intellSchemaidList = [{"Id": schemaId}, ...]; the schema list adds type "1".
 */
public class IntellExceTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntellExceTask.class);

    /**
     * Batch size of a row that has none, the same default the schema bill gives.
     */
    private static final int DEFAULT_BATCH_SIZE = 50;

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<Map<String, Object>> schemaIdList = (List<Map<String, Object>>) params.get("intellSchemaidList");
        if (schemaIdList == null) {
            return;
        }
        for (Map<String, Object> idMap : schemaIdList) {
            // String.valueOf before parseLong accepts an Id given as a number or as text, e.g. 123
            // or "123"; a missing Id reads as "null", and the NumberFormatException leaves
            // execute, so the later schemas are not run.
            long schemaId = Long.parseLong(String.valueOf(idMap.get("Id")));
            // 方案执行锁：取不到说明该方案正在执行，本次跳过；取到则持有至执行结束
            try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(schemaId)).fastMode()) {
                if (!lock.tryLock()) {
                    logger.info(String.format("IntellExceTask-方案[%s]正在执行，本次不再执行", schemaId));
                    continue;
                }
                // Failures of the operation rows are caught inside executeSchema, but an exception
                // from its earlier steps (loading, closing old logs, the start caches, the first
                // save) leaves execute and ends the loop.
                executeSchema(schemaId);
            }
        }
    }

    private void executeSchema(long schemaId) {
        // Stopping or deleting a schema that is not running leaves its stop flag behind, so a
        // flag seen later in this run was set during it.
        SchemaStopCache.remove(schemaId);
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "gl_intellexecschema");
        // A deleted schema ends here, before any log or cache is written.
        if (schema == null) {
            return;
        }
        // 上次执行未正常结束（锁已释放）留下的执行中日志置为失败
        IntellAccountSchemaExecLogDao.updateAllProcessingSchemaFail(schemaId, 0L);
        // One start date is shared by the start caches, the summary log and the final today-plan
        // cache, so all three name the same run.
        Date startDate = new Date();
        feedStartCache(schemaId, startDate);
        // Registered before the rows run so the dashboard can read progress; the finally block
        // removes it.
        IntellSchemeExecInfo execInfo = IntellSchemeExecInfo.createIntellExecInfo(schemaId);

        DynamicObject sumLog = BusinessDataServiceHelper.newDynamicObject("gl_intelschemasumlog");
        sumLog.set("intelschemaid", schemaId);
        sumLog.set("execstatus", STATUS_RUNNING);
        sumLog.set("execstartdate", startDate);
        // Saved before any row so its primary key exists for the operation and detail logs, which
        // point back to it through schemasumlogid.
        SaveServiceHelper.save(new DynamicObject[]{sumLog});

        // {处理单据量, 成功, 失败}
        long[] total = new long[3];
        // The status becomes failed only when a row throws; stopped is set when a row reports a
        // stop or the flag is seen before a row.
        String status = STATUS_FINISHED;
        boolean stopped = false;
        List<Map<String, Object>> completeRows = new ArrayList<>();
        try {
            Set<Object> orgIds = new HashSet<>();
            for (DynamicObject org : schema.getDynamicObjectCollection("orgentryentity")) {
                // Empty org rows (orgid 0) are skipped, and the set drops duplicates.
                if (org.getLong("orgid") != 0) {
                    orgIds.add(org.getLong("orgid"));
                }
            }
            DynamicObjectCollection operRows = schema.getDynamicObjectCollection("operationentry");
            for (int i = 0; i < operRows.size() && !stopped; i++) {
                // The || short-circuits, so a flag seen before a row skips that row without
                // creating its operation log; otherwise the row's own result tells whether it
                // stopped between batches.
                stopped = isStop(schemaId)
                        || executeOperation(schema, sumLog, operRows.get(i), orgIds, i, operRows.size(), execInfo, total, completeRows);
            }
        } catch (Exception e) {
            logger.error(String.format("IntellExceTask-方案[%s]执行出错：%s", schemaId, e), e);
            // Rows after the failing one do not run; the totals still hold the failing row's
            // finished batches, because executeOperation adds them in its finally block.
            status = STATUS_FAILED;
        } finally {
            sumLog.set("execstatus", status);
            sumLog.set("execenddate", new Date());
            sumLog.set("quantity", total[0]);
            // 方案累计失败单据量：该方案带源单标记的明细条数
            sumLog.set("failsumquantity", LogORMHelper.count("iep_intellexecdetaillog",
                    new QFilter[]{new QFilter("intelschemaid", "=", schemaId), new QFilter("srcbillid", ">", 0)}));
            // Failed wins over stopped, and stopped wins over finished; e.g. total {120, 115, 5}
            // fills the finished text as 处理单据120张，成功115张，失败5张。
            String details = STATUS_FAILED.equals(status) ? ResManager.loadKDString("执行失败：处理单据%1$s张，成功%2$s张，失败%3$s张。", "IntellExceTask_2", "fi-iep-formplugin", new Object[0])
                    : stopped ? IntellAccountSchemaExecLogDao.getStoppedDetails()
                    : ResManager.loadKDString("执行完成：处理单据%1$s张，成功%2$s张，失败%3$s张。", "IntellExceTask_0", "fi-iep-formplugin", new Object[0]);
            sumLog.set("executedetails", String.format(details, total[0], total[1], total[2]));
            SaveServiceHelper.save(new DynamicObject[]{sumLog});
            // A stopped or failed run leaves iep_todaycomplete unchanged.
            if (!stopped && STATUS_FINISHED.equals(status)) {
                saveTodayComplete(schemaId, completeRows);
            }
            // Replaces the running status that feedStartCache set under the same start date with
            // "2" or "3".
            PlanExecCache.setDistributeTodayPlanCache(schemaId, status, startDate);
            ProfileCache.setDistributeProfileCache(schemaId, true);
            IntellSchemeExecInfo.removeIntellExecInfo(schemaId);
        }
    }

    /**
     * 智能总览缓存：跨天时前一天的方案置为完毕，记录开始日期，执行中数量加一，当前时段置为执行中
     */
    private void feedStartCache(long schemaId, Date startDate) {
        Date lastDate = LastDateCache.get(schemaId);
        // When the previous start fell on an earlier calendar day (e.g. yesterday 23:50, now
        // 00:10), that day's entries are first marked finished.
        if (lastDate != null && !isSameDay(lastDate, startDate)) {
            PlanExecCache.setPreSchemaFinish(schemaId);
            ProfileCache.setPreSchemaFinish(schemaId);
        }
        // Must follow the comparison above, since it overwrites the last start date it reads.
        LastDateCache.setDistributeStartDate(schemaId, startDate);
        ProfileCache.setDistributeProfileCache(schemaId, false);
        PlanExecCache.setDistributeTodayPlanCache(schemaId, STATUS_RUNNING, startDate);
    }

    /**
     * 执行一个操作行，逐批执行并记录日志；返回是否因中止标记而停止
     */
    @SuppressWarnings("unchecked")
    private boolean executeOperation(DynamicObject schema, DynamicObject sumLog, DynamicObject operRow, Set<Object> orgIds,
            int rowIndex, int rowCount, IntellSchemeExecInfo execInfo, long[] total, List<Map<String, Object>> completeRows) {
        long schemaId = schema.getLong("id");
        String bussiness = operRow.getString("bussiness");
        // The query and the operation run on entity; names, logs and details use bussiness. A
        // blank entity falls back to the one getRealEntity derives from bussiness.
        String entity = StringUtils.isNotBlank(operRow.getString("entity")) ? operRow.getString("entity") : IntellExecSchemaUtil.getRealEntity(bussiness);
        String oper = operRow.getString("oper");
        // With appId null, the period-close naming considers the forms of all applications.
        String bussinessName = FormDesignDao.getFormNameWithPeriodClose(bussiness, null);
        String operName = FormDesignDao.getOperationNameWithVoucher(bussiness, oper);

        DynamicObject operLog = BusinessDataServiceHelper.newDynamicObject("gl_intellopersumlog");
        operLog.set("intelschemaid", schemaId);
        operLog.set("schemasumlogid", sumLog.getPkValue());
        operLog.set("bussiness", bussiness);
        operLog.set("oper", oper);
        operLog.set("execstatus", STATUS_RUNNING);
        operLog.set("execstartdate", new Date());
        // Saved as running at once, so a run that never reaches the finally block leaves a running
        // row for updateAllProcessingSchemaFail to fail on the next start.
        SaveServiceHelper.save(new DynamicObject[]{operLog});

        HashMap<String, Object> operMap = new HashMap<>(4);
        operMap.put("business", bussiness);
        operMap.put("oper", oper);
        operMap.put("finishCount", 0);
        ProgressCache.setDistributeOperCache(schemaId, 0, operMap, false);

        // 操作参数（参数编码：取值）逐个作为操作变量，随每批执行传给操作
        OperateOption option = OperateOption.create();
        // param is a JSON object of parameter number to value; each value is set as text, e.g.
        // {"days":3} sets variable days to "3", and a null value stays null.
        if (StringUtils.isNotBlank(operRow.getString("param"))) {
            ((Map<String, Object>) SerializationUtils.fromJsonString(operRow.getString("param"), Map.class))
                    .forEach((key, value) -> option.setVariableValue(key, Objects.toString(value, null)));
        }

        // {处理单据量, 成功, 失败}
        long[] operTotal = new long[3];
        String status = STATUS_FINISHED;
        boolean stopped = false;
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // The bill number field is billno when the entity has one, else number; its value
            // becomes srcbillnumber in each detail.
            String numberField = entityType.getAllFields().containsKey("billno") ? "billno" : "number";
            String groupBys = operRow.getString("groupbyscoll");
            // Group-by fields (comma-separated) are appended to the selected fields so getBatches
            // can read them; ordering by id fixes the order within each group.
            DynamicObjectCollection bills = QueryServiceHelper.query(entity, "id," + numberField + (StringUtils.isNotBlank(groupBys) ? "," + groupBys : ""),
                    getBillFilters(entityType, operRow.getString("datafilter_tag"), orgIds), "id");
            operMap.put("billqty", bills.size());
            // One bill per batch when issingle is set; otherwise eachbatchsize when it is
            // positive, else 50, e.g. eachbatchsize 0 gives 50.
            int batchSize = operRow.getBoolean("issingle") ? 1 : operRow.getInt("eachbatchsize") > 0 ? operRow.getInt("eachbatchsize") : DEFAULT_BATCH_SIZE;
            for (List<DynamicObject> batch : getBatches(bills, groupBys, batchSize)) {
                // 在两批之间检查中止标记
                if (isStop(schemaId)) {
                    stopped = true;
                    break;
                }
                executeBatch(schema, sumLog, operLog, entity, bussiness, oper, numberField, batch, operTotal, option);
                operLog.set("billqty", operTotal[0]);
                operLog.set("successbillqty", operTotal[1]);
                operLog.set("failbillqty", operTotal[2]);
                // Saved after every batch, so the log shows partial counts while the row runs.
                SaveServiceHelper.save(new DynamicObject[]{operLog});

                // 进度：已完成的操作行加上本行已处理的比例
                int percent = (int) ((rowIndex + (double) operTotal[0] / bills.size()) * 100 / rowCount);
                execInfo.setPercent(percent);
                execInfo.setExecDetails(String.format(ResManager.loadKDString("正在执行：%1$s %2$s，已处理%3$s/%4$s张。", "IntellExceTask_3", "fi-iep-formplugin", new Object[0]),
                        bussinessName, operName, operTotal[0], bills.size()));
                operMap.put("finishCount", (int) operTotal[0]);
                ProgressCache.setDistributeOperCache(schemaId, batch.size(), operMap, false);
            }
        } catch (Exception e) {
            status = STATUS_FAILED;
            // Rethrown so executeSchema marks the whole run failed; this row then adds no entry to
            // completeRows.
            throw e;
        } finally {
            // A row stopped between batches still ends as finished ("2"), not failed.
            operLog.set("execstatus", status);
            operLog.set("execenddate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{operLog});
            ProgressCache.setDistributeOperCache(schemaId, 0, operMap, true);
            // Added in finally, so the batches a failing row finished still count in the summary
            // log.
            for (int i = 0; i < total.length; i++) {
                total[i] += operTotal[i];
            }
        }
        // The keys must be field names of the iep_todaycomplete entry, since saveTodayComplete
        // sets each key on a new entry.
        Map<String, Object> completeRow = new HashMap<>(6);
        completeRow.put("business", bussiness);
        completeRow.put("businessname", bussinessName);
        completeRow.put("opernumber", oper);
        completeRow.put("opername", operName);
        completeRow.put("execcount", operTotal[0]);
        // The end date the finally block has just set.
        completeRow.put("execcomptime", operLog.getDate("execenddate"));
        completeRows.add(completeRow);
        return stopped;
    }

    /**
     * 业务单据过滤：操作行的数据过滤条件，方案列有组织时再按单据主组织过滤
     */
    @SuppressWarnings("unchecked")
    private QFilter[] getBillFilters(MainEntityType entityType, String dataFilter, Set<Object> orgIds) {
        List<QFilter> filters = new ArrayList<>(2);
        if (StringUtils.isNotBlank(dataFilter)) {
            // The filter is a serialized FilterCondition; the serializer is given the
            // FilterCondition and SimpleFilterRow types so it can rebuild the rows, and
            // FilterBuilder turns the condition into a QFilter on this entity.
            Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(dataFilter, Map.class);
            List<IDataEntityType> dts = new ArrayList<>(2);
            dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
            dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
            FilterCondition filterCondition = (FilterCondition) new DcJsonSerializer(dts).deserializeFromMap(filterConditionMap, null);
            FilterBuilder builder = new FilterBuilder(entityType, filterCondition, null, true, null);
            builder.buildFilter();
            if (builder.getQFilter() != null) {
                filters.add(builder.getQFilter());
            }
        }
        String mainOrg = entityType.getMainOrg();
        // The org filter applies only when the schema lists orgs and the entity has a main org
        // field, e.g. orgs {100, 200} with main org field org gives org in (100, 200).
        if (!orgIds.isEmpty() && StringUtils.isNotBlank(mainOrg)) {
            filters.add(new QFilter(mainOrg, "in", orgIds));
        }
        // With no condition and no org filter the array is empty, and every bill of the entity is
        // selected.
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 分批：有分组字段（逗号分隔）时按其取值分组，每批只含同一组的单据，且不超过批量
     */
    private List<List<DynamicObject>> getBatches(DynamicObjectCollection bills, String groupBys, int batchSize) {
        // The insertion order keeps groups in first-seen order; with bills sorted by id, that is
        // the order of each group's lowest id.
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // A list key compares by its values, so bills with equal group-by values share a
            // group; with no group-by fields every bill gets the empty list, giving one group.
            List<Object> groupValues = new ArrayList<>();
            if (StringUtils.isNotBlank(groupBys)) {
                for (String field : groupBys.split(",")) {
                    groupValues.add(bill.get(field));
                }
            }
            groups.computeIfAbsent(groupValues, values -> new ArrayList<>()).add(bill);
        }
        List<List<DynamicObject>> batches = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            for (int start = 0; start < group.size(); start += batchSize) {
                // E.g. a group of 120 bills with batch size 50 yields batches 0–50, 50–100 and
                // 100–120.
                batches.add(group.subList(start, Math.min(start + batchSize, group.size())));
            }
        }
        return batches;
    }

    /**
     * 执行一批单据的操作，逐单记录执行明细：失败的单据记下源单主键（异常标记）和原因，
     * 生成凭证操作成功的单据记下所生成凭证的编号
     */
    private void executeBatch(DynamicObject schema, DynamicObject sumLog, DynamicObject operLog, String entity, String bussiness,
            String oper, String numberField, List<DynamicObject> batch, long[] operTotal, OperateOption option) {
        Object[] pks = new Object[batch.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = batch.get(i).get("id");
        }
        OperationResult result = OperationServiceHelper.executeOperate(oper, entity, pks, option);
        // Success ids and error keys are compared as text, so a key returned as a Long or a String
        // matches the bill's id either way.
        Set<String> successPks = new HashSet<>();
        for (Object pk : result.getSuccessPkIds()) {
            successPks.add(String.valueOf(pk));
        }
        Map<String, String> errors = new HashMap<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            // Several errors for one bill are joined, e.g. "A" and "B" give "A；B".
            errors.merge(String.valueOf(error.getPkValue()), error.getMessage(), (a, b) -> a + "；" + b);
        }
        // Numbers are looked up only for voucher-generating operations; otherwise the map is empty
        // and targetbillnumber stays null.
        Map<String, String> voucherNumbers = IntellExecSchemaUtil.isGenerateVoucherOperation(entity, oper) ? getVoucherNumbers(entity, pks) : new HashMap<>();
        Date execDate = new Date();
        DynamicObject[] details = new DynamicObject[batch.size()];
        for (int i = 0; i < details.length; i++) {
            DynamicObject bill = batch.get(i);
            boolean success = successPks.contains(String.valueOf(bill.get("id")));
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("iep_intellexecdetaillog");
            detail.set("intelschemaid", schema.getPkValue());
            detail.set("intelschemanumber", schema.getString("number"));
            detail.set("schemasumlogid", sumLog.getPkValue());
            detail.set("opersumlogid", operLog.getPkValue());
            detail.set("bussiness", bussiness);
            detail.set("oper", oper);
            detail.set("srcbillnumber", bill.getString(numberField));
            // A failed bill keeps its id here and a successful one gets 0; the summary log's
            // failsumquantity counts the rows with srcbillid > 0.
            detail.set("srcbillid", success ? 0L : bill.getLong("id"));
            detail.set("targetbillnumber", success ? voucherNumbers.get(String.valueOf(bill.get("id"))) : null);
            detail.set("execstatus", success ? STATUS_FINISHED : STATUS_FAILED);
            detail.set("execdate", execDate);
            // When the result has no error for this bill, its overall message is used.
            detail.set("message", success ? null : errors.getOrDefault(String.valueOf(bill.get("id")), result.getMessage()));
            details[i] = detail;
            // Index 1 counts successes, index 2 failures; index 0 gains the whole batch size
            // below.
            operTotal[success ? 1 : 2]++;
        }
        operTotal[0] += batch.size();
        // A batch's details are saved in one call after all are built.
        SaveServiceHelper.save(details);
    }

    /**
     * 单据所生成凭证的编号（单据主键：凭证编号），经凭证追踪（源单主键、源单类型）找到凭证；有多张时取最新的
     */
    private Map<String, String> getVoucherNumbers(String entity, Object[] pks) {
        Map<Long, String> billIds = new HashMap<>();
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                new QFilter[]{new QFilter("sourcebillid", "in", pks), new QFilter("billtype", "=", entity)})) {
            // Keyed by voucher id, so a bill with several vouchers appears under each of them.
            billIds.put(tracker.getLong("voucherid"), String.valueOf(tracker.getLong("sourcebillid")));
        }
        Map<String, String> voucherNumbers = new HashMap<>();
        // Vouchers come in id order, so the highest-id voucher is put last; e.g. bill 7 with
        // vouchers 11 and 15 ends mapped to voucher 15's number.
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter[]{new QFilter("id", "in", billIds.keySet())}, "id")) {
            voucherNumbers.put(billIds.get(voucher.getLong("id")), voucher.getString("billno"));
        }
        return voucherNumbers;
    }

    /**
     * 今日完成（主键即方案主键）：当天首次完成时清空前一天的明细，完成次数加一并加入本次各操作的完成明细
     */
    private void saveTodayComplete(long schemaId, List<Map<String, Object>> completeRows) {
        Date now = new Date();
        // The record's primary key is the schema id, so each schema has one record.
        DynamicObject today = BusinessDataServiceHelper.loadSingle(schemaId, "iep_todaycomplete");
        if (today == null) {
            today = BusinessDataServiceHelper.newDynamicObject("iep_todaycomplete");
            today.set("id", schemaId);
        }
        DynamicObjectCollection entries = today.getDynamicObjectCollection("entryentity");
        Date lastExecTime = today.getDate("lastexectime");
        // On the first completion of a new day (or the first ever), the count restarts; e.g. a
        // last run yesterday leaves compcount at 1 after this run.
        if (lastExecTime == null || !isSameDay(lastExecTime, now)) {
            today.set("compcount", 0);
            entries.clear();
        }
        today.set("compcount", today.getInt("compcount") + 1);
        today.set("lastexectime", now);
        for (Map<String, Object> completeRow : completeRows) {
            DynamicObject entry = entries.addNew();
            entry.set("intelschemaid", schemaId);
            // Each map key is set as the field of the same name on the new entry.
            completeRow.forEach(entry::set);
        }
        SaveServiceHelper.save(new DynamicObject[]{today});
    }

    private boolean isStop(long schemaId) {
        // Any value present in the stop cache counts as a stop request.
        return SchemaStopCache.get(schemaId) != null;
    }

    private boolean isSameDay(Date date1, Date date2) {
        // Two dates are on the same day when DateUtil gives them equal day-start values.
        return DateUtil.getCurrentDayStart(date1).equals(DateUtil.getCurrentDayStart(date2));
    }
}
