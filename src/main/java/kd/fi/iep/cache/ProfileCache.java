/*
 * Keeps two counters per schema, for tasks in progress and tasks finished, in JSON under
 * "IntellIndexCacheProfile". setDistributeProfileCache adds one to the in-progress count when a
 * task starts and moves one from in-progress to finished when it ends. setPreSchemaFinish folds
 * whatever is still in progress into the finished count, and getCount adds the counters up across
 * schemas. get flattens counts that are stored nested under the schema id, once per schema in this
 * JVM, and records that in hasFixed.
 */
package kd.fi.iep.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

/**
 * 方案缓存
 *
 */
public class ProfileCache extends AbstractCache {

    public final static String FINISH = "finishCount";
    public final static String PROCESSING = "processingCount";
    /**
     * The schemas whose map has been rewritten in this JVM. Their stored maps are returned as read.
     */
    private static final Set<Long> hasFixed = ConcurrentHashMap.newKeySet();

    /**
     * 获取完成数量 和执行中数量
     *
     * @param schemaIds
     * @return
     */
    protected static Map<String, Long> getCount(Long[] schemaIds) {
        Map<String, Long> map = new HashMap<>(2);

        // A null or empty array gives zero for both counters.
        if (schemaIds == null || schemaIds.length == 0) {
            map.put(PROCESSING, 0L);
            map.put(FINISH, 0L);
            return map;
        }
        long processingCount = 0;
        long finishCount = 0;
        for (Long id : schemaIds) {
            Map<String, Integer> each = get(id);
            // get returns zeros for schemas with nothing stored, so those schemas add 0 to each
            // sum.
            processingCount += each.get(PROCESSING);
            finishCount += each.get(FINISH);
        }

        map.put(PROCESSING, processingCount);
        map.put(FINISH, finishCount);
        return map;
    }

    /**
     * 设置分布式方案缓存
     *
     * @param schemaId
     * @param isFinish
     */
    public static void setDistributeProfileCache(Long schemaId, boolean isFinish) {
        Integer finishCount = 0;
        Integer processingCount = 0;

        // 获取之前的方案缓存
        Map<String, Integer> profileMap = get(schemaId);

        // This is reached only when the stored JSON decodes to an empty map, because get already
        // returns zeros when nothing is stored.
        if (profileMap.isEmpty()) {
            profileMap.put(FINISH, finishCount);
            profileMap.put(PROCESSING, processingCount);
        }

        // 设置方案缓存数量
        if (isFinish) {
            // For example, processing 2 and finish 1 become processing 1 and finish 2.
            profileMap.put(PROCESSING, profileMap.get(PROCESSING) - 1);
            profileMap.put(FINISH, profileMap.get(FINISH) + 1);
        } else {
            profileMap.put(PROCESSING, profileMap.get(PROCESSING) + 1);
        }

        set(schemaId, profileMap);
    }

    /**
     * 获取方案缓存
     *
     * @param schemaId
     * @return
     */
    private static Map<String, Integer> get(Long schemaId) {
        Map<String, Integer> map = new HashMap<>();

        String profileJson = get(getKey(schemaId));
        if (StringUtils.isNotEmpty(profileJson)) {
            // The map is kept raw so that it can be read as the nested layout and also returned as
            // it stands when it is already flat.
            Map oldMapObj = SerializationUtils.fromJsonString(profileJson, Map.class);
            Map<String, Map<String, Integer>> oldMap = oldMapObj;
            // Older layout: the counts are nested under the schema id, a string key in JSON.
            Map<String, Integer> values = oldMap.get(String.valueOf(schemaId));

            // A schema that was already rewritten, or one with no entry under its id, gets the
            // stored map back as it is.
            if (hasFixed.contains(schemaId) || values == null) {
                return oldMapObj;
            }


            // The nested counts are copied to the top level and written back flat, and only then
            // is the schema marked in hasFixed.
            map.putAll(values);

            set(schemaId, map);

            hasFixed.add(schemaId);
        } else {
            // Nothing stored gives zero counters, and these are not written until a caller calls
            // set.
            map.put(PROCESSING, 0);
            map.put(FINISH, 0);
        }
        return map;
    }

    /**
     * 设置前一天方案完毕
     *
     * @param schemaId
     */
    public static void setPreSchemaFinish(Long schemaId) {

        // 获取之前的方案缓存
        Map<String, Integer> profileMap = get(schemaId);

        if (!profileMap.isEmpty()) {
            Integer finishCount = profileMap.get(FINISH);
            Integer processingCount = profileMap.get(PROCESSING);

            if (processingCount == null) {
                processingCount = 0;
            }

            if (finishCount == null) {
                finishCount = 0;
            }

            // For example, processing 2 and finish 5 become finish 7 and processing 0.
            if (processingCount != 0) {
                finishCount = finishCount + processingCount;
                processingCount = 0;
            }

            profileMap.put(FINISH, finishCount);
            profileMap.put(PROCESSING, processingCount);
        }

        set(schemaId, profileMap);
    }

    public static void set(Long schemaId, Object value) {
        put(getKey(schemaId), SerializationUtils.toJsonString(value));
    }

    public static void remove(Long schemaId) {
        remove(getKey(schemaId));
    }

    private static String getKey(Long schemaId) {
        return schemaId + "IntellIndexCacheProfile";
    }
}
