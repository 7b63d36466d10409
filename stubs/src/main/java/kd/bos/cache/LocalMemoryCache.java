// Stand-in for the host platform's LocalMemoryCache: an in-process key/value cache with entry timeout and size cap.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final int maxItemSize;
    private final long timeoutMillis;
    private final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.maxItemSize = config.getMaxItemSize();
        this.timeoutMillis = config.getTimeout() * 1000L;
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
        Iterator<Map.Entry<String, Object[]>> oldest = entries.entrySet().iterator();
        while (entries.size() > maxItemSize) {
            oldest.next();
            oldest.remove();
        }
    }
}
