/*
 * Syncs configuration pushed from a config center into the local runtime config cache and, when
 * enabled, into the local platform and application config tables. It also keeps a timed list of
 * failing config-center hosts. updateLocalConfigCache stores the received documents as a snapshot
 * in the default cache and updates changed values in memory; updateInitCacheData later takes that
 * snapshot, persists it through updateLocalConfigData and removes it. The three update methods are
 * synchronized on the class, so a cache refresh and a persist pass do not interleave.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class DiscoveryLocalCacheMgr {
    public static String InitConfigCacheId = "discovery.config.center-init-data";//启动时加载配置中心的配置信息
    public static String ConfigUpdateLocalDataId = "discovery.config.update-local-data";//是否将配置中心的配置持久化到本地数据
    public static String ConfigDiscoveryServerHostCacheKey = CacheFactory.DiscoveryErrorHostCache;

    /**
     * Returns how many config ids changed; unchanged ids are skipped, so they are neither
     * rewritten nor logged.
     */
    public static synchronized int updateLocalConfigCache(List<Document> configDocs) throws Exception {
        CacheFactory.put(CacheFactory.DefaultCache, InitConfigCacheId, configDocs);//缓存下当前的数据快照，用于初始化、备份、同步
        boolean debug =  ConfigUtil.getLocalConfig("discovery.config.debug").equals("true");
        int i = 0;
        List<String> desConfigIds = new ArrayList<>();

        for (Document doc : configDocs) {
            String configId = doc.getString("configId");
            String configValue = doc.getString("configValue");
            // Password ids are gathered only when the value is written below, so each new
            // encrypted value goes through the decryption pass once.
            boolean passwordValue = doc.getBoolean("passwordValue", false);

            //值未变化的配置不更新
            String configCacheValue = ConfigUtil.getConfigCache(configId);
            // The cache holds decrypted passwords, so an encrypted incoming value is decrypted
            // before comparing: if the cache holds "abc" and the document's value decrypts to
            // "abc", the entry is skipped. A blank password value is compared as it is.
            String compareValue = passwordValue && StringUtils.isNotBlank(configValue) ? DesUtil.decrypt(configValue) : configValue;
            if (configCacheValue != null && configCacheValue.equals(compareValue)) {
                continue;
            }

            // The raw value is written first, still encrypted for password entries; the loop after
            // this one replaces it with the plain text.
            ConfigUtil.updateConfigCache(configId, configValue);
            if (passwordValue) {
                desConfigIds.add(configId);
            }
            if (debug) {
                LogUtil.info("提示:配置" + configId + "的本地配置值更新为配置中心的值:" + configValue);
            }
            i++;
        }

        //统一解密处理
        for (String configId : desConfigIds) {
            String configValue = ConfigUtil.getConfigCache(configId);
            // Blank values are left as they are, since there is nothing to decrypt.
            if (StringUtils.isNotBlank(configValue)) {
                ConfigUtil.updateConfigCache(configId, DesUtil.decrypt(configValue));
            }
        }

        return i;
    }

    /**
     * 重新加载缓存数据
     *
     * @throws Exception
     */
    public static synchronized void updateInitCacheData() throws Exception {
        List<Document> configDocs = (List<Document>) CacheFactory.get(CacheFactory.DefaultCache, InitConfigCacheId);
        if (configDocs != null) {
            updateLocalConfigData(configDocs);
            // The snapshot is removed after the call whether or not anything was saved, so later
            // calls do nothing until updateLocalConfigCache stores a new snapshot.
            CacheFactory.remove(CacheFactory.DefaultCache, InitConfigCacheId);
        }
    }

    public static synchronized int updateLocalConfigData(List<Document> configDocs) throws Exception {
        int i = 0;
        // Returns 0 before the bean container has finished starting or when
        // discovery.config.update-local-data is not "true", since the DAOs below come from that
        // container.
        if (BeanContainer.getInitCompletion() == false) return i;//本地IOC未加载
        String updateBaseDataFlag = ConfigUtil.getLocalConfig(ConfigUpdateLocalDataId);
        if (updateBaseDataFlag.equals("true") == false) {
            return i;
        }

        boolean debug = ConfigUtil.getLocalConfig("discovery.config.debug").equals("true");
        IPlatformConfigDao platformConfigDao = (IPlatformConfigDao) BeanFactory.getBean(IPlatformConfigDao.class);
        IAppPropertiesDao appConfigDao = (IAppPropertiesDao) BeanFactory.getBean(IAppPropertiesDao.class);

        for (Document doc : configDocs) {
            String configId = doc.getString("configId");
            String configValue = doc.getString("configValue");
            String environment=doc.getString("environment");
            String remark = doc.getString("remark");
            boolean passwordValue = doc.getBoolean("passwordValue", false);
            String configAppId = doc.getString("configAppId");
            // A configAppId of ALL, in any case, marks a platform-wide setting stored through the
            // platform config DAO; any other value goes to the application properties DAO, each
            // looked up by configId and environment.
            if (configAppId.equalsIgnoreCase("ALL")) {
                P_PlatformConfigEntry localPlatformConfigEntry = platformConfigDao.getBeanByConfigId(configId,environment);
                // Only rows that already exist locally with a different value are updated; ids
                // with no local row are not created.
                if (localPlatformConfigEntry == null || localPlatformConfigEntry.getConfigValue().equals(configValue)) {
                    continue;
                }
                localPlatformConfigEntry.setConfigValue(configValue);
                localPlatformConfigEntry.setRemark(remark);
                localPlatformConfigEntry.setPasswordValue(passwordValue);
                // The context user id is set to the fixed value 同步 before every save.
                AppContext.setUserId("同步");
                platformConfigDao.save(localPlatformConfigEntry);
                i++;
                if (debug) {
                    LogUtil.info("提示:从配置中心同步配置并持久化平台配置=" + localPlatformConfigEntry.toJson());
                }
            } else {
                P_AppPropertiesEntry localAppConfigEntry = appConfigDao.getBeanByConfigId(configId,environment);
                if (localAppConfigEntry == null || localAppConfigEntry.getConfigValue().equals(configValue)) {
                    continue;
                }
                localAppConfigEntry.setConfigValue(configValue);
                localAppConfigEntry.setRemark(remark);
                localAppConfigEntry.setPasswordValue(passwordValue);
                AppContext.setUserId("同步");
                appConfigDao.save(localAppConfigEntry);
                i++;
                if (debug) {
                    PrintUtil.o("提示:从配置中心同步配置并持久化本地应用配置==" + localAppConfigEntry.toJson());
                }
            }
        }
        return i;
    }

    /**
     * 加入黑名单缓存
     *
     * @param configHost
     * @param errorInfo
     */
    public static void addDiscoveryErrorHostToCache(int serverCount, String configHost, String errorInfo) throws Exception {
        // With a single server nothing is cached, so the only host is not marked as failed and
        // stays selectable.
        if (serverCount > 1) {//多server服务器
            // The time limit comes from discovery.config.host.pausetime with a default of 300; a
            // non-numeric value makes parseInt throw.
            int timeNum = Integer.parseInt(ConfigUtil.getConfig("discovery.config.host.pausetime", "300"));
            CacheFactory.put(ConfigDiscoveryServerHostCacheKey, configHost, errorInfo, timeNum);//缓存配置
        }
    }

    /**
     * 判断是否不在黑名单中，不在时返回true
     *
     * @param configHost
     * @return
     */
    public static boolean getDiscoveryErrorHostFromCache(String configHost) throws Exception {
        // Returns true when the host has no entry in the error-host cache, and false while an
        // entry added by addDiscoveryErrorHostToCache is present.
        Object host = CacheFactory.get(ConfigDiscoveryServerHostCacheKey, configHost);
        if (host == null) {
            return true;
        }
        return false;
    }

}
