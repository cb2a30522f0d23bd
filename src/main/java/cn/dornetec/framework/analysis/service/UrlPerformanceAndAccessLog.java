/*
 * Keeps per-endpoint response statistics in one cache region and aggregates them across all
 * endpoints. Each entry is keyed as mapUrl.method and holds a ConcurrentHashMap of long counters:
 * averageResTime, curMaxRunTime, curMinRunTime, totalAccessNum, totalFailAccessNum and
 * totalAccessTime, plus lastAccessTime once updated. getAverageResTimeByUrl and the three-argument
 * updateAverageResTime are static synchronized, so they share the class lock and never run at the
 * same time. The two aggregate readers take no lock and iterate whatever the cache returns.
 */
package cn.dornetec.framework.analysis.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************
 * @ClassName: UrlPerformanceAndAccessLog
 * @Description: TODO(跟踪系统访问、性能等信息)
 *******************************************************************
 */
public class UrlPerformanceAndAccessLog {
	/**
	 * Names the cache region that every method here reads and writes. The readers cast every entry
	 * in it to a counter map without checking, so only such maps may be stored there.
	 */
	private static String cacheConfigName=CacheFactory.ServicePerformanceAnalysis;

	/*****************************************************************
	 * @Title: getAverageResTime
	 * @Description: TODO(获得所有接口平均响应时间)
	 * @return String 返回类型 
	 * @throws
	 *****************************************************************
	 */
	@SuppressWarnings("unchecked")
	public static String getAverageResTime() throws Exception {
	
		HashMap<String, Object> allCacheObjs = CacheManager.getAllCacheObjects(cacheConfigName);
		
		long totalTime=0;
		int totalNum=0;
		ConcurrentHashMap<String, Long> performancelCacheObj = null;
		
		// Takes an unweighted mean of the per-endpoint averages, so an endpoint hit once weighs as
		// much as one hit thousands of times. Unboxing assumes each map has averageResTime, which
		// both creation paths set.
		for (String key : allCacheObjs.keySet()) {
			performancelCacheObj = (ConcurrentHashMap<String, Long>) allCacheObjs.get(key);
			long averageResTime = performancelCacheObj.get("averageResTime");
			totalTime = totalTime + averageResTime;
			totalNum++;
		}
		
		// With an empty cache the divisor is forced to 1, so the result is "0.000" instead of an
		// ArithmeticException.
		if(totalNum==0) {totalNum=1;}
		
		// Example: averages 1201 and 300 give 1501 / 2 = 750, because integer division drops the
		// remainder. Then 750 / 1000, rounded HALF_UP to 3 places, is "0.750".
		long avgTime=totalTime / totalNum;
		BigDecimal avgDecimal = new BigDecimal(avgTime);
		BigDecimal resTimeDecimal = new BigDecimal(1000);
		resTimeDecimal = avgDecimal.divide(resTimeDecimal, 3, RoundingMode.HALF_UP);
		String resTime=String.valueOf(resTimeDecimal);
			
		return resTime;
	}
	
	
	/*****************************************************************
	 * @Title: getTotalAccessNum
	 * @Description: TODO(总的系统访问数量)
	 * @return HashMap<String, Integer> 返回类型 
	 * @throws
	 *****************************************************************
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Integer> getTotalAccessNum() throws Exception {
	
		HashMap<String, Integer> totalMap = new HashMap<String, Integer>();
		
		HashMap<String, Object> allCacheObjs = CacheManager.getAllCacheObjects(cacheConfigName);
		
		int totalAccessNum=0;
		int totalFailAccessNum=0;
		ConcurrentHashMap<String, Long> performancelCacheObj = null;
		
		for (String key : allCacheObjs.keySet()) {
			performancelCacheObj = (ConcurrentHashMap<String, Long>) allCacheObjs.get(key);
			// Counts are summed across all endpoints. Each long counter is narrowed to int as it
			// is added, so totals beyond Integer.MAX_VALUE wrap.
			totalAccessNum = (int) (totalAccessNum + performancelCacheObj.get("totalAccessNum"));
			totalFailAccessNum= (int) (totalFailAccessNum + performancelCacheObj.get("totalFailAccessNum"));
		}
		
		totalMap.put("totalAccessNum", totalAccessNum);
		totalMap.put("totalFailAccessNum", totalFailAccessNum);
		
		return totalMap;
	}
	
	
	
	
	/*****************************************************************
	 * @Title: getAverageResTimeByUrl
	 * @Description: TODO(获得某一个接口生效访问响应时间)
	 * @param key 
	 * @return ConcurrentHashMap<String, Long> 返回类型 
	 * @throws
	 *****************************************************************
	 */
	@SuppressWarnings("unchecked")
	public static synchronized ConcurrentHashMap<String, Long> getAverageResTimeByUrl(String key) throws Exception {

		// Creates a zeroed entry on first lookup, so callers always get a map with all six
		// counters. The new map is registered in the cache before its counters are filled, and no
		// lastAccessTime is set here.
		ConcurrentHashMap<String, Long> performancelCacheObj = (ConcurrentHashMap<String, Long>) CacheManager.get(cacheConfigName,key);
		if(performancelCacheObj==null) {
			long totalTime = 0;
			performancelCacheObj = new ConcurrentHashMap<String, Long>();
			CacheManager.put(cacheConfigName, key, performancelCacheObj);
			performancelCacheObj.put("averageResTime", totalTime);
			performancelCacheObj.put("curMaxRunTime", totalTime);
			performancelCacheObj.put("curMinRunTime", totalTime);
			performancelCacheObj.put("totalAccessNum", 0L);
			performancelCacheObj.put("totalFailAccessNum", 0L);
			performancelCacheObj.put("totalAccessTime", totalTime);
		}
		
		return performancelCacheObj;
	}

	
	/*****************************************************************
	 * @Title: updateAverageResTime
	 * @Description: TODO(更新平均响应时间)
	 * @param mapUrl
	 * @param method
	 * @param totalTime
	 * @param success    设定文件 
	 * @return void 返回类型
	 * @throws
	 *****************************************************************
	 */
	public static void updateAverageResTime(String mapUrl,String method,long totalTime,int success) {
		// Builds the cache key, e.g. mapUrl "order/list" and method "GET" give "order/list.GET".
		// This overload is not synchronized itself, but the overload it calls is.
		updateAverageResTime(mapUrl+"."+method,totalTime,success);
	}
	
	
	/*****************************************************************
	 * @Title: updateAverageResTime 
	 * @Description: TODO(更新平均响应时间)
	 * @param key
	 * @param totalTime
	 * @param success 设定文件 
	 * @return void 返回类型
	 * @throws
	 *****************************************************************
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void updateAverageResTime(String key,long totalTime,int success) {
		
		try {
			ConcurrentHashMap<String, Long> performancelCacheObj = (ConcurrentHashMap<String, Long>) CacheManager.get(cacheConfigName,key);
			// The first call for a key seeds every counter from this single sample. A success
			// value of 0 counts as a failure, and any other value counts as a success.
			if(performancelCacheObj==null) {
				performancelCacheObj=new ConcurrentHashMap<String, Long>();
				performancelCacheObj.put("averageResTime", totalTime);
				performancelCacheObj.put("curMaxRunTime", totalTime);
				performancelCacheObj.put("curMinRunTime", totalTime);
				performancelCacheObj.put("totalAccessNum", 1L);
				
				if(success==0) {
					performancelCacheObj.put("totalFailAccessNum", 1L);
				}else{
					performancelCacheObj.put("totalFailAccessNum", 0L);
				}
				
				performancelCacheObj.put("totalAccessTime", totalTime);
				CacheManager.put(cacheConfigName, key, performancelCacheObj);
			}else {
				//当前总的调用次数+1
				long totalNum = performancelCacheObj.get("totalAccessNum") + 1;
				performancelCacheObj.put("totalAccessNum", totalNum);
				
				//统计请求失败的总次数
				if(success==0) {
					long failTotalNum = performancelCacheObj.get("totalFailAccessNum") + 1;
					performancelCacheObj.put("totalFailAccessNum", failTotalNum);
				}
				
				
				//当前总的耗时累计
				long totalAccessTime = performancelCacheObj.get("totalAccessTime") + totalTime;
				performancelCacheObj.put("totalAccessTime", totalAccessTime);
				
				//当前最大耗时
				long curMaxRunTime = performancelCacheObj.get("curMaxRunTime").longValue();
				if(totalTime>curMaxRunTime) {
					performancelCacheObj.put("curMaxRunTime", totalTime);
				}
				
				//当前最小耗时
				long curMinRunTime = performancelCacheObj.get("curMinRunTime");
				// A minimum of 0 is treated as unset, which is how entries created by
				// getAverageResTimeByUrl start, so the first real sample replaces it. A sample
				// that really is 0 is likewise overwritten by the next one.
				if((totalTime<curMinRunTime) || curMinRunTime==0) {
					performancelCacheObj.put("curMinRunTime", totalTime);
				}
				
				
				//计算当前平均耗时
				long averageResTime = totalAccessTime/totalNum;
				// The average is recomputed from the running totals with integer division.
				// Example: totalAccessTime 300 over 2 calls, plus a 150 sample, gives 450 / 3 =
				// 150.
				performancelCacheObj.put("averageResTime", averageResTime);
			}
			
			//更新最后一次访问时间
			performancelCacheObj.put("lastAccessTime", System.currentTimeMillis());
			
		} catch (Exception e) {
			// Errors are logged and not rethrown, so callers never see them. Counters changed
			// before the error keep their new values.
			ExceptionUtil.log(e);
		}
		
	}
	
}
