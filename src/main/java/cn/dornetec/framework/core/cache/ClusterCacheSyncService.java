/*
 * Pushes a cache-change notice from this server to its cluster peers. notifyAllServerSyncCache
 * reads the servers that share the current cluster flag from the status DAO. It skips rows edited
 * before a cutoff and skips the current server, then calls updateByClusterApi for each remaining
 * peer. updateByClusterApi POSTs the cache category and item key to that peer's update-cache
 * endpoint through a callback. The mode read once from ClusterCacheSyncType gates sending: "stop"
 * ends the call at once, and only a blank value or "api" lets peers be called.
 */
package cn.dornetec.framework.core.cache;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 缓存集群同步实现
 */
public class ClusterCacheSyncService{

    /**
     * Read once when the class is initialized, so later changes to ClusterCacheSyncType are not
     * seen by this field; "stop" turns notification off, and a blank value or "api" selects the
     * HTTP route.
     */
    private static String cacheSyncCacheType = ConfigUtil.getConfig("ClusterCacheSyncType");

    /**
     * 通知所有服务器更新缓存信息
     * @param configName
     * @param key
     */
    public static void notifyAllServerSyncCache(String configName,String key){
        if(cacheSyncCacheType.equals("stop"))return;
        try {
            // Cutoff for live peers: the current time shifted by -3 through
            // DateTimeUtil.addDateTime with field code 12; a peer whose status row was last edited
            // before this is treated as not running.
            Date endDateTime = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),12,-3);
            String currentServerId =  ServerContext.getCurrentServerId();

            // The DAO comes from the bean factory; when none is registered the method returns
            // quietly and no peer is told.
            IClusterServerStatusDao clusterServerDao = (IClusterServerStatusDao) BeanFactory.getBean(IClusterServerStatusDao.class);
            if(clusterServerDao==null)return;
            List<P_ClusterServerStatusEntry> serverList = clusterServerDao.listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag());
            for(P_ClusterServerStatusEntry clusterServerObj:serverList){
                String editTime = clusterServerObj.getEditTime();
                Date editDateTime = DateTimeUtil.string2Date(editTime,"");
                if(editDateTime.getTime()<endDateTime.getTime())continue;//编辑时间早于截止时间的服务器视为无效，跳过
                String clusterServerId =  clusterServerObj.getServerId();
                // Skips the sending server itself (ids compared without case) and sends only in
                // API mode; for example, with mode "api" and three live rows that include this
                // server, two POSTs go out.
                if(currentServerId.equalsIgnoreCase(clusterServerId)==false
                        && (StringUtils.isBlank(cacheSyncCacheType)||cacheSyncCacheType.equalsIgnoreCase("api"))
                ) {
                    updateByClusterApi(clusterServerObj,configName,key);
                }
            }
        }catch (Exception e){
            // Any exception, such as an edit time that cannot be parsed, is logged here and ends
            // the loop, so rows after the failing one are not notified.
            ExceptionUtil.log(e);
        }
    }

    /**
     * 通过集群访问来执行
     * @param clusterServerObj
     * @param configName
     * @param key
     * @throws Exception
     */
    private static void updateByClusterApi(P_ClusterServerStatusEntry clusterServerObj,String configName,String key) throws Exception{
        // One request per peer: configName and the key are sent as post parameters "configName"
        // and "itemKey" to the peer's service base URL plus the fixed update-cache path.
        HashMap<String, String> postParamsMap = new HashMap<>();
        postParamsMap.put("configName", configName);
        postParamsMap.put("itemKey", key);
        String baseServiceUrl = clusterServerObj.getServiceBaseUrl();
        String cacheApiUrl = baseServiceUrl + "/rest/core/async/cluster/updatecache";
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        clientRequestEntry.setUrl(cacheApiUrl);
        clientRequestEntry.setMethod("POST");
        clientRequestEntry.setPostParamsMap(postParamsMap);
        // A read timeout of 1500 limits how long a call waits on a peer that does not answer.
        clientRequestEntry.setReadTimeOut(1500);
        HashMap<String,String> headersMap = new HashMap<>();
        // Each call carries the system token from JwtTokenService in the identitytoken header.
        headersMap.put("identitytoken", JwtTokenService.getSystemToken());
        clientRequestEntry.setHeadersMap(headersMap);
        // Results arrive only through this callback and are only logged; nothing reports back to
        // notifyAllServerSyncCache, and a failed peer is not retried.
        ClientUtil.connectionUrl(clientRequestEntry, new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                LogUtil.info("同步缓存时失败,集群服务器URL:" + call.request().url());
            }

            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.info("成功通知集群服务器更新缓存url:" + call.request().url());
                // The response is closed to release its connection; its status and body are not
                // inspected, so any HTTP status is logged as success.
                if(response!=null) {
                    response.close();
                }
            }
        });
    }
}
