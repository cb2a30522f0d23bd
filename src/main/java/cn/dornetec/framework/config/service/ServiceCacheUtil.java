/*
 * Caches API (action URL) configuration lists under request-URL keys and refreshes cached API
 * configs and cached user contexts from the database. Exact lookups use keys of the form
 * url.method, and pattern lookups prefix the key with Match.; both share one cache name.
 * reloadServiceCache does not replace entries. It copies newer database fields into the cached
 * objects in place, so holders of those objects see the new values.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.cache.CacheObject;
import cn.dornetec.framework.core.cache.CacheTimeConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonContext;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

public class ServiceCacheUtil {
    private static String cacheConfigName = CacheFactory.ActionMapConfigCache;

    public static void removeServiceCacheApiConfig(P_ActionUrlConfigEntry dbActionUrlConfigEntry) throws Exception {
        // Removes the whole API-config cache by name, so every exact and Match. entry must be
        // rebuilt by the set methods.
        CacheManager.remove(cacheConfigName);
    }

    /**
     * 当数据库中的编辑时间晚于缓存中的编辑时间时，用数据库内容更新缓存的API配置和用户帐号
     *
     * @throws Exception
     */
    public static void reloadServiceCache() throws Exception {

        IActionUrlConfigDao actionUrlConfigDao = (IActionUrlConfigDao) BeanFactory.getBean("ActionUrlConfigDao");
        CacheTimeConfig timeConfigObj = CacheFactory.getCacheObject(CacheFactory.ActionMapConfigCache);
        if (timeConfigObj != null) {
            // Each cache entry holds a list of API configs, and each config is checked against the
            // database by its id.
            for (String key : timeConfigObj.getCacheObjectsMap().keySet()) {
                CacheObject cacheObj = timeConfigObj.getCacheObjectsMap().get(key);
                if (cacheObj != null) {
                    List<P_ActionUrlConfigEntry> cacheActionConfigObjs = (List<P_ActionUrlConfigEntry>) (cacheObj.getValue());
                    for (P_ActionUrlConfigEntry cacheActionConfig : cacheActionConfigObjs) {
                        P_ActionUrlConfigEntry dbCacheActionConfig = actionUrlConfigDao.getRestById(cacheActionConfig.getId());
                        // An update happens only when the database row exists and its edit time is
                        // later than the cached one; copyProperties then overwrites the cached
                        // object's properties with the database values, keeping the same instance
                        // inside the cached list.
                        if (dbCacheActionConfig != null && DateTimeUtil.startTimeGreaterEndTime(dbCacheActionConfig.getEditTime(), cacheActionConfig.getEditTime())) {
                            LogUtil.info("更新API缓存数据:API名称" + cacheActionConfig.getConfigName() + ",API地址" + cacheActionConfig.getMapUrl() + ",API唯一ID:" + cacheActionConfig.getId());
                            BeanUtils.copyProperties(dbCacheActionConfig, cacheActionConfig);//全部同步
                        }
                    }
                }
            }
        }

        HashMap<String, Object> userCaches = CacheFactory.getAllCacheObjects(CacheFactory.PersonContextCache);
        IOrgPersonsDao personDao = (IOrgPersonsDao) OrgDaoBeanFactory.getBean("OrgPersonsDao");

        for (String userId : userCaches.keySet()) {
            P_OrgPersonContext userCacheObj = (P_OrgPersonContext) userCaches.get(userId);
            P_OrgPersonsEntry personsEntry = personDao.getByUserId(userId);
            // Users missing from the database or with a blank edit time are skipped, as there is
            // no time to compare against.
            if (personsEntry == null || StringUtils.isBlank(personsEntry.getEditTime())) continue;
            if (personsEntry != null && userCacheObj != null && DateTimeUtil.startTimeGreaterEndTime(personsEntry.getEditTime(), userCacheObj.getEditTime())) {
                LogUtil.info("更新用户帐号缓存数据:用户Id" + userCacheObj.getUserId());
                BeanUtils.copyProperties(personsEntry, userCacheObj);//全部同步
            }
        }
    }

    public static List<P_ActionUrlConfigEntry> getServiceConfigCache(String requestUrl, String methodType) throws Exception {
        // For example, requestUrl /api/user and methodType GET give the key /api/user.GET.
        String cacheKey = new StringBuilder(requestUrl).append(".").append(methodType).toString();
        return (List<P_ActionUrlConfigEntry>) CacheManager.get(cacheConfigName, cacheKey);
    }

    public static void setServiceConfigCache(String requestUrl, String methodType, List<P_ActionUrlConfigEntry> serviceConfigList) throws Exception {
        // Stays 0 when apiconfig.cache.overduetime is blank, and 0 is passed to put unchanged.
        int seconds = 0;
        // The setting is "min-max", "min-" or a single number: "300-900" picks a time between 300
        // and 900, "300-" becomes 300 to 900 because the max defaults to min plus 600, and "600"
        // gives 600. A leading dash leaves the min empty, and parseInt throws.
        String apiConfigCacheOverTime = ConfigUtil.getConfig("apiconfig.cache.overduetime");
        if (StringUtils.isNotBlank(apiConfigCacheOverTime)) {
            int spos = apiConfigCacheOverTime.indexOf("-");
            String mins = "";
            String maxs = "0";
            if (spos != -1) {
                mins = apiConfigCacheOverTime.substring(0, spos);
                maxs = apiConfigCacheOverTime.substring(spos + 1, apiConfigCacheOverTime.length());
                if (StringUtils.isBlank(maxs)) {
                    maxs = String.valueOf(Integer.parseInt(mins) + 600);//未指定最大值时取最小值+10分钟
                }
            } else {
                mins = apiConfigCacheOverTime;
                maxs = mins;
            }

            //随机时长
            seconds = CommonUtil.getRandom(Integer.parseInt(mins), Integer.parseInt(maxs));
        }

        String cacheKey = new StringBuilder(requestUrl).append(".").append(methodType).toString();
        CacheManager.put(cacheConfigName, cacheKey, serviceConfigList, seconds);
    }

    public static List<P_ActionUrlConfigEntry> getMatchUrlServiceConfigCache(String matchUrl, String methodType) throws Exception {
        String cacheKey = new StringBuilder("Match.").append(matchUrl).append(".").append(methodType).toString();
        return (List<P_ActionUrlConfigEntry>) CacheManager.get(cacheConfigName, cacheKey);
    }

    public static void setMatchUrlServiceConfigCache(String matchUrl, String methodType, List<P_ActionUrlConfigEntry> serviceConfigList) throws Exception {
        String cacheKey = new StringBuilder("Match.").append(matchUrl).append(".").append(methodType).toString();
        // Unlike setServiceConfigCache, no time is passed here, so match entries get whatever
        // lifetime CacheManager.put gives by default.
        CacheManager.put(cacheConfigName, cacheKey, serviceConfigList);
    }

}
