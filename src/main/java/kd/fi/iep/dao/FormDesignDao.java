package kd.fi.iep.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.iep.util.IntelAccountingConstant;

/**
 * 表单设计信息：单据及其操作的名称，取自实体元数据。
 */
public class FormDesignDao {

	/**
	 * Operation type of the period-close operation that marks a period-close form.
	 */
	private static final String PERIOD_CLOSE_TYPE = "closeperiod";

	/**
	 * 单据名称；null when the form has no metadata (e.g. a log of a bill since removed).
	 */
	public static String getFormName(String form) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(form);
		return type == null ? null : type.getDisplayName().toString();
	}

	/**
	 * A period-close form of the application (all applications when appId is null) is named after
	 * its close operation; any other form by its entity name.
	 */
	public static String getFormNameWithPeriodClose(String form, String appId) {
		String name = getPeriodCloseForm(appId, form).get(form);
		return name == null ? getFormName(form) : name;
	}

	/**
	 * The period-close forms of the application, or of all applications when appId is null: the
	 * entities bound to it whose operations include one of type closeperiod, mapped to that
	 * operation's name. Empty when there are none.
	 */
	public static Map<String, String> getPeriodCloseForm(String appId) {
		return getPeriodCloseForm(appId, null);
	}

	/**
	 * Limited to the one form when form is not null, so a name lookup reads no other form.
	 */
	private static Map<String, String> getPeriodCloseForm(String appId, String form) {
		String sql = "SELECT DISTINCT e.fnumber number FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID WHERE 1 = 1";
		List<Object> params = new ArrayList<>(2);
		if (appId != null) {
			sql += " AND b.FBIZAPPID = ?";
			params.add(appId);
		}
		if (form != null) {
			sql += " AND e.fnumber = ?";
			params.add(form);
		}
		List<String> numbers = DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString("number"));
			}
			return list;
		});
		Map<String, String> forms = new HashMap<>();
		for (String number : numbers) {
			for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(number)) {
				if (PERIOD_CLOSE_TYPE.equals(op.get("type")) && op.get("name") != null) {
					forms.put(number, op.get("name").toString());
					break;
				}
			}
		}
		return forms;
	}

	/**
	 * Voucher operations (generatevoucher, and buildvoucher that DAP bills run without declaring
	 * it) are named 生成凭证; any other operation by its name in the form's metadata, or null when
	 * the form has no such operation.
	 */
	public static String getOperationNameWithVoucher(String form, String oper) {
		if ("generatevoucher".equals(oper) || "buildvoucher".equals(oper)) {
			return IntelAccountingConstant.getGENVOUCHER();
		}
		return getFormOperMap(form).get(oper);
	}

	/**
	 * Operation key to name for every named operation of the form. The map is the caller's to
	 * change.
	 */
	public static Map<String, String> getFormOperMap(String form) {
		Map<String, String> operMap = new HashMap<>();
		for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(form)) {
			Object name = op.get("name");
			if (op.get("key") != null && name != null) {
				operMap.put(op.get("key").toString(), name.toString());
			}
		}
		return operMap;
	}
}
