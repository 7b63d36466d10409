/*
 * Opens intelligent-execution schema records and their logs in the UI, and checks whether a
 * schema's schedule record still exists. The public open methods take the clicked row as a
 * DynamicObject and pull ids from it. They then pass filters and custom params to private
 * builders, which fill a show parameter and hand it to view.showForm. Every form opens in a new
 * main tab aimed at "_submaintab_". Lists open in the "bos_list" shell with the bill form id set,
 * and single records open read-only.
 */
package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenBillUtils {

	private OpenBillUtils() {

	}

	/**
	 * @param view
	 * @param dyn
	 */
	public static void openSchema(IFormView view, DynamicObject dyn) {

		// Shows the schema that the row's intelschemaid reference points at, using that schema's
		// primary key.
		openFormByPKId(view, dyn.getDynamicObject("intelschemaid").getLong("id"), "gl_intellexecschema");
	}

	/**
	 * @param view
	 * @param dyn
	 */
	public static void openExecOperLog(IFormView view, DynamicObject dyn) {
		// The row is a schema summary log, and its own id selects the operation summary logs whose
		// schemasumlogid points back at it.
		QFilter filter = new QFilter("schemasumlogid", "=", dyn.getLong("id"));
		openBillList(view, "gl_intellopersumlog", filter, null);
	}

	/**
	 * @param view
	 * @param dyn
	 */
	public static void openExecOperDetailLog(IFormView view, DynamicObject dyn) {
		// No filter is set here, so the detail list is narrowed only by how the opened list form
		// uses these two custom params.
		Map<String, Object> params = new HashMap<>(2);
		params.put("intelschemaid", dyn.getLong("intelschemaid.id"));
		params.put("intelschemasumlogid", dyn.getLong("id"));
		openBillList(view, "iep_intellexecdetaillog", null, params);
	}

	/**
	 * @param view
	 * @param dyn
	 */
	public static void openExecOperDetailLogByOper(IFormView view, DynamicObject dyn) {
		// The row is an operation summary log: its schemasumlogid supplies the summary-log param,
		// while its own id filters details through opersumlogid.
		Map<String, Object> params = new HashMap<>(2);
		params.put("intelschemaid", dyn.getLong("intelschemaid.id"));
		params.put("intelschemasumlogid", dyn.getLong("schemasumlogid"));
		QFilter filter = new QFilter("opersumlogid", "=", dyn.getLong("id"));
		openBillList(view, "iep_intellexecdetaillog", filter, params);
	}

	/**
	 * @param view
	 * @param dyn
	 */
	public static void openExecDetailLog(IFormView view, DynamicObject dyn) {
		// Selects the schema's detail logs but keeps only rows whose srcbillid is non-zero.
		List<QFilter> qfilters = new ArrayList<>(2);
		qfilters.add(new QFilter("intelschemaid", "=", dyn.getLong("intelschemaid.id")));
		qfilters.add(new QFilter("srcbillid", "!=", 0));
		Map<String, Object> params = new HashMap<>(1);
		params.put("intelschemaid", dyn.getLong("intelschemaid.id"));
		openBillErrorList(view, "iep_intellexecdetaillog", qfilters, params);
	}

	/**
	 *
	 * @param view
	 * @param formKey
	 * @param qfilters
	 * @param params
	 */
	private static void openBillErrorList(IFormView view, String formKey, List<QFilter> qfilters,
			Map<String, Object> params) {
		ListShowParameter parameter = new ListShowParameter();

		parameter.setBillFormId(formKey);
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		ListFilterParameter filterParameter = new ListFilterParameter();
		// With a null list, the filter parameter keeps whatever filters it starts with.
		if (Objects.nonNull(qfilters)) {
			// Replaces the filter list outright, unlike openBillList, which appends a single
			// filter.
			filterParameter.setQFilters(qfilters);
		}
		parameter.setListFilterParameter(filterParameter);
		if (Objects.nonNull(params)) {
			parameter.setCustomParams(params);
		}
		view.showForm(parameter);
	}

	/**
	 * @param view
	 * @param formKey
	 * @param filter
	 * @param params
	 */
	private static void openBillList(IFormView view, String formKey, QFilter filter, Map<String, Object> params) {
		ListShowParameter parameter = new ListShowParameter();

		parameter.setBillFormId(formKey);
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		ListFilterParameter filterParameter = new ListFilterParameter();
		if (Objects.nonNull(filter)) {
			// Appends to the filter parameter's own list instead of replacing it.
			filterParameter.getQFilters().add(filter);
		}
		parameter.setListFilterParameter(filterParameter);
		if (Objects.nonNull(params)) {
			parameter.setCustomParams(params);
		}
		view.showForm(parameter);
	}

	/** @Title：openFormByPKId
	 * @param view
	 * @param pkId
	 * @param bussiness */
	private static void openFormByPKId(IFormView view, Object pkId, String bussiness) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(bussiness);
		parameter.setPkId(pkId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		// VIEW status opens the record read-only.
		parameter.setStatus(OperationStatus.VIEW);
		view.showForm(parameter);
	}

	/** @Title：isExistSchedule
	 * @Description：gl_intellexecschema
	 * @param pkId
	 * @param scheduleId
	 * @return */
	public static boolean isExistSchedule(Object pkId, String scheduleId) {
		// The schema's own sheduleplanid takes precedence, and scheduleId is used only when no
		// schema loads for pkId. For example, a missing pkId with scheduleId "123" checks schedule
		// 123, and the method returns true only if sch_schedule has a row with that id.
		MainEntityType type = EntityMetadataCache.getDataEntityType("gl_intellexecschema");
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(new Object[] { pkId }, type);
		Object sheduleplanid = scheduleId;
		if (Objects.nonNull(dobjs) && dobjs.length > 0) {
			sheduleplanid = dobjs[0].get("sheduleplanid");
		}
		QFilter qf = new QFilter("id", "=", sheduleplanid);
		DynamicObject jobDb = QueryServiceHelper.queryOne("sch_schedule", "job", new QFilter[] { qf });
		return Objects.nonNull(jobDb);
	}
}
