/*
 * Gives a read-only list view of a schema's running tasks, reading the same
 * "IntellIndexCacheProgress" key that ProgressCache writes. Each schema's JSON map of task entries
 * is turned into a list, but only when LastDateCache reports the cache as today's. The array
 * overloads join the lists of all schemas in array order, and one of them stops once it has enough
 * entries.
 */
package kd.fi.iep.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

/**
 * 执行中缓存
 */
public class ProcessingCache extends AbstractCache{



    /**
     * 获取执行中的列表缓存
     *
     * @param schemaIds
     * @return
     */
    protected static LinkedList<HashMap<String, Object>> getProcessOperation(Long[] schemaIds) {
        LinkedList<HashMap<String, Object>> operAllList = new LinkedList<>();

        // A null or empty array gives an empty list.
        if (schemaIds != null && schemaIds.length != 0) {
            for (Long id : schemaIds) {
                operAllList.addAll(getProcessOperation(id));
            }
        } else {
            return operAllList;
        }
        return operAllList;
    }

    /**
     * 获取执行中的列表缓存（今天有缓存使用）
     *
     * @param schemaIds
     * @param limit
     * @return
     */
    protected static LinkedList<HashMap<String, Object>> getProcessOperation(Long[] schemaIds, int limit) {
        LinkedList<HashMap<String, Object>> operAllList = new LinkedList<>();

        if (schemaIds != null && schemaIds.length != 0) {
            for (Long id : schemaIds) {
                operAllList.addAll(getProcessOperation(id));
                // The limit is checked after each schema is added, and the first limit entries are
                // returned without reading later schemas. For example, with limit 5, schemas
                // giving 3 and then 4 entries return the first 5 of 7. A limit of 0 returns an
                // empty list after the first schema.
                if (operAllList.size() > (limit - 1)) {
                    LinkedList<HashMap<String, Object>> limitList = new LinkedList<>();
                    for (int i = 0; i < limit; i++) {
                        limitList.add(operAllList.get(i));
                    }
                    return limitList;
                }
            }
        } else {
            return operAllList;
        }
        return operAllList;
    }

    /**
     * 获取执行中的单个方案所有的任务缓存
     *
     * @param schemaId
     * @return
     */
    protected static LinkedList<HashMap<String, Object>> getProcessOperation(final long schemaId) {
        LinkedList<HashMap<String, Object>> operAllList = new LinkedList<>();

        HashMap<String, Object> operAllMap = new HashMap<>();
        String processingJSON = get(getKey(schemaId));
        if (StringUtils.isNotEmpty(processingJSON)) {
            boolean isTodayCache = LastDateCache.checkIsTodayCache(schemaId);
            // A cache that is not from today is ignored and gives an empty list.
            if (!isTodayCache) {
                return operAllList;
            } else {
                operAllMap = (HashMap<String, Object>) SerializationUtils.fromJsonString(processingJSON, Map.class);
                if (operAllMap != null) {
                    Iterator<Map.Entry<String, Object>> it = operAllMap.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        // Each value is one task entry that came back from the JSON as a map.
                        LinkedHashMap<String, Object> singleMap = (LinkedHashMap<String, Object>) entry.getValue();
                        operAllList.add(singleMap);
                    }
                }
            }
        }

        return operAllList;
    }


    private static String getKey(Long schemaId) {
        return schemaId + "IntellIndexCacheProgress";
    }

}
