/*
 * Keeps recent API request records and per-host connection counts in memory, in static concurrent
 * maps shared by the whole process. addApiRequestQueue stores each record in a bounded list for
 * its API key, and stores a copy with requestUrl added in a shared bounded list under the key
 * "request". The getters return the live lists and map. Connection counts go up and down through
 * compare-and-replace retry loops. getInstance creates an instance lazily, but all state is
 * static, so every instance sees the same data.
 */
package cn.dornetec.framework.analysis.apiqueue.impl;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.core.base.LimitedLinkedList;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class APIRequestInfoQueueCacheImpl implements IAPIRequestInfoQueueCache{
	/**
	 * Holds both the per-API-key lists and the all-requests list under the fixed AllRequestKey, in
	 * one map.
	 */
	private static ConcurrentHashMap<String,LimitedLinkedList>  apiRequestQueueCache = new ConcurrentHashMap<String,LimitedLinkedList>();
	private static String AllRequestKey = "request";
	/**
	 * Both capacities are read once at class load, with defaults 2000 and 10000; a non-numeric
	 * config value makes Integer.parseInt throw during class initialization.
	 */
	private static int ApiRequestMaxCacheNum = Integer.parseInt(ConfigUtil.getConfig("api.reqeuest.queue.max","2000"));
	private static int AllRequestMaxCacheNum = Integer.parseInt(ConfigUtil.getConfig("api.reqeuest.queue.max.all","10000"));
	private static IAPIRequestInfoQueueCache instance;
	/**
	 * Maps a host IP to its current connection count.
	 */
	private static ConcurrentHashMap<String,Integer> currentConnectionHosts = new ConcurrentHashMap<String,Integer>();//当前正在连接的ip地址以及连接数
	public static IAPIRequestInfoQueueCache getInstance(){
		if (instance==null) {
			instance=new APIRequestInfoQueueCacheImpl();
		}
		return instance;
	}
	
	/**
	 * 内存中的请求记录数量受配置限制，每个API默认最多2000条，全部请求默认最多10000条。
	 */
	@Override
	public void addApiRequestQueue(String requestUrl, String apikey, String appId, HashMap<String, Object> infomap) {
		try{
			// Health-check requests are stored in neither list; a null requestUrl throws here and
			// is logged by the catch below.
			if(requestUrl.startsWith("/rest/core/health")){//过滤监控服务的健康度检测接口
				return;
			}
			LimitedLinkedList apiInfoLimitedLinkedList = apiRequestQueueCache.get(apikey);
			if(apiInfoLimitedLinkedList==null){
				apiInfoLimitedLinkedList = new LimitedLinkedList(ApiRequestMaxCacheNum);
				// putIfAbsent makes concurrent first adds for one key agree on a single list; a
				// thread that loses the race uses the list already stored.
				LimitedLinkedList existingApiList = apiRequestQueueCache.putIfAbsent(apikey, apiInfoLimitedLinkedList);
				if(existingApiList!=null) apiInfoLimitedLinkedList = existingApiList;
			}
			// The caller's infomap object itself goes into the per-API list, while the
			// all-requests list gets a copy, so later changes to one are not seen in the other.
			apiInfoLimitedLinkedList.add(infomap);//添加
			HashMap<String, Object> allRequestMap = new HashMap<String, Object>();
			allRequestMap.putAll(infomap);
			allRequestMap.put("requestUrl", requestUrl);
			LimitedLinkedList allRequestLimitedLinkedList = apiRequestQueueCache.get(AllRequestKey);
			if(allRequestLimitedLinkedList==null){
				allRequestLimitedLinkedList = new LimitedLinkedList(AllRequestMaxCacheNum);
				LimitedLinkedList existingAllList = apiRequestQueueCache.putIfAbsent(AllRequestKey, allRequestLimitedLinkedList);
				if(existingAllList!=null) allRequestLimitedLinkedList = existingAllList;
			}
			allRequestLimitedLinkedList.add(allRequestMap);//添加
		}catch(Exception e){
			ExceptionUtil.log(e);
		}
	}

	@Override
	public void restAPIRequestQueueDataItem(String key,String fieldId,Object value) {
		LimitedLinkedList queueObj = apiRequestQueueCache.get(key);
		// An unknown key is a no-op.
		if(queueObj==null) return;
		Iterator<Object> it = queueObj.getCopyList().iterator();
		while(it.hasNext()){
			// Every element is cast to HashMap, and the put changes the map objects reached
			// through getCopyList().
			HashMap<String,Object> apiInfoMap = (HashMap<String,Object>)it.next();
			apiInfoMap.put(fieldId, value);
		}
	}

	@Override
	public LimitedLinkedList getApiRequestQueue(String key) {
		return apiRequestQueueCache.get(key);
	}
	
	@Override
	public LimitedLinkedList getAllRequestQueue() {
		return apiRequestQueueCache.get(AllRequestKey);
	}

	@Override
	public ConcurrentHashMap<String,Integer> getCurrentConnectionHosts() {
		return currentConnectionHosts;
	}

	@Override
	public void addCurrentConnectionHostCount(String key) {
		if(key==null) return;
		Integer old;
		int maxCount;
		do{
			// The first connection from a host stores 1; otherwise replace succeeds only if the
			// count is still old, e.g. 3 becomes 4, and it retries if another thread changed it
			// first.
			old = currentConnectionHosts.putIfAbsent(key, 1);
			if(old==null) return;
			maxCount = old+1;
		}while(!currentConnectionHosts.replace(key, old, maxCount));
	}

	@Override
	public void removeCurrentConnectionHostCount(String key) {
		if(key==null) return;
		Integer old;
		int maxCount;
		do{
			// Removing an unknown host stores 0 and returns; counts never go below 0 (1 becomes 0,
			// and 0 stays 0), and entries are never removed from the map.
			old = currentConnectionHosts.putIfAbsent(key, 0);
			if(old==null) return;
			maxCount = old-1;
			if(maxCount<0)maxCount=0;
		}while(!currentConnectionHosts.replace(key, old, maxCount));
	}
}
