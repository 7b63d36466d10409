package kd.fi.iep.dao;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 方案执行日志：方案执行汇总日志 gl_intelschemasumlog 与操作执行汇总日志 gl_intellopersumlog
 */
public class IntellAccountSchemaExecLogDao {

	/**
	 * execstatus of both logs, also written by IntellExceTask: "1" running, "2" finished, "3"
	 * failed. A detail log row is "2" for a bill the operation passed and "3" for one it refused.
	 */
	public static final String STATUS_RUNNING = "1";
	public static final String STATUS_FINISHED = "2";
	public static final String STATUS_FAILED = "3";

	/**
	 * The details of a stopped run, to format with its bill, success and failure counts.
	 */
	public static String getStoppedDetails() {
		return ResManager.loadKDString("已中止：处理单据%1$s张，成功%2$s张，失败%3$s张。", "IntellAccountSchemaExecLogDao_0", "fi-iep-formplugin", new Object[0]);
	}

	/**
	 * Closes a summary log that a stopped run left running: the totals gathered from its running
	 * operation logs (billqty, successbillqty, failbillqty) become its quantity and details, and
	 * it and those operation logs end now as finished.
	 */
	public static void uptateSchemaSumLog(Map<String, Object> processMap) {
		Object sumLogId = processMap.get("schemasumlogid");
		long billqty = toLong(processMap.get("billqty"));
		long successbillqty = toLong(processMap.get("successbillqty"));
		long failbillqty = toLong(processMap.get("failbillqty"));
		Date now = new Date();
		DynamicObject[] sumLogs = BusinessDataServiceHelper.load("gl_intelschemasumlog", "id,execstatus,execenddate,quantity,executedetails",
				new QFilter[] { new QFilter("id", "=", sumLogId) });
		for (DynamicObject sumLog : sumLogs) {
			sumLog.set("execstatus", STATUS_FINISHED);
			sumLog.set("execenddate", now);
			sumLog.set("quantity", billqty);
			sumLog.set("executedetails", String.format(getStoppedDetails(), billqty, successbillqty, failbillqty));
		}
		SaveServiceHelper.save(sumLogs);
		closeOperLogs(new QFilter("schemasumlogid", "=", sumLogId), STATUS_FINISHED, now);
	}

	/**
	 * Marks every running summary log of the schema and their running operation logs as failed.
	 * Every caller passes 0 as the second argument, which is not used.
	 */
	public static void updateAllProcessingSchemaFail(long schemaId, long unused) {
		Date now = new Date();
		DynamicObject[] sumLogs = BusinessDataServiceHelper.load("gl_intelschemasumlog", "id,execstatus,execenddate",
				new QFilter[] { new QFilter("intelschemaid", "=", schemaId), new QFilter("execstatus", "=", STATUS_RUNNING) });
		if (sumLogs.length == 0) {
			return;
		}
		Long[] sumLogIds = new Long[sumLogs.length];
		for (int i = 0; i < sumLogs.length; i++) {
			sumLogs[i].set("execstatus", STATUS_FAILED);
			sumLogs[i].set("execenddate", now);
			sumLogIds[i] = sumLogs[i].getLong("id");
		}
		SaveServiceHelper.save(sumLogs);
		closeOperLogs(new QFilter("schemasumlogid", "in", sumLogIds), STATUS_FAILED, now);
	}

	private static void closeOperLogs(QFilter sumLogFilter, String status, Date now) {
		DynamicObject[] operLogs = BusinessDataServiceHelper.load("gl_intellopersumlog", "id,execstatus,execenddate",
				new QFilter[] { sumLogFilter, new QFilter("execstatus", "=", STATUS_RUNNING) });
		for (DynamicObject operLog : operLogs) {
			operLog.set("execstatus", status);
			operLog.set("execenddate", now);
		}
		SaveServiceHelper.save(operLogs);
	}

	/**
	 * The sums come back as numbers of any width, or null when no operation log was running.
	 */
	private static long toLong(Object value) {
		return value == null ? 0L : ((Number) value).longValue();
	}
}
