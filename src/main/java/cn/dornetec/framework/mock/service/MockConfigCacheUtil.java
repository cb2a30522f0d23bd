/*
 * Keeps mock response configs in the CacheFactory region MockDataConfigCache, keyed by entry id.
 * getMockDataConfig reads through: on a miss it reloads every config from the DAO and looks once
 * more, returning null if the id is still absent.
 */
package cn.dornetec.framework.mock.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MockConfigCacheUtil {
	private static String cacheConfigName=CacheFactory.MockDataConfigCache;
	public static void setMockDataConfig(String id,P_MockResponseConfigEntry config) throws Exception{
		CacheFactory.put(cacheConfigName, id, config);
	}
	
	public static P_MockResponseConfigEntry getMockDataConfig(String id) throws Exception{
		P_MockResponseConfigEntry obj=(P_MockResponseConfigEntry)CacheFactory.get(cacheConfigName, id);
		if(obj==null){
			// Every miss, including for ids that do not exist, triggers a full reload of all
			// configs.
			loaddAllConfig2Cache();
			obj=(P_MockResponseConfigEntry)CacheFactory.get(cacheConfigName, id);
		}
		return obj;
	}
	
	private static void loaddAllConfig2Cache() throws Exception{
		// The DAO is looked up from BeanFactory at each reload; the class holds no DAO field.
		IMockResponseConfigDao dao=(IMockResponseConfigDao)BeanFactory.getBean(IMockResponseConfigDao.class);
		List<P_MockResponseConfigEntry> objs=dao.listAll();
		
		for(P_MockResponseConfigEntry obj:objs){
			setMockDataConfig(obj.getId(),obj);
		}
	}
	
	public static void removeMockDataConfig(String id) throws Exception{
		// Blank ids are ignored rather than passed to the cache.
		if(StringUtils.isBlank(id)){
			return;
		}
		CacheFactory.remove(cacheConfigName, id);
	}
	
	public static void clear() throws Exception{
		CacheFactory.remove(cacheConfigName);
	}

}
