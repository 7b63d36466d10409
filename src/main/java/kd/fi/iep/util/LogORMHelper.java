package kd.fi.iep.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 日志查询与删除（iep_intellexecdetaillog 等日志实体）
 */
public class LogORMHelper {

	/**
	 * Pages are taken in id order: rows start to start + limit - 1 of the matching rows.
	 */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start) {
		return QueryServiceHelper.query(LogORMHelper.class.getName(), entity, fields, pageFilters(entity, filters, start), "id", limit);
	}

	/**
	 * Same page as query, as a data set.
	 */
	public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, int limit, int start) {
		return QueryServiceHelper.queryDataSet(LogORMHelper.class.getName(), entity, fields,
				pageFilters(entity, filters, start), "id", limit);
	}

	public static int count(String entity, QFilter[] filters) {
		return QueryServiceHelper.query(entity, "id", filters).size();
	}

	public static void delete(String entity, QFilter[] filters) {
		DeleteServiceHelper.delete(entity, filters);
	}

	/**
	 * Adds "id >= the id of row start" to skip the first start rows; with fewer rows than that,
	 * a filter no row passes (ids are never 0).
	 */
	private static QFilter[] pageFilters(String entity, QFilter[] filters, int start) {
		if (start <= 0) {
			return filters;
		}
		DynamicObjectCollection ids = QueryServiceHelper.query(LogORMHelper.class.getName(), entity, "id", filters, "id", start + 1);
		QFilter page = ids.size() > start ? new QFilter("id", ">=", ids.get(start).getLong("id")) : new QFilter("id", "=", 0L);
		QFilter[] result = new QFilter[filters.length + 1];
		System.arraycopy(filters, 0, result, 0, filters.length);
		result[filters.length] = page;
		return result;
	}
}
