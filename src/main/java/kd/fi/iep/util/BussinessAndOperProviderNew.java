/*
 * Does the same row translation as the list-based provider, but is built on the log-bill ES data
 * provider, so it needs the form view when it is constructed. Each page the base class returns has
 * its bussiness and oper codes rewritten to names. The names are cached in two final maps for the
 * life of the instance. Form names check the period-close map first, then the form design lookup.
 */
package kd.fi.iep.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.fi.iep.dao.FormDesignDao;

/**
 * 业务单据与操作   数据提供器
 */
public class BussinessAndOperProviderNew extends ESDataProvider {

	/**
	 * 业务单据 + 操作  - 的中文名拼缓存
	 */
	private final Map<String,String> billOperMap = new HashMap<>();
	private final Map<String,String> formMap = new HashMap<>();

	public BussinessAndOperProviderNew(IFormView formView){
		super(formView);
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection col = super.getData(start, limit);
		if (col != null && col.size() > 0) {
			// Loaded once per page call rather than once per row.
			Map<String, String> periodCloseMap = FormDesignDao.getPeriodCloseForm(null);
			int size = col.size();
			for (int i = 0; i < size; i++) {
				DynamicObject dynamicObject = col.get(i);
				String bill = dynamicObject.getString("bussiness");
				String oper = dynamicObject.getString("oper");
				if (bill != null && oper != null) {
					dynamicObject.set("bussiness",getFormNameZHCN(periodCloseMap,bill));			// 业务单据
					// Passes the local bill code, not the field that was just overwritten with the
					// name.
					dynamicObject.set("oper",getOperNameZHCN(bill,oper)); // 操作名称
				}
			}
		}
		return col;
	}

	/**
	 * 获取中文的单据名称
	 */
	private String getFormNameZHCN(Map<String, String> periodCloseMap, String bill) {
		String value = formMap.get(bill);
		if (value != null) {
			return value;
		}
		// A form found in the period-close map is never looked up in the form design data.
		String name = periodCloseMap.get(bill);
		if (name == null) {
			name = FormDesignDao.getFormName(bill);
		}
		formMap.put(bill, name);
		return name;
	}

	/**
	 * 获取 中文的操作名称
	 */
	private String getOperNameZHCN (String bill, String oper) {
		// For bill gl_voucher and oper submit, the cache key is gl_voucher_submit.
		String key   = createKey(bill, oper);
		String value = billOperMap.get(key);
		if (value != null) {
			return value;
		}
		// The looked-up name is cached. A null result is stored too, but a null get counts as a
		// miss, so it is looked up again next time.
		String name = FormDesignDao.getOperationNameWithVoucher(bill, oper);
		billOperMap.put(key,name);
		return name;
	}

	/**
	 * 创建一个key缓存使用
	 */
	private String createKey (String bill, String oper) {
		return bill + "_" + oper;
	}

}
