/*
 * Keeps two caches keyed by SQL config id: the list of P_RdbSqlConfigEntry objects loaded for that
 * id, and running execution statistics. Timings reach addSqlConfigPerformanceTime either as a
 * start time or as an elapsed time, and it keeps a count, total and average per id that the
 * getters read back as display strings. Removing one list entry happens locally and is also
 * broadcast as a cluster command.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

public class RdbSqlConfigCache {
    private static String RdbSqlConfigPerformanceCache = CacheFactory.RdbSqlConfigPerformanceCache;
    private static String RdbSqlConfigListCache = CacheFactory.RdbSqlConfigListCache;

    public static void addRdbSqlConfigToCache(String configId, List<P_RdbSqlConfigEntry> sqlConfigs) throws Exception {
        CacheFactory.put(RdbSqlConfigListCache, configId, sqlConfigs);
    }

    public static List<P_RdbSqlConfigEntry> getRdbSqlConfigFromCache(String configId) throws Exception {
        // The cached list is serialized to JSON and parsed back into entries before it is
        // returned; a missing key gives null.
        List<P_RdbSqlConfigEntry> sqlConfigList = (List<P_RdbSqlConfigEntry>) CacheFactory.get(RdbSqlConfigListCache, configId);
        if(sqlConfigList!=null) {
            String josnStr = JsonUtil.beans2Json(sqlConfigList);
            return JsonUtil.jsonArray2Beans(josnStr, P_RdbSqlConfigEntry[].class);
        }
        return null;
    }

    public static void removeRdbSqlConfigFromCache(String configId) throws Exception {
        //单机模式下删除缓存
        CacheManager.remove(CacheFactory.RdbSqlConfigListCache, configId);

        //集群模式下广播删除缓存指令
        Document paramsDoc = new Document();
        // The broadcast carries the same cache name and key that were just removed locally.
        paramsDoc.put("configName", CacheFactory.RdbSqlConfigListCache);
        paramsDoc.put("key", configId);
        ClusterCommandUtil.sendClusterCommand("clearCache", paramsDoc);
    }

    /**
     * Clears the whole list cache through CacheFactory on this node only; no cluster command is
     * sent here.
     */
    public static void removeRdbSqlConfigFromCache() throws Exception {
        CacheFactory.remove(RdbSqlConfigListCache);
    }


    /**
     * 累加添加SQL语句执行的时间
     *
     * @param configId
     * @param runStartTime 单位：毫秒
     * @throws Exception
     */
    public static void addSqlConfigPerformanceTime(String configId, long runStartTime) throws Exception {
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds are narrowed to float before being accumulated.
        long totalTime = endTime - runStartTime;
        addSqlConfigPerformanceTime(configId, (float) totalTime);
    }

    /**
     * 累加添加SQL语句执行的时间
     *
     * @param configId
     * @param performanceTime 单位：毫秒
     * @throws Exception
     */
    public static synchronized void addSqlConfigPerformanceTime(String configId, float performanceTime) throws Exception {
        // The method is synchronized, so reading and rewriting the three values is one step per
        // call in this JVM. Example: a first run of 200 ms stores count 1, total 200, avg 200; a
        // second run of 400 ms gives count 2, total 600, avg 300.
        ConcurrentHashMap<String, Float> sqlCache = (ConcurrentHashMap<String, Float>) CacheFactory.get(RdbSqlConfigPerformanceCache, configId);
        if (sqlCache == null) {
            //没有，就创建
            sqlCache = new ConcurrentHashMap<>();
            sqlCache.put("totalRunNumber", 1.0F);
            sqlCache.put("totalPerformanceTime", performanceTime);
            sqlCache.put("avgPerformanceTime", performanceTime);
            CacheFactory.put(RdbSqlConfigPerformanceCache, configId, sqlCache);
        } else {
            float totalRunNumber = sqlCache.get("totalRunNumber");
            totalRunNumber = totalRunNumber + 1.0F;
            float totalPerformanceTime = sqlCache.get("totalPerformanceTime");
            totalPerformanceTime = totalPerformanceTime + performanceTime;
            float avgPerformanceTime = totalPerformanceTime / totalRunNumber;
            sqlCache.put("totalRunNumber", totalRunNumber);
            sqlCache.put("totalPerformanceTime", totalPerformanceTime);
            sqlCache.put("avgPerformanceTime", avgPerformanceTime);
        }
    }

    public static String getSqlConfigTotalRunNumber(String configId) throws Exception {
        ConcurrentHashMap<String, Float> sqlCache = (ConcurrentHashMap<String, Float>) CacheFactory.get(RdbSqlConfigPerformanceCache, configId);
        float totalRunNumber = 0;
        if (sqlCache != null) {
            totalRunNumber = sqlCache.get("totalRunNumber");
        }
        // The float count is truncated to int for display, and an id with no statistics gives "0".
        return String.valueOf((int) totalRunNumber);
    }

    public static String getSqlConfigAvgPerformanceTime(String configId) throws Exception {
        ConcurrentHashMap<String, Float> sqlCache = (ConcurrentHashMap<String, Float>) CacheFactory.get(RdbSqlConfigPerformanceCache, configId);
        float avgPerformanceTime = 0;
        if (sqlCache != null) {
            // Milliseconds become minutes: an average of 300 ms gives 300/1000/60 = 0.005,
            // formatted as "0.0050"; an id with no statistics gives "0.0000".
            avgPerformanceTime = sqlCache.get("avgPerformanceTime") / 1000 / 60;  //单位：分钟
        }
        DecimalFormat fnum = new DecimalFormat("##0.0000");
        return fnum.format(avgPerformanceTime);
    }
}
