// Stand-in's page cache of one open view.
package kd.bos.stub.host;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IPageCache;

/**
 * Keeps the values in memory for one view only.
 */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new TreeMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    /**
     * Returns the live map itself, not a copy, and the runner prints it.
     */
    public Map<String, String> values() {
        return values;
    }
}
