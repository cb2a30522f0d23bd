package cn.dornetec.framework.analysis.apiqueue;

import cn.dornetec.framework.core.base.LimitedLinkedList;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds recent request info in per-API queues and in one queue for all requests, plus a live
 * connection count per host IP.
 */
public interface IAPIRequestInfoQueueCache
{	
	/**
	 * 向队列添加一个请求信息
	 * @param requestUrl  	请求URL地址
	 */
	public void addApiRequestQueue(String requestUrl,String apikey,String appId,HashMap<String,Object>infomap);
	/**
	 * 重置一个API请求队列的一项数据设置
	 * @param key
	 * @param fieldId
	 * @param value
	 */
	public void restAPIRequestQueueDataItem(String key,String fieldId,Object value);
	/**
	 * 获取一个API请求队列
	 * @param apikey
	 */
	public LimitedLinkedList getApiRequestQueue(String apikey);
	/**
	 * 获取所有API请求队列
	 */
	public LimitedLinkedList getAllRequestQueue();
	/**
	 * 获取当前正在连接的主机列表
	 * @return
	 */
	public ConcurrentHashMap<String,Integer> getCurrentConnectionHosts();
	/**
	 * 添加一个当前连接ip地址
	 */
	public void addCurrentConnectionHostCount(String connIp);
	/**
	 * 移除一个当前连接的ip地址
	 */
	public void removeCurrentConnectionHostCount(String connIp);
}
