// Stand-in for the host platform's CacheConfigInfo: size and timeout settings of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize = Integer.MAX_VALUE;
    private int timeout;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /** Seconds an entry lives; 0 or less: no expiry. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
