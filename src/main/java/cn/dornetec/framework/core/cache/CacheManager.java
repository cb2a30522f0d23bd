/*
 * Static facade over one shared ICacheDataStore holding a CacheTimeConfig per cache name, each
 * owning a map of CacheObject entries. Every public method first calls intCacheDataStore, which
 * installs a local store unless setCacheDataStore supplied one earlier. put stamps entries with
 * the current time, get ignores stopped configs, and removeOverdueCache purges entries older than
 * their config's seconds. Removals can be broadcast to other cluster nodes as a clearCache
 * command, whose receiving side is notifyCurrentServerRemoveCache.
 */
package cn.dornetec.framework.core.cache;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CacheManager {

	/**缓存数据存储对象，用于提供统一的数据存储介质存储*/
	private static ICacheDataStore cacheDataStore;
	
	public static ICacheDataStore getCacheDataStore() {
		return cacheDataStore;
	}

	/**
	 * To take effect it must run before the first cache operation; a later call replaces the
	 * store, and configs held by the old store are no longer seen.
	 */
	public static void setCacheDataStore(ICacheDataStore cacheDataStore) {
		CacheManager.cacheDataStore = cacheDataStore;
	}

	/**
	 * 将缓存配置容器进行初始化
	 * 注：默认实现为本地化的容器（可通过setCacheDataStore更换其他容器实现）
	 */
	private static void intCacheDataStore(){
		// Only creates the default when no store has been injected.
		if (cacheDataStore==null) {
			cacheDataStore=new LocalCacheDataStoreImpl();
		}
	}
	
	/**
	 * 注册缓存配置信息
	 * @param configName 缓存集合名称
	 * @param seconds 过期时间
	 * @param remoteCache 是否远程服务端缓存(true:表明你要缓存的对象服务端缓存;false:表明你要缓存只在本地缓存)
	 * @return
	 */
	public static CacheTimeConfig reg(String configName,int seconds,boolean remoteCache) {
		intCacheDataStore();
		CacheTimeConfig obj=cacheDataStore.get(configName);
		// First registration wins: for an existing name the given seconds and remoteCache are
		// ignored and the stored config is returned.
		if (obj==null) {
			obj=new CacheTimeConfig(configName);
			obj.setSeconds(seconds);
			obj.setRemoteCache(remoteCache);
			cacheDataStore.put(configName, obj);
		}
		return obj;
	}
	
	/**
	 * 暂停缓存功能
	 * @param configName
	 */
	public static void stopCache(String configName) {
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			timeConfigObj.stop();
		}
	}
	
	/**
	 * 启动缓存功能
	 * @param configName
	 */
	public static void startCache(String configName) {
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			timeConfigObj.start();
		}
	}
	
	/**
	 * 缓存对象
	 * @param configName  表名(集合名称)
	 * @param key 主键名称
	 * @param valueObj   存储对象
	 * @param seconds 保持时间(单位秒)
	 * @throws Exception
	 */
	public static void put(String configName, String key, Object valueObj,int seconds) throws Exception {
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj==null) {//缓存配置中没有，则进行注册
			// An unknown config is created here with this call's seconds and remoteCache false.
			timeConfigObj=reg(configName, seconds, false);
		}
		
		// When the config is stopped (status 0) the value is dropped without error.
		if (timeConfigObj.getStatus()==1) {
			//找到缓存对象,若存在,则直接设置新的值。否则,创建新的缓存对象
			CacheObject cacheObj=timeConfigObj.get(key);
			// Reusing the entry and restamping updateDate restarts its expiry clock, so a key
			// rewritten at least every seconds seconds is never purged.
			if (cacheObj==null) {
				cacheObj=new CacheObject();
			}
			cacheObj.setKey(key);
			cacheObj.setValue(valueObj);
			cacheObj.setUpdateDate(DateTimeUtil.getNowDate());
			// seconds belongs to the whole config, so the last put with seconds decides expiry for
			// all its entries. put without seconds keeps the config's seconds.
			if (timeConfigObj.getSeconds() != seconds) {
				timeConfigObj.setSeconds(seconds);
			}
			cacheDataStore.updateItem(timeConfigObj, cacheObj);
		}
	}

	public static void put(String configName, String key, Object valueObj) throws Exception {
		//沿用缓存配置已有的保持时间,未注册的配置为0(不过期)
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		// Example: a config registered with 60 seconds is passed 60, so the seconds check in the
		// four-argument put leaves it unchanged.
		put(configName, key, valueObj,timeConfigObj==null?0:timeConfigObj.getSeconds());
	}
	
	/**
	 * 通过configName 和 key定位到缓存的对象，并将将其对象值返回
	 * @param configName
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static Object get(String configName,String key) throws Exception {
		intCacheDataStore();
		Object obj=null;
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			// Returns null both for a missing key and for a stopped config, so callers cannot tell
			// these apart from a cached null value.
			if (timeConfigObj.getStatus()==1) {
				CacheObject cacheObject=timeConfigObj.get(key);
				if (cacheObject!=null) {
					obj=cacheObject.getValue();
				}
			}
		}
		return obj;
	}
	
	/**
	 * 验证缓存是否存在的
	 * @param configName 表名(集合名称)
	 * @param key 键
	 * @return true:表明缓存存在,否则不存在
	 * @throws Exception 异常
	 */
	public static boolean isExistCache(String configName,String key) throws Exception {
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			// Unlike get, status is not checked, so a stopped config still reports the keys it
			// holds.
			if(timeConfigObj.getCacheObjectsMap().containsKey(key)){//是否包含键
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 返回所有的缓存对象
	 * @param configName
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String,Object> getAllCacheObjects(String configName) throws Exception{
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			// Builds a fresh map keyed by each entry's own key; status is not checked, and an
			// unknown config yields an empty map.
			HashMap<String, Object> allObjs=new HashMap<String, Object>();
			CacheObject cacheObj;
			for (String key : timeConfigObj.getCacheObjectsMap().keySet()) {
				cacheObj=timeConfigObj.getCacheObjectsMap().get(key);
				if (cacheObj==null) {
					continue;
				}
				allObjs.put(cacheObj.getKey(), cacheObj.getValue());
			}
			return allObjs;
		}
		return new HashMap<String, Object>();
	}

	/**
	 * 通过configName定位到缓存配置，并将其返回
	 * @param configName
	 * @return
	 * @throws Exception
	 */
	public static CacheTimeConfig getCacheObject(String configName) throws Exception{
		intCacheDataStore();
		return cacheDataStore.get(configName);
	}
	
	/**
	 * 移除一个缓存节点
	 * @param configName 集合名称
	 * @throws Exception
	 */
	public static void remove(String configName) throws Exception {
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
				// Local entries go first; other nodes then get key clear, which
				// notifyCurrentServerRemoveCache treats as removing the whole config.
				cacheDataStore.removeAll(timeConfigObj);
				//向所有服务器节点发送消息，让其删除缓存
				notifyAllServerByRemove(configName, "clear");
			}
	}
	
	/**
	 * 通过表名和key 移除对应的缓存对象
	 * @param configName
	 * @param key
	 * @throws Exception
	 */
	public static void remove(String configName,String key)throws Exception {
		int i = 0;
		intCacheDataStore();
		CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
		if (timeConfigObj!=null) {
			// Scans for an exact key match; the concurrent map allows removal during iteration,
			// and a broadcast goes out only when the key was present.
			for (String itemKey : timeConfigObj.getCacheObjectsMap().keySet()) {
				if (itemKey.equals(key)) {
					i++;
					timeConfigObj.remove(itemKey);
					//向所有服务器节点发送消息，让其删除缓存
					notifyAllServerByRemove(configName, key);
				}
			}
		}
	}
		
	/**
	 * 清除缓存集合的所有对象
	 */
	public static void clear() {
		intCacheDataStore();
		// Broadcasts configName clear, which makes each receiving node wipe its store and re-run
		// BeanContainer.init.
		notifyAllServerByRemove("clear", "clear");
		cacheDataStore.clear();
	}
	
	/**
	 * 本地化清除所有缓存
	 */
	public static void clearLocalCache() {
		intCacheDataStore();
		cacheDataStore.clear();
		
	}
	
	/**
	 * 发送消息到各个服务节点，通知各个所有节点删除缓存
	 * @param configName
	 * @param key
	 */
	@SuppressWarnings("rawtypes")
	private static void notifyAllServerByRemove(String configName, String key) {
		CacheTimeConfig configObj=cacheDataStore.get(configName);
		// Configs marked remoteCache share one store, so nothing is sent; a name with no config,
		// such as clear, falls through and is broadcast. Send failures are only logged, so a local
		// removal already done stands.
		if (configObj!=null && configObj.getRemoteCache()) {//采用分布式缓存,这不需要发送消息通知各个节点，因为缓存在分布式上，所以其他节点已经删除了缓存对象
			return;
		}
		
		try {
			Document paramsDoc = new Document();
			paramsDoc.put("configName", configName);
			paramsDoc.put("key", key);
			ClusterCommandUtil.sendClusterCommand("clearCache", paramsDoc);
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}
	
	/**
	 * 通知当前服务删除缓存对象
	 * @param configName
	 * @param key
	 */
	@SuppressWarnings("rawtypes")
	public static void notifyCurrentServerRemoveCache(String configName, String key) {
		intCacheDataStore();
		
		// Checked in this order: configName clear wipes everything, key clear or a blank key
		// removes one whole config, and any other key removes just that entry.
		if (configName.equalsIgnoreCase("clear")) {
			cacheDataStore.clear();
			try {
				// A failure re-initialising the bean container is logged and does not undo the
				// wipe.
				BeanContainer.init();
			} catch (Exception e) {
				ExceptionUtil.log(e);
			}
		}else if ("clear".equalsIgnoreCase(key)){
			CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
			cacheDataStore.removeAll(timeConfigObj);
		}else if (StringUtils.isBlank(key)){
			CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
			cacheDataStore.removeAll(timeConfigObj);
		}else {//删除指定key
			CacheTimeConfig timeConfigObj=cacheDataStore.get(configName);
			if (timeConfigObj!=null) {
				cacheDataStore.removeItem(timeConfigObj, key);
			}
		}
	}
	
	/**
	 * 清除过期已缓存对象,一般系统线程定时执行
	 */
	public static int removeOverdueCache()throws Exception {
		intCacheDataStore();
		int i = 0;
		for (String configKeyName : cacheDataStore.getAllKeys()) {
			// Skips by the literal value of CacheFactory.SystemCoreInfoCache; configs with 0
			// seconds are skipped below as never expiring.
			if (configKeyName.equalsIgnoreCase("SystemInfoCache")) {
				continue;//跳过核心信息缓存（不清除）
			}
			
			//缓存配置对象不为空,以及有时间过期秒数大于0的（缓存才进行时间过期移除）,默认是永久缓存
			CacheTimeConfig timeConfigObj=cacheDataStore.get(configKeyName);
			int seconds=0;
			if(timeConfigObj!=null){
				seconds=timeConfigObj.getSeconds();
				if (seconds==0) {
					continue;
				}
				
				//循环该缓存配置下的所有缓存对象
				ConcurrentMap<String, CacheObject> allCacheObjects=timeConfigObj.getCacheObjectsMap();
				CacheObject cacheObj;
				for (String key : allCacheObjects.keySet()) {
					cacheObj=allCacheObjects.get(key);
					if (cacheObj==null) {
						continue;
					}
					Long between = DateTimeUtil.getNowDate().getTime()
							- cacheObj.getUpdateDate().getTime();
					// Integer division truncates to whole seconds: with seconds 30, an entry
					// updated 30.9 s ago gives 30 and stays, while one updated 31 s ago gives 31
					// and is removed.
					between = between / 1000;// 换成秒
					if (between > seconds) {// 秒
						LogUtil.info("提示:清除已过期缓存数据("+configKeyName+"."+key+")");
						// Only the local store is touched; expiry is not broadcast to other nodes.
						cacheDataStore.removeItem(timeConfigObj, key);
						i++;
					}
				}
			}
		}
		return i;
	}
}
