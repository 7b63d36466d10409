/*
 * Keeps, for each schema, a JSON list of the most recent finished-task summaries under
 * "IntellIndexCacheSchema". ProgressCache adds to it through setDistributeOperFinishCache.
 */
package kd.fi.iep.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

/**
 * 方案缓存
 */
public class SchemaCache extends AbstractCache {



    /**
     * 设置分布式账表执行完成后缓存
     *
     * @param schemaId
     * @param operCacheMap
     */
    public static void setDistributeOperFinishCache(Long schemaId, HashMap<String, Object> operCacheMap) {

        List<Map<String, Object>> operAllList = get(schemaId);

        // 已满5个时移除最早的一条再加入
        if (operAllList.size() >= 5) {
            operAllList.remove(0);
            operAllList.add(operCacheMap);
        } else if (operAllList.size() < 5) {
            operAllList.add(operCacheMap);
        }

        set(schemaId, operAllList);
    }

    /**
     * 获取方案缓存
     *
     * @param schemaId
     * @return
     */
    protected static List<Map<String, Object>> get(Long schemaId) {
        String taskJSON = get(getKey(schemaId));

        if (StringUtils.isNotEmpty(taskJSON)) {
            return (List<Map<String, Object>>) SerializationUtils.fromJsonString(taskJSON, List.class);
        }

        // When nothing is stored, a new empty list is returned.
        return new ArrayList<>();
    }

    public static void set(Long schemaId, Object value) {
        put(getKey(schemaId), SerializationUtils.toJsonString(value));
    }

    public static void remove(Long schemaId) {
        remove(getKey(schemaId));
    }

    private static String getKey(Long schemaId) {
        return schemaId + "IntellIndexCacheSchema";
    }
}
