/*
 * Reads each schema's cached list of finished records from JSON and joins the lists in the order
 * of the ids given. A schema's list counts only while LastDateCache reports its stored date as
 * today. A null or empty id array gives an empty list.
 */
package kd.fi.iep.cache;

import java.util.HashMap;
import java.util.LinkedList;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

public class FinishCache extends AbstractCache {
	
	public static LinkedList<HashMap<String, Object>> getFinishSchema(Long[] schemaIds) {
		LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
		if (schemaIds == null || schemaIds.length == 0) {
			return list;
		}
		for (Long id : schemaIds) {
			list.addAll(FinishCache.getFinishSchema(id));
		}
		return list;
	}

	protected static LinkedList<HashMap<String, Object>> getFinishSchema(Long schemaId) {
		LinkedList<HashMap<String, Object>> operFinishList = new LinkedList<HashMap<String, Object>>();
		String finishJSON = AbstractCache.get(getKey(schemaId));
		if (StringUtils.isNotEmpty(finishJSON)) {
			// The day check runs only when cached JSON exists. Data from another day is ignored
			// here but not removed from the cache.
			boolean isTodayCache = LastDateCache.checkIsTodayCache(schemaId);
			if (!isTodayCache) {
				return operFinishList;
			}
			operFinishList = (LinkedList<HashMap<String, Object>>) SerializationUtils.fromJsonString(finishJSON,
						LinkedList.class);			
		}
		return operFinishList;
	}

	/**
	 * For example, schema 42 maps to the key "42IntellIndexCacheSchema".
	 */
	private static String getKey(Long schemaId) {
		return schemaId + "IntellIndexCacheSchema";
	}

}
