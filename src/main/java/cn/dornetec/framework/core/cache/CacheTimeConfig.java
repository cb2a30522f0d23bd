/*
 * Per-cache record kept in the cache store: a name, an expiry in seconds (0 for none), a status
 * flag (1 active, 0 stopped), a remote-cache flag and a concurrent map of entries. CacheManager
 * reads status before put and get and uses seconds in removeOverdueCache; this class itself
 * enforces neither.
 */
package cn.dornetec.framework.core.cache;

import cn.dornetec.framework.core.util.DateTimeUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 缓存集合配置信息资源
 * 注:设置自定义缓存可能不是分布式的共享的缓存,具体需要看使用的是否为分布式缓存实现
 */
public class CacheTimeConfig {
	/**
	 * 集合名称
	 */
	private String configName; 
	
	/**
	 * 过期秒数(0:表示不过期，可以通过其他接口删除缓存)
	 */
	private int seconds=0; 

	/**
	 * 缓存状态(1:启动缓存 0:停用缓存)
	 */
	private int status=1; 

	/**
	 * 缓存开始时间
	 */
	private Date startDate=DateTimeUtil.getNowDate(); 

	/**
	 * 缓存集合对象
	 */
	@SuppressWarnings("unchecked")
	private ConcurrentMap<String, CacheObject> cacheObjectsMap=new ConcurrentHashMap<String, CacheObject>(200);//初始容量为200
	
	/**
	 * 是否远程服务端缓存(true:表明你要缓存的对象服务端缓存;false:表明你要缓存只在本地缓存)
	 */
	private boolean remoteCache=false;
	
	public boolean getRemoteCache() {
		return remoteCache;
	}

	public void setRemoteCache(boolean remoteCache) {
		this.remoteCache = remoteCache;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void stop(){
		this.status=0;
	}
	
	public void start(){
		this.status=1;
	}
	
	
	/**
	 * The no-argument form is private, so outside code must supply a config name.
	 */
	@SuppressWarnings("unused")
	private CacheTimeConfig(){
		
	}

	public CacheTimeConfig(String configName){
		this.configName=configName;
	}
	
	
	/**
	 * 通过key 获取一个缓存对象
	 * @param key
	 * @return
	 */
	public CacheObject get(String key){
		return this.cacheObjectsMap.get(key);
	}
	
	/**
	 * 设置一个缓存对象
	 * @param obj 
	 */
	public void put(CacheObject obj){
		// Entries are keyed by the object's own key, so set it before calling; a second put with
		// the same key replaces the first.
		this.cacheObjectsMap.put(obj.getKey(), obj);
	}
	
	public void remove(String key){
		this.cacheObjectsMap.remove(key);
	}
	
	public void clear(){
		this.cacheObjectsMap.clear();
	}
	
	public int getSize(){
		return this.cacheObjectsMap.size();
	}

	public String getConfigName() {
		return configName;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}


	/**
	 * Returns the live map, not a copy; CacheManager iterates and removes through it directly.
	 */
	public ConcurrentMap<String, CacheObject> getCacheObjectsMap() {
		return cacheObjectsMap;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
