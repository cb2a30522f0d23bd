/*
 * Reads and writes application configuration entries in a named cache keyed by appId, loading from
 * the application config DAO on a miss. getApplicationConfig fills the cache lazily and
 * setApplicationConfig overwrites an entry. The two clear methods drop one key or the whole cache,
 * so the next read goes back to the DAO.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;

import org.apache.commons.lang3.StringUtils;

public class ApplicationConfigCacheUtil {
    private static String cacheConfigName = CacheFactory.ApplicationConfigCache;

    public static P_ApplicationConfigEntry getApplicationConfig(String appId) throws Exception {
        P_ApplicationConfigEntry config = (P_ApplicationConfigEntry) CacheFactory.get(cacheConfigName, appId);
        // The existence check means a key that is present but holds null is not reloaded, so an
        // appId the DAO could not find is not queried again while that key stays cached.
        if (config == null && !CacheFactory.isExistCache(cacheConfigName, appId)) {
            IApplicationConfigDao appDao = (IApplicationConfigDao) BeanFactory.getBean(IApplicationConfigDao.class);
            config = appDao.getAppByAppId(appId);
            CacheFactory.put(cacheConfigName, appId, config);
        }
        return config;
    }

    public static void setApplicationConfig(String appId, P_ApplicationConfigEntry config) throws Exception {
        CacheFactory.put(cacheConfigName, appId, config);
    }

    /**
     * 仅仅清理某个appId的缓存
     *
     * @param appId
     * @throws Exception
     */
    public static void clearApplicationConfig(String appId) throws Exception {
        if (StringUtils.isBlank(appId)) return;
        CacheFactory.remove(cacheConfigName, appId);
    }

    /*
        清理所有数据
     */
    public static void clear() throws Exception {
        CacheFactory.remove(cacheConfigName);
    }

}
