/*
 * Turns each page of a list into readable text: after the base provider loads the rows, each row's
 * bussiness and oper codes are replaced by their names. Names are kept in two per-instance maps
 * that last across pages. A form name falls back to the period-close map, then to FormDesignDao.
 */
package kd.fi.iep.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.iep.dao.FormDesignDao;

/**
 * 业务单据与操作   数据提供器
 */
public class BussinessAndOperProvider extends ListDataProvider {

	/**
	 * 业务单据 + 操作  - 的中文名拼缓存
	 */
	private Map<String,String> billOperMap = new HashMap<>();
	private Map<String,String> formMap = new HashMap<>();

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection col = super.getData(start, limit);
		if (col != null && col.size() > 0) {
			// Fetched once per page and shared by every row's form-name lookup.
			Map<String, String> periodCloseMap = FormDesignDao.getPeriodCloseForm(null);
			int size = col.size();
			for (int i = 0; i < size; i++) {
				DynamicObject dynamicObject = col.get(i);
				String bill = dynamicObject.getString("bussiness");
				String oper = dynamicObject.getString("oper");
				// Rows missing either value are left unchanged.
				if (bill != null && oper != null) {
					dynamicObject.set("bussiness",getFormNameZHCN(periodCloseMap,bill));			// 业务单据
					// The local bill still holds the code, so this lookup uses the code even
					// though the field now shows the name.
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
		// Period-close forms take precedence over the general form-name lookup.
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
		String key   = createKey(bill, oper);
		String value = billOperMap.get(key);
		if (value != null) {
			return value;
		}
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
