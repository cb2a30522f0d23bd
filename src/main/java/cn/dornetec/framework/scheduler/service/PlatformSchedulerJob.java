/*
 * Gathers platform maintenance tasks on one singleton scheduler bean. Each method takes no
 * arguments, hands its work to a single static utility call and lets any exception propagate. The
 * class holds no state, so the methods need no particular order and can each be a scheduled target
 * on their own.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.analysis.dao.impl.collectlog.DeleteHistoryLogFile;
import cn.dornetec.framework.analysis.dao.impl.collectlog.ReadLog2MongoDB;
import cn.dornetec.framework.async.service.QueueDispatcher;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.config.service.ServiceCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.org.service.OrgPersonMaintainUtil;

@BeanConfig(appId = "core", beanId = "PlatformSchedulerJob", beanName = "平台定时作业", beanType = "Scheduler",
        autowired = false, singleton = true, hotMode = true)
public class PlatformSchedulerJob {
    /**
     * 读取API请求日志到MongoDB
     *
     * @throws Exception
     */
    public void readApiLogToMongodb() throws Exception {
        ReadLog2MongoDB.readLog();
    }


    /**
     * 删除历史日志文件
     */
    public void deleteHistoryLogFile() throws Exception {
        DeleteHistoryLogFile.deleteHistoryLogFile();
    }

    /**
     * 执行异步消息原语调用队列
     *
     * @throws Exception
     */
    public void executeAsyncRequestQueue() throws Exception {
        QueueDispatcher.executeAsyncRequestQueue();
    }

    /**
     * 删除系统中的超时缓存
     *
     * @throws Exception
     */
    public void romoveSystemOverdueCache() throws Exception {
        // Removes expired entries through CacheManager; whatever counts as expired is decided
        // there.
        CacheManager.removeOverdueCache();
    }


    /**
     * 删除系统中的超时缓存
     *
     * @throws Exception
     */
    public void managerPausedApiAndOverdueCache() throws Exception {
        // Makes the same single call as romoveSystemOverdueCache, so scheduling either method has
        // the same effect.
        CacheManager.removeOverdueCache();
    }

    /**
     * 更新集群服务器状态
     *
     * @throws Exception
     */
    public void updateClusterServerCache() throws Exception {
        // Refreshes the cluster server status through ClusterServerServiceUtil; how the status is
        // gathered and stored is decided there.
        ClusterServerServiceUtil.updateToClusterServerStatus();
    }

    /**
     * 校验密码是否过安全，修改密码过期标志
     *
     * @throws Exception
     */
    public void maintainUserPasswordValidate() throws Exception {
        // The check and the flag update both happen inside OrgPersonMaintainUtil; this method only
        // triggers them.
        OrgPersonMaintainUtil.maintainUserPasswordValidate();
    }

    /**
     * 重新加载REST服务缓存
     *
     * @throws Exception
     */
    public void reloadServiceCache() throws Exception {
        // Reloads the REST service cache through ServiceCacheUtil.
        ServiceCacheUtil.reloadServiceCache();
    }
}
