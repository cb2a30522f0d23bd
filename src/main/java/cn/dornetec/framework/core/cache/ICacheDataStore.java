/*
 * Contract for the cache's backing store: each category is looked up by config name and maps to a
 * CacheTimeConfig, and item updates and removals act on the category object that is passed in.
 */
package cn.dornetec.framework.core.cache;

import java.util.Set;

/**
 * 缓存数据存储接口,可以参考 @link(LocalCacheDataStoreImpl)类
 * 每个分类下的缓存分别存放到 @linkCacheTimeConfig对象中
 */
public interface ICacheDataStore {

    public Set<String> getAllKeys();

    public CacheTimeConfig get(String configName);

    CacheTimeConfig put(String configName,CacheTimeConfig timeConfigObj);

    void updateItem(CacheTimeConfig timeConfigObj,CacheObject cacheObj);

    void removeItem(CacheTimeConfig timeConfigObj,String key);

    void removeAll(CacheTimeConfig timeConfigObj);

    public void clear();
}
