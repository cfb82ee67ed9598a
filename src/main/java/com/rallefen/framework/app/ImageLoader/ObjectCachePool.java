/*
 * A generic key-value cache that hands every operation to one protected map; it adds no locking,
 * so callers that share it across threads must synchronize.
 */
package com.rallefen.framework.app.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象缓存池，操作都交给cacheObject；子类可以换成有淘汰策略的Map。本身不同步
 */
public class ObjectCachePool<K, V> {

	/**
	 * Protected so that a subclass can replace it with a map that evicts entries.
	 */
	protected Map<K, V> cacheObject = new HashMap<K, V>();

	public void put(K key, V value) {
		cacheObject.put(key, value);
	}

	public V get(K key) {
		return cacheObject.get(key);
	}

	public void remove(K key) {
		cacheObject.remove(key);
	}

	public void clear() {
		cacheObject.clear();
	}

	public boolean containsKey(K key) {
		return cacheObject.containsKey(key);
	}

	public List<V> listValue() {
		// Returns a new list, so later changes to the pool don't change it.
		return new ArrayList<V>(cacheObject.values());
	}
}
