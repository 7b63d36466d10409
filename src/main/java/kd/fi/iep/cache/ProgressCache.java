/*
 * Tracks the running business-operation tasks of each schema in a JSON map keyed by business plus
 * operation, under "IntellIndexCacheProgress", which is the key ProcessingCache reads. While a
 * task runs, setDistributeOperCache adds or replaces its entry. When the task finishes, the entry
 * is removed and a summary with display names, bill quantity and end time is added to
 * SchemaCache's list of finished tasks.
 */
package kd.fi.iep.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;

/**
 * 执行缓存
 *
 */
public class ProgressCache extends AbstractCache {

    /**
     * This is the entry count at which a new record no longer replaces an existing one for the
     * same key.
     */
    private final static int MAX_COUNT = 5;

    /**
     * 设置均衡的账表执行过程
     *
     * @param schemaId
     * @param batchSize
     * @param operMap
     * @param isFinish
     */
    public static void setDistributeOperCache(Long schemaId, int batchSize, HashMap<String, Object> operMap, boolean isFinish) {
        String bussiness = (String) operMap.get("business");
        String oper = (String) operMap.get("oper");

        //取业务单据和操作，标识唯一性
        String key = bussiness + oper;

        int finishCount = batchSize;

        HashMap<String, Object> operCacheMap = new HashMap<>();

        Map<String, Object> operAllMap = get(schemaId);

        // When the map is empty, the entry is stored whatever isFinish is, and nothing is sent to
        // SchemaCache.
        if (operAllMap.isEmpty()) {// 第一次添加处理
            operAllMap.put(key, operMap);
        } else {
            operCacheMap = (HashMap<String, Object>) operAllMap.get(key);

            if (isFinish && operCacheMap != null) {//任务完成的情况下
                // The cached entry must hold an Integer "finishCount" for this sum to work.
                finishCount = (Integer) operCacheMap.get("finishCount") + batchSize;
                operCacheMap.put("finishCount", finishCount);
            } else {//任务未完成的情况
                //未超过最大数时使用新记录，超过时仅在没有旧记录时使用新记录
                if (operAllMap.size() < MAX_COUNT) {
                    operCacheMap = operMap;
                } else {
                    if (operCacheMap == null || operCacheMap.size() == 0) {
                        operCacheMap = operMap;
                    }
                }
            }

            if (isFinish) {
                // The key is removed and a finish summary is recorded even when no cached entry
                // existed for it.
                operAllMap.remove(key);

                // 设置执行过的账表记录
                setDistributeOperFinishCache(schemaId, operMap, key);
            } else {
                operAllMap.put(key, operCacheMap);
            }
        }

        set(schemaId, operAllMap);
    }

    /**
     * 设置均衡的账表执行完成后过程
     *
     * @param schemaId
     * @param operMap
     */
    private static void setDistributeOperFinishCache(Long schemaId, HashMap<String, Object> operMap, String key) {
        Map<String, String> nameMap = getBussnessAndOperName(operMap);

        HashMap<String, Object> operCacheMap = new HashMap<>();
        operCacheMap.put("business", nameMap.get("bussiness"));
        operCacheMap.put("oper", nameMap.get("oper"));
        operCacheMap.put("billqty", operMap.get("billqty"));
        // The end time is the moment this summary is built.
        operCacheMap.put("enddate", new Date());

        SchemaCache.setDistributeOperFinishCache(schemaId, operCacheMap);
    }

    /**
     * 获取业务单元的名称和操作名称
     *
     * @param operMap
     * @return
     */
    private static Map<String, String> getBussnessAndOperName(HashMap<String, Object> operMap) {
        Map<String, String> map = new HashMap<>();

        String bussiness = (String) operMap.get("business");
        // Display names come from FormDesignDao and are stored under "bussiness", then copied to
        // the "business" field of the summary.
        map.put("bussiness", FormDesignDao.getFormNameWithPeriodClose(bussiness,null));

        String oper = (String) operMap.get("oper");
        String operName = FormDesignDao.getOperationNameWithVoucher(bussiness, oper);
        map.put("oper", operName);
        return map;
    }

    /**
     * 获取执行中明细缓存
     *
     * @param schemaId
     * @return
     */
    protected static Map<String, Object> get(Long schemaId) {
        String progressJSON = get(getKey(schemaId));
        if (StringUtils.isNotEmpty(progressJSON)) {
            // When nothing is stored, a new empty map is returned, so the first write takes the
            // empty-map branch.
            return (Map<String, Object>) SerializationUtils.fromJsonString(progressJSON, Map.class);
        }
        return new HashMap<>();
    }

    public static void set(Long schemaId, Object value) {
        put(getKey(schemaId), SerializationUtils.toJsonString(value));
    }

    public static void remove(Long schemaId) {
        remove(getKey(schemaId));
    }

    private static String getKey(Long schemaId) {
        return schemaId + "IntellIndexCacheProgress";
    }
}
