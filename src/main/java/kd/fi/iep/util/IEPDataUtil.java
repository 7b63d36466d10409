package kd.fi.iep.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证归档数据工具（gl_filingdata）
 */
public class IEPDataUtil {

	private static final String FILINGDATA = "gl_filingdata";
	private static final String FILING = "1";

	/**
	 * The user's scans of today (records created today with the user as scanperson); with
	 * onlyFiled only those already filed.
	 */
	public static int countTodayScanData(boolean onlyFiled, long userId) {
		QFilter filter = new QFilter("scanperson", "=", userId);
		if (onlyFiled) {
			filter.and("filingstatus", "=", FILING);
		}
		return countToday(filter, "createtime");
	}

	/**
	 * The records the user filed today, whoever scanned them.
	 */
	public static int countTodayFiledData(long userId) {
		QFilter filter = new QFilter("filingperson", "=", userId);
		filter.and("filingstatus", "=", FILING);
		return countToday(filter, "filingdate");
	}

	private static int countToday(QFilter filter, String dateField) {
		Date now = new Date();
		filter.and(dateField, ">=", DateUtils.getDataFormat(now, true));
		filter.and(dateField, "<", DateUtils.getDataFormat(now, false));
		return QueryServiceHelper.query(FILINGDATA, "id", filter.toArray()).size();
	}

	/**
	 * The bill numbers of the set's bills, looked up in each row's billtype entity. Reads a copy,
	 * so the set stays unread for the caller. Columns billid and billno.
	 */
	public static DataSet buildBillNumberDs(DataSet ds) {
		Map<String, Set<Long>> billIds = new HashMap<>();
		try (DataSet copy = ds.copy()) {
			for (Row row : copy) {
				String billType = row.getString("billtype");
				Long billId = row.getLong("billid");
				if (billType != null && billId != null) {
					billIds.computeIfAbsent(billType, k -> new HashSet<>()).add(billId);
				}
			}
		}
		// Starts from no rows under the two columns, so a set without bills still joins on billid.
		DataSet result = ds.copy().select("billid", "billtype billno").top(0);
		for (Map.Entry<String, Set<Long>> entry : billIds.entrySet()) {
			result = result.union(QueryServiceHelper.queryDataSet(IEPDataUtil.class.getName(), entry.getKey(), "id billid, billno",
					new QFilter[] { new QFilter("id", "in", entry.getValue()) }, null));
		}
		return result;
	}
}
