/*
 * Keeps a stop flag per schema in the "iep" application cache. stop writes "stop", get returns the
 * stored string, and remove clears it.
 */
package kd.fi.iep.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 方案终止分布式缓存
 */
public class SchemaStopCache {

    private static IAppCache getCache() {
        return AppCache.get("iep");
    }

    public static String get(long schemaId){
        return getCache().get(getCacheKey(schemaId),String.class);
    }
    public static void  stop(long schemaId){
        getCache().put(getCacheKey(schemaId),"stop");
    }

    public static void remove(long schemaId){
        getCache().remove(getCacheKey(schemaId));
    }
    private static String getCacheKey(long schemaId) {
        // The schema id sits between a fixed prefix and suffix, so each schema has its own flag.
        return "iep-intllaccountschema-" + schemaId + "stop-flag";
    }
}
