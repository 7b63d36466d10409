/*
 * Scheduled job that purges intelligent-accounting logs whose execution ended more than PAST days
 * ago, from execution details up through operate logs to the scheme summary logs that own them.
 * execute reads up to PAGESIZE expired scheme logs per round and collects their operate log ids,
 * then deletes each batch inside one new transaction: details first, then operate logs, then
 * scheme logs. While details are deleted, failed-bill details are tallied per intelligent scheme
 * in a map shared with execute. At the end, execute subtracts those tallies from the failure
 * counts of the scheme logs it kept.
 */
package kd.fi.iep.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.iep.util.LogORMHelper;

/**
 * 清理智能核算日志：方案日志、操作日志及操作日志明细。
 */
public class ClearDayLogTask extends AbstractTask {

    /**
     * Age in days: scheme logs whose execenddate is before now minus PAST days are purged, and the
     * same instant bounds which kept logs have their failure counts reduced.
     */
    private static final int PAST = 2;
    /**
     * Used as the batch size by all three delete loops and as the chunk size in
     * getClearOperateLogIdBatch; queries are capped by PAGESIZE of the same value, so a batch
     * normally closes when count reaches the fetched size.
     */
    private static final int SINGLECOUNT = 1000; // 每次最多清理1000条
    /**
     * Row cap passed to the scheme-log and detail queries, so each round reads at most 1000 ids
     * and later rounds pick up the rest.
     */
    private static final int PAGESIZE = 1000; // 每次最多获取1000的条数
    private static final Log logger = LogFactory.getLog("ClearDayLogTask");

    private static final String ENTITY_IEP_SCHEMESUMLOG = "gl_intelschemasumlog";
    private static final String ENTITY_IEP_INTELOPERSUMLOG = "gl_intellopersumlog";
    private static final String ENTITY_IEP_INTELEXECDETAIL = "gl_intellexecdetaillog";
    /**
     * The detail entity that is actually queried and deleted, through LogORMHelper rather than the
     * standard service helpers.
     */
    private static final String ENTITY_IEP_INTELEXECDETAILNEW = "iep_intellexecdetaillog";

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        try {
            String currentLogDate = getPastDate(0);
            logger.info(String.format("ClearDayLogTask-系统于[%s]开始执行调度计划清理智能核算日志", currentLogDate));
            // 清理两天前的数据
            Calendar calendar = Calendar.getInstance();
            // Moving DAY_OF_YEAR back keeps the time of day, and the default lenient Calendar
            // rolls into the previous year: run on 1 January at 10:00, it yields 30 December at
            // 10:00 of the prior year.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - PAST);
            // cutoff is fixed for the whole run, so every re-query in the loop and the final
            // update use the same instant.
            Date cutoff = calendar.getTime();
            // 获取需要删除的业务数据
            Set<Long> schemeSumLogSet = getClearSchemeSumLogId(cutoff);
            // Maps each scheme log id to its operate log ids; a scheme log with no operate logs
            // has no entry, which the null check below covers.
            Map<Long, Set<Long>> opeaLogIdMap = getClearOperateLogId(schemeSumLogSet);
            // 待清理数量
            long schemeSumLogSize = schemeSumLogSet.size();
            // totalCount is raised when a round is fetched, not after its delete, so the closing
            // log reports the rows found across all rounds.
            long totalCount = schemeSumLogSize;
            String startRecordDate = getPastDate(0);
            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]共获取需要删除智能核算日志数据:[%2$s]条", "ClearDayLogTask_0", "fi-iep-formplugin"), startRecordDate, schemeSumLogSize));
            Iterator<Long> iter = schemeSumLogSet.iterator();
            Set<Long> shemeIdCache = new HashSet<>();
            Set<Long> operateIdCache = new HashSet<>();
            long count = 0;
            // 按智能核算方案统计删除的明细数量，用于减少ffailsumquantity字段
            Map<Long, Integer> deleteOperateDetail = new HashMap<>(16);
            // The loop ends when a re-query returns no scheme logs; an empty first query skips all
            // deletes and leaves the final update with nothing to apply.
            while (iter != null && iter.hasNext()) {
                Long shemeId = iter.next();
                shemeIdCache.add(shemeId);
                Set<Long> operaLogs = opeaLogIdMap.get(shemeId);
                // 操作日志
                if (operaLogs != null && (!operaLogs.isEmpty())) {
                    operateIdCache.addAll(operaLogs);
                }
                count++;
                // 如果积累的数据等于清理的数量则删除
                if (SINGLECOUNT == count || schemeSumLogSize == count) {
                    // All three deletes of a batch run inside one new transaction that is marked
                    // for rollback on any error; the helper methods open their own new
                    // transactions inside it.
                    try (TXHandle tx = TX.requiresNew("fi.iep.cleardaylog")) {
                        try {
                            // 操作明细
                            deleteOperateDetailLogBatch(operateIdCache, shemeIdCache, deleteOperateDetail);
                            // 操作日志
                            deleteOperateLogBatch(operateIdCache);
                            // 方案日志
                            DeleteServiceHelper.delete(ENTITY_IEP_SCHEMESUMLOG, new QFilter[]{new QFilter("id", "in", shemeIdCache)});
                            // Reached only on success.
                            shemeIdCache.clear();
                            operateIdCache.clear();
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]已执行智能核算日志清理，已清理智能核算方案日志[gl_intelschemasumlog]：[%2$s]条", "ClearDayLogTask_1", "fi-iep-formplugin"), getPastDate(0), count));
                        } catch (Exception batchError) {
                            // markRollback makes the try-with-resources close roll this batch back
                            // instead of committing it.
                            tx.markRollback();
                            startRecordDate = getPastDate(0);
                            logger.error(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算日志数据出错，原因：%2$s", "ClearDayLogTask_2", "fi-iep-formplugin"), startRecordDate, batchError));
                            // 本批删除失败则结束本次清理：重新查询只会再取到同一批数据
                            break;
                        }
                    }
                }
                // 清理的数量==积累的数量
                if (schemeSumLogSize == count) {
                    // Re-query until a round comes back empty, which ends the loop. A failed
                    // round has already ended it; its rows are found again on the next run.
                    schemeSumLogSet = getClearSchemeSumLogId(cutoff);
                    opeaLogIdMap = getClearOperateLogId(schemeSumLogSet);
                    schemeSumLogSize = schemeSumLogSet.size();
                    totalCount += schemeSumLogSize;
                    iter = schemeSumLogSet.iterator();
                    // count restarts at zero so that the batch test compares against the new
                    // round's size.
                    count = 0;
                    startRecordDate = getPastDate(0);
                    logger.info(String.format("ClearDayLogTask-系统于[%s]共获取需要删除智能核算日志数据:[%s]条", startRecordDate, schemeSumLogSize));
                }
            }
            // 循环deleteOperateDetail.entrySet()批量扣减方案日志的ffailsumquantity字段，不去更新fquantity字段。
            List<Object[]> failSumDeductions = deleteOperateDetail.entrySet().stream().filter(entry -> entry.getValue() > 0).map(entry -> new Object[]{entry.getValue(), entry.getKey(),cutoff}).collect(Collectors.toList());
            if (failSumDeductions.size() > 0) {
                // Only scheme logs at or after cutoff, the ones this run kept, are touched; [3,
                // 42, cutoff] lowers every such log of scheme 42 whose ffailsumquantity is still
                // positive by 3.
                DB.executeBatch(DBRoute.of("fi"), "update t_gl_intellschemasumlog set ffailsumquantity = ffailsumquantity - ? where fintelschemaId = ? and fexecenddate >= ? and ffailsumquantity > 0;", failSumDeductions.stream().distinct().collect(Collectors.toList()));
            }
            String endLogDate = getPastDate(0);
            logger.info(String.format("ClearDayLogTask-系统于[%s]结束执行智能核算日志清理，累计清理核算日志：[%s]条", endLogDate, totalCount));
        } catch (Exception e) {
            logger.error(String.format("ClearDayLogTask-系统执行智能核算日志清理出错，原因：%s", e), e);
            // Rethrown after logging so the error reaches the caller of execute.
            throw e;
        }
    }

    /**
     * 删除操作日志
     *
     * @param operateIdCache 操作日志主键
     */
    private void deleteOperateLogBatch(Set<Long> operateIdCache) {
        try {
            // 实际待删除分批的操作日志
            Set<Long> leftCache = new HashSet<>();
            // Working on a copy keeps the caller's operateIdCache intact while removeAll shrinks
            // leftCache chunk by chunk.
            leftCache.addAll(operateIdCache);
            // 分批待删除的操作日志
            Set<Long> operIdCache = new HashSet<>();
            // 每次批量获取1000的数量
            Set<Long> singleBatchSet = getClearOperateLogIdBatch(leftCache);
            int singleBatchSize = singleBatchSet.size();
            Iterator<Long> logIter = singleBatchSet.iterator();
            int count = 0;
            while (logIter != null && logIter.hasNext()) {
                Long logId = logIter.next();
                operIdCache.add(logId);
                count++;
                // 如果积累的数据等于清理的数量，或积累的数量等于单批次清理数量, 则删除
                if (SINGLECOUNT == count || singleBatchSize == count) {
                    // Each chunk commits in its own new transaction, opened inside the batch
                    // transaction of execute.
                    try (TXHandle operTx = TX.requiresNew("fi.iep.gl_intellopersumlog")) {
                        try {
                            // 操作日志
                            DeleteServiceHelper.delete(ENTITY_IEP_INTELOPERSUMLOG, new QFilter[]{new QFilter("id", "in", operIdCache)});
                            operIdCache.clear();
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]执行智能核算日志清理，已清理智能核算操作日志[gl_intellopersumlog]：[%2$s]条", "ClearDayLogTask_3", "fi-iep-formplugin"), getPastDate(0), count));
                        } catch (Exception batchError) {
                            operTx.markRollback();
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算操作日志数据出错，原因：%2$s", "ClearDayLogTask_4", "fi-iep-formplugin"), getPastDate(0), batchError));
                            // Rethrown so that the batch handler in execute marks its transaction
                            // for rollback and stops the run.
                            throw batchError;
                        }
                    }
                }
                // 清理的数量==积累的数量
                if (singleBatchSize == count) {
                    // 移除本批次已处理的数据，获取剩余待删除数据
                    leftCache.removeAll(singleBatchSet);
                    // Reached only after a successful delete: a failed one is rethrown above.
                    singleBatchSet = getClearOperateLogIdBatch(leftCache);
                    singleBatchSize = singleBatchSet.size();
                    logIter = singleBatchSet.iterator();
                    count = 0;
                }
            }
        } catch (Exception e) {
            // The error is logged again here and passed on to execute.
            logger.info(String.format("ClearDayLogTask-系统于[%s]删除智能核算操作日志数据出错，原因：%s", getPastDate(0), e));
            throw e;
        }
    }

    /**
     * 删除操作日志明细
     *
     * @param operateIdCache 操作日志主键
     * @param shemeIdCache 方案日志主键
     * @param deleteOperateDetail 按智能核算方案统计的已删除明细数量
     */
    private void deleteOperateDetailLogBatch(Set<Long> operateIdCache, Set<Long> shemeIdCache, Map<Long, Integer> deleteOperateDetail) {
        try {
            Set<Long> operDtailIdCache = new HashSet<>();
            // 每次批量获取1000的数量
            Map<Long, Long> singleBatchMap = getClearOperateDetailLogIdBatchs(operateIdCache, shemeIdCache);
            int singleBatchSize = singleBatchMap.size();
            Iterator<Map.Entry<Long, Long>> detialIter = singleBatchMap.entrySet().iterator();
            int count = 0;
            while (detialIter != null && detialIter.hasNext()) {
                Map.Entry<Long, Long> entry = detialIter.next();
                Long intellSchemaId = entry.getValue();
                Long detailId = entry.getKey();
                operDtailIdCache.add(detailId);
                count++;
                // Tallied per intelschemaid across the whole run and applied once at the end of
                // execute. A row is counted when collected and taken back out if its batch's delete
                // fails; only a failure (mapped to its scheme) counts.
                if (intellSchemaId != null) {
                    int size = deleteOperateDetail.getOrDefault(intellSchemaId, 0);
                    deleteOperateDetail.put(intellSchemaId, size + 1);
                }
                // 如果积累的数据等于清理的数量，或积累的数量等于单批次清理数量, 则删除
                if (SINGLECOUNT == count || singleBatchSize == count) {
                    // Each detail batch commits in its own new transaction, nested in the batch
                    // transaction of execute.
                    try (TXHandle detalTx = TX.requiresNew("fi.iep.iep_intellexecdetaillog")) {
                        try {
                            // 操作日志明细
                            LogORMHelper.delete(ENTITY_IEP_INTELEXECDETAILNEW, new QFilter[]{new QFilter("id", "in", operDtailIdCache)});
                            operDtailIdCache.clear();
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]执行智能核算日志清理，已清理智能核算操作日志明细数据[gl_intellexecdetaillog]：[%2$s]条", "ClearDayLogTask_5", "fi-iep-formplugin"), getPastDate(0), count));

                        } catch (Exception batchError) {
                            detalTx.markRollback();
                            String startRecordDate = getPastDate(0);
                            logger.error(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算操作日志明细数据出错，原因：%2$s", "ClearDayLogTask_6", "fi-iep-formplugin"), startRecordDate, batchError));
                            // 本批未删除：撤回本批的计数，交由上层批次回滚
                            singleBatchMap.values().stream().filter(schemaId -> schemaId != null).forEach(schemaId -> deleteOperateDetail.merge(schemaId, -1, Integer::sum));
                            throw batchError;
                        }
                    }
                }
                // 清理的数量==积累的数量
                if (singleBatchSize == count) {
                    singleBatchMap = getClearOperateDetailLogIdBatchs(operateIdCache, shemeIdCache);
                    singleBatchSize = singleBatchMap.size();
                    detialIter = singleBatchMap.entrySet().iterator();
                    count = 0;
                }
            }
        } catch (Exception e) {
            String startRecordDate = getPastDate(0);
            logger.error(String.format("ClearDayLogTask-系统于[%s]删除智能核算操作日志明细数据出错，原因：%s", startRecordDate, e));
            throw e;
        }
    }

    /**
     * 获取过去某一天
     *
     * @param past 天
     * @return 日期
     */
    private static String getPastDate(int past) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past);
        Date today = calendar.getTime();
        // Every call in this class passes 0, so the result is the current time as yyyy-MM-dd
        // HH:mm:ss for log messages; a new SimpleDateFormat per call avoids sharing that
        // non-thread-safe class.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(today);
    }

    /**
     * 获取待删除的方案日志主键
     *
     * @param cutoff 截止时间
     * @return 方案日志主键
     */
    public static Set<Long> getClearSchemeSumLogId(Date cutoff) {
        Set<Long> ret = new HashSet<>();
        // The comparison is strictly before cutoff, so a log ending exactly at cutoff is kept and
        // falls in the >= range of the final update instead.
        QFilter timeFilter = new QFilter("execenddate", "<", cutoff);
        // PAGESIZE caps the rows read; with no ordering given, the database decides which expired
        // logs come first.
        try (DataSet ds = QueryServiceHelper.queryDataSet("ClearDayLogTask.getClearSchemeSumLogId", ENTITY_IEP_SCHEMESUMLOG, "id", new QFilter[]{timeFilter}, null, PAGESIZE)) {
            for (Iterator<Row> iter = ds.iterator(); iter != null && iter.hasNext(); ) {
                Row row = iter.next();
                ret.add(row.getLong("id"));
            }
        }
        return ret;
    }

    /**
     * 获取待删除的操作日志主键
     *
     * @param sumLogIds 方案日志主键
     * @return 操作日志主键
     */
    public static Map<Long, Set<Long>> getClearOperateLogId(Set<Long> sumLogIds) {
        Map<Long, Set<Long>> ret = new HashMap<>();
        // An in filter over the round's scheme log ids with no row cap, so every operate log of
        // the round is returned.
        QFilter idFilter = new QFilter("schemasumlogid", "in", sumLogIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ClearDayLogTask.getClearOperateLogId", ENTITY_IEP_INTELOPERSUMLOG, "id,schemasumlogid", new QFilter[]{idFilter}, null)) {
            for (Iterator<Row> iter = ds.iterator(); iter != null && iter.hasNext(); ) {
                Row row = iter.next();
                Long schemasumlogid = row.getLong("schemasumlogid");
                Long id = row.getLong("id");
                // Groups operate ids under their scheme log id, creating the set the first time an
                // id appears.
                ret.computeIfAbsent(schemasumlogid, k -> new HashSet<>()).add(id);
            }
        }
        return ret;
    }

    /**
     * 每次批量获取1000的操作日志数量
     *
     * @param operateLogIds 操作日志主键
     * @return 每次获取1000个操作日志主键
     */
    public static Set<Long> getClearOperateLogIdBatch(Set<Long> operateLogIds) {
        Set<Long> ret = new HashSet<>();
        Iterator<Long> iter = operateLogIds.iterator();
        // Stops after SINGLECOUNT items or when the set runs out; the input set is left unchanged,
        // so the caller removes the returned ids before asking again.
        for (int count = 0; iter != null && iter.hasNext() && count != SINGLECOUNT; count++) {
            ret.add(iter.next());
        }
        return ret;
    }

    /**
     * 每次批量获取1000的操作日志明细数量
     *
     * @param operateIdCache 操作日志主键
     * @param shemeIdCache 方案日志主键
     * @return 操作日志明细主键
     */
    public static Set<Long> getClearOperateDetailLogIdBatch(Set<Long> operateIdCache, Set<Long> shemeIdCache) {
        Set<Long> ret = new HashSet<>();
        // Both filters must match, so a detail is picked only if its scheme log and its operate
        // log are both in the current batch.
        QFilter execschemaFilter = new QFilter("schemasumlogid", "in", shemeIdCache);
        QFilter execOperFilter = new QFilter("opersumlogid", "in", operateIdCache);
        // Returns ids only; the delete loop uses getClearOperateDetailLogIdBatchs, which also
        // carries the scheme id for the tally.
        try (DataSet detalDs = LogORMHelper.queryDataSet(ENTITY_IEP_INTELEXECDETAILNEW, "id", new QFilter[]{execschemaFilter, execOperFilter}, PAGESIZE, 0)) {
            for (Iterator<Row> iter = detalDs.iterator(); iter != null && iter.hasNext(); ) {
                ret.add(iter.next().getLong("id"));
            }
        }
        return ret;
    }

    /**
     * 每次批量获取1000的操作日志明细
     *
     * @param operateIdCache 操作日志主键
     * @param shemeIdCache 方案日志主键
     * @return 操作日志明细主键与智能核算方案主键的对应关系
     */
    public static Map<Long, Long> getClearOperateDetailLogIdBatchs(Set<Long> operateIdCache, Set<Long> shemeIdCache) {
        Map<Long, Long> retMap = new HashMap<>(16);
        QFilter execschemaFilter = new QFilter("schemasumlogid", "in", shemeIdCache);
        QFilter execOperFilter = new QFilter("opersumlogid", "in", operateIdCache);
        // Maps detail id to intelschemaid so deleted failures (srcbillid > 0) can be tallied per
        // scheme; a detail of a bill that passed maps to null.
        try (DataSet detalDs = LogORMHelper.queryDataSet(ENTITY_IEP_INTELEXECDETAILNEW, "id,intelschemaid,srcbillid", new QFilter[]{execschemaFilter, execOperFilter}, PAGESIZE, 0)) {
            for (Row detal : detalDs) {
                // A row with srcbillid 7 and intelschemaid 42 maps to 42; srcbillid 0 or null maps
                // to null and is not tallied.
                retMap.put(detal.getLong("id"), detal.getLong("srcbillid") != null && detal.getLong("srcbillid") > 0 ? detal.getLong("intelschemaid") : null);
            }
        }
        return retMap;
    }

}
