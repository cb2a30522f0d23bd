/*
 * Thin static wrapper that keeps bean configuration entries and bean instances in two separate
 * named caches managed by CacheManager, both keyed by bean id. Config reads reject a blank id, but
 * instance reads and all writes pass the id through unchanged. Removing a single bean also drops
 * its class-modified timestamp in BeanContainer, so the next modification check for that id is not
 * skipped.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class BeanCacheUtil {
	
	private static String cacheBeanObjectName = CacheFactory.BeanCache;
	
	private static String cacheBeanConfigMapName = CacheFactory.BeanConfigCache;
	
	public static P_BeanConfigEntry getBeanConfigFromCache(String beanId) throws Exception{
		if(StringUtils.isBlank(beanId)){
			throw new Exception("beanId不能为空:beanId="+beanId);
		}
		return (P_BeanConfigEntry) CacheManager.get(cacheBeanConfigMapName, beanId);
	}
	
	public static void putBeanConfigToCache(String beanId,P_BeanConfigEntry obj) throws Exception{
		CacheManager.put(cacheBeanConfigMapName, beanId, obj);
	}
	
	public static Object getBeanFromCache(String beanId) throws Exception{
		return CacheManager.get(cacheBeanObjectName, beanId);
	}
	
	public static void putBeanToCache(String beanId,Object obj) throws Exception{
		CacheManager.put(cacheBeanObjectName, beanId, obj);
	}
	
	//获取所有Bean的配置信息
	public static HashMap<String, Object> getAllCacheObjects() throws Exception {
		return CacheManager.getAllCacheObjects(cacheBeanConfigMapName);
	}
	
	//获取所有已经实例化的Bean对对象
	public static HashMap<String, Object> getAllBeans() throws Exception {
		return CacheManager.getAllCacheObjects(cacheBeanObjectName);
	}
	
	//清除容器
	public static void clear() throws Exception{
		// Each whole named cache is removed, not just its entries. The class-modified timestamps
		// held by BeanContainer are left untouched here, unlike in remove.
		CacheManager.remove(cacheBeanObjectName);
		CacheManager.remove(cacheBeanConfigMapName);
	}
	
	//清除容器内指定Bean数据
	public static void remove(String beanId) throws Exception{
		CacheManager.remove(cacheBeanObjectName, beanId);
		CacheManager.remove(cacheBeanConfigMapName, beanId);
		BeanContainer.removeClassModifiedFlagCache(beanId);
	}
}
