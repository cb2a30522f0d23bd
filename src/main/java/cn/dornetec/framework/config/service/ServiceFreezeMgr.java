/*
 * Keeps frozen services as documents in the service status cache, keyed by service id.
 * addServicePausedStatusToCache records the start time and the freeze length in minutes, and
 * serviceIsStoped reports whether an id is present. managerPausedServiceStatus removes entries
 * whose time has run out. Within this class, an entry leaves the cache only through that method,
 * deleteServiceFromStatusCache or clearAllStopServices.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;

public class ServiceFreezeMgr {
    public static String ServiceUrlStatusCache = CacheFactory.ServiceUrlStatusCache;

    /*
        管理解冻服务
     */
    public static void managerPausedServiceStatus() throws Exception {
        // Works on a list copied from the cache, so removing entries inside the loop does not
        // disturb the iteration.
        List<Document> docs = listAllStopServices();
        Iterator<Document> it = docs.iterator();
        while (it.hasNext()) {
            Document doc = it.next();
            int freezeTime = doc.getInteger("FreezeTime");
            String startTime = doc.getString("startTime");
            // Elapsed time becomes whole minutes by integer division, dropping partial minutes:
            // with FreezeTime 5, a service frozen 5 minutes 59 seconds ago gives 5 and is
            // unfrozen, while 4 minutes 59 seconds gives 4 and stays frozen.
            Long between = DateTimeUtil.getNowDate().getTime() - DateTimeUtil.string2Date(startTime, "").getTime();
            between = between / 60000;
            if (between > freezeTime || between == freezeTime) {
                LogUtil.info("解冻服务=" + doc.getString("url"));
                deleteServiceFromStatusCache(doc.getString("id"));//删除停止服务的缓存
            }
        }
    }

    public static void addServicePausedStatusToCache(int pausedTime, String id, String url, String method, String status, String serviceType, String remark) {
        // Any exception, including one from a null method, is logged and not thrown to the caller.
        try {
            method = method.toUpperCase();
            String cacheKey = id;
            Document doc = new Document();
            doc.put("serverIP", ServerContext.getCurrentServerIP());
            doc.put("serverId", ServerContext.getCurrentServerId());
            doc.put("id", id);
            doc.put("url", url);
            doc.put("method", method);
            doc.put("status", status);
            doc.put("remark", remark);
            doc.put("startTime", DateTimeUtil.getNow());
            doc.put("serviceType", serviceType);
            doc.put("FreezeTime", pausedTime);//冻结分钟数
            // A second freeze for the same id uses the same key and so targets the same entry,
            // with a fresh start time.
            CacheFactory.put(ServiceUrlStatusCache, cacheKey, doc);
            LogUtil.info("冻结服务:" + url);
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
    }

    /**
     * 从冻结状态缓存中删除指定服务
     *
     * @param id
     * @throws Exception
     */
    public static void deleteServiceFromStatusCache(String id) throws Exception {
        CacheFactory.remove(ServiceUrlStatusCache, id);
    }

    public static int getAllStopServicesNum() throws Exception {
        HashMap<String, Object> mapObj = CacheFactory.getAllCacheObjects(ServiceUrlStatusCache);
        return mapObj.size();
    }

    /*
 清理所有数据
*/
    public static void clearAllStopServices() throws Exception {
        CacheFactory.remove(ServiceUrlStatusCache);
    }

    /*
        列出所有冻结的服务
     */
    public static List<Document> listAllStopServices() throws Exception {
        HashMap<String, Object> mapObj = CacheFactory.getAllCacheObjects(ServiceUrlStatusCache);
        List<Document> docs = new ArrayList<>();
        for (String key : mapObj.keySet()) {
            Document doc = (Document) mapObj.get(key);
            docs.add(doc);
        }
        return docs;
    }

    public static boolean serviceIsStoped(String id) throws Exception {
        String cacheKey = id;
        // Presence of the key alone decides the answer; FreezeTime is not checked here, so a
        // service stays reported as stopped until its entry is removed.
        HashMap<String, Object> mapObj = CacheFactory.getAllCacheObjects(ServiceUrlStatusCache);
        if (mapObj.containsKey(cacheKey)) {
            return true;
        } else {
            return false;
        }
    }

}
