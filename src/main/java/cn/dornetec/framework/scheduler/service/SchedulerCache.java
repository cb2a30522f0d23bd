/*
 * Counts runs per scheduled entry in the CacheFactory region SchedulerJobRunNum, under the key
 * beanId + "." + methodName; addRunNum increments the count and getRunNum reads it.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

/**
 * 定时作业记录值
 */
public class SchedulerCache {

    private static String configName = CacheFactory.SchedulerJobRunNum;

    /**
     * Synchronized so that two increments in this JVM cannot read the same old count; a stored 3
     * becomes 4, and a missing key starts at 1.
     */
    public static synchronized void addRunNum(P_SchedulerTaskConfigEntry schObj) throws Exception {
        String key = schObj.getBeanId() + "." + schObj.getMethodName();
        int runNum = 1;
        if (CacheFactory.get(configName,key) != null) {
            runNum = Integer.parseInt(CacheFactory.get(configName,key).toString()) + 1;
        }
        CacheFactory.put(configName,key, runNum);
    }

    /**
     * Returns 0 when the key has never been counted.
     */
    public static int getRunNum(P_SchedulerTaskConfigEntry schObj) throws Exception {
        String key = schObj.getBeanId() + "." + schObj.getMethodName();
        int runNum = 0;
        if (CacheFactory.get(configName,key) != null) {
            runNum = Integer.parseInt(CacheFactory.get(configName,key).toString());
        }
        return runNum;
    }
}
