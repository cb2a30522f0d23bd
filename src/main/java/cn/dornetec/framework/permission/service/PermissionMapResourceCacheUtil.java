/*
 * Caches the permission ids bound to each resource id in one named CacheFactory region.
 * UrlPermissionControl reads this cache first, and on a miss it loads from PermissionLogic and
 * stores the result here. The region name is shared by all methods, and clear() drops every entry
 * at once.
 */
package cn.dornetec.framework.permission.service;

import cn.dornetec.framework.core.cache.CacheFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @title:资源与权限之间的映射关系缓存
 *
 */
public class PermissionMapResourceCacheUtil {
	private static String cacheConfigName = CacheFactory.PermissionMapResourceCahe;
	
	public static List<String> getPermissionsCacheByResId(String resId) throws Exception {
		// A null result means a cache miss; callers then load from the DAO.
		List<String> config = (List<String>) CacheFactory.get(cacheConfigName, resId);
		if (config == null) {
			return null;
		} else {
			// Callers get a new list, so changes they make to it do not reach the list taken from
			// the cache.
			List<String> copyConfig = new ArrayList<String>();
			copyConfig.addAll(config);
			return copyConfig;
		}
	}
	
	public static void setPermissionsCacheByResId(String resId, List<String> config) throws Exception {
		// The list is stored as passed, so the caller should not modify it afterward;
		// UrlPermissionControl passes a fresh copy for this reason.
		CacheFactory.put(cacheConfigName, resId, config);
	}
	
	public static void clearPermissionsCacheByResId(String resId) throws Exception {
		// A blank resource id is ignored instead of being passed to the cache.
		if ( StringUtils.isBlank(resId) ){
			return ;
		}
		CacheFactory.remove(cacheConfigName, resId);
	}
	
	public static void clear() throws Exception {
		CacheFactory.remove(cacheConfigName);
	}
}
