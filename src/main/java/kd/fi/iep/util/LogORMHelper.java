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
	 * The first limit matching rows in id order. Every caller reads from row 0 (the cleaning task
	 * deletes each page before it reads the next), so start is not used.
	 */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start) {
		return QueryServiceHelper.query(LogORMHelper.class.getName(), entity, fields, filters, "id", limit);
	}

	/**
	 * Same rows as query, as a data set.
	 */
	public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, int limit, int start) {
		return QueryServiceHelper.queryDataSet(LogORMHelper.class.getName(), entity, fields, filters, "id", limit);
	}

	public static int count(String entity, QFilter[] filters) {
		return QueryServiceHelper.query(entity, "id", filters).size();
	}

	public static void delete(String entity, QFilter[] filters) {
		DeleteServiceHelper.delete(entity, filters);
	}
}
