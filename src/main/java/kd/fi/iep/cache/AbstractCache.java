/*
 * Static wrapper around one application cache region named "IntellIndexCache", shared by all
 * subclasses. Each subclass builds its own per-schema key suffix on top of these string put, get
 * and remove calls.
 */
package kd.fi.iep.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class AbstractCache {

	
	private static IAppCache cache = AppCache.get("IntellIndexCache");

	/**
	 * 写缓存
	 */
	public static void put(String key, String content) {
		cache.put(key, content);
	}

	/**
	 * 读缓存
	 */
	public static String get(String key) {
		return cache.get(key, String.class);
	}

	/**
	 * 清理缓存
	 */
	public static void remove(String key) {
		cache.remove(key);
	}
}
