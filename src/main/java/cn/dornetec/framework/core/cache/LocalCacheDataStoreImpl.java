/*
 * Keeps every cache category in one static ConcurrentHashMap keyed by config name, so all
 * instances share a single in-process store. Item-level operations are handed straight to the
 * given CacheTimeConfig.
 */
package cn.dornetec.framework.core.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalCacheDataStoreImpl implements ICacheDataStore {

    /**
     * Static, so clear() empties the store for every instance of this class.
     */
    private static ConcurrentMap<String, CacheTimeConfig> systemMainCache = new ConcurrentHashMap<String, CacheTimeConfig>();

    public Set<String> getAllKeys() {
        // Returns the map's live key view, not a copy; later puts and removals show through it.
        return systemMainCache.keySet();
    }

    public CacheTimeConfig get(String configName) {
        return systemMainCache.get(configName);
    }

    public CacheTimeConfig put(String configName,CacheTimeConfig timeConfigObj) {
        return systemMainCache.put(configName, timeConfigObj);
    }

    @Override
    public void clear() {
        systemMainCache.clear();
    }

    @Override
    public void updateItem(CacheTimeConfig timeConfigObj, CacheObject cacheObj) {
        timeConfigObj.put(cacheObj);
    }

    @Override
    public void removeItem(CacheTimeConfig timeConfigObj, String key) {
        timeConfigObj.remove(key);
    }

    @Override
    public void removeAll(CacheTimeConfig timeConfigObj) {
        timeConfigObj.clear();
    }
}
