package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

/**
 * 将数据模型的配置添加到缓存中
 * 
 */
public class DataModelConfigCacheUtil {
	/**
	 * One cache region holds config entries keyed by modelId and by id, and column lists keyed by
	 * parentId + "_COLUMN".
	 */
	private static String cacheConfigName = CacheFactory.DataModelConfigCache;
	/**
	 * 将ModelConfigEntry添加到缓存中
	 * 
	 * @param modelConfigEntry
	 *            ModelConfigEntry
	 */
	public static void addModelConfigToCache(
			P_ModelConfigEntry modelConfigEntry) throws Exception {
		if (modelConfigEntry != null) {
			// The entry is stored under both keys so either lookup finds it. Removing it must
			// clear both keys.
			CacheFactory.put(cacheConfigName, modelConfigEntry.getModelId(),
					modelConfigEntry);
			CacheFactory.put(cacheConfigName, modelConfigEntry.getId(),
					modelConfigEntry);
		}
	}

	/**
	 * 根据ModelId从缓存中获取P_ModelConfigEntry
	 * 
	 * @param modelId
	 *            模型id或者repositoyId
	 * @return P_ModelConfigEntry
	 * @throws Exception
	 *             运行异常
	 */
	public static P_ModelConfigEntry getModelConfigCacheByModelId(String modelId)
			throws Exception {
		// Both getters read the same region, so this also returns an entry stored under its id.
		return (P_ModelConfigEntry) CacheFactory.get(cacheConfigName, modelId);
	}

	/**
	 * 根据id从缓存中获取P_ModelConfigEntry
	 * 
	 * @param id
	 *            模型配置的id
	 * @return P_ModelConfigEntry
	 * @throws Exception
	 *             运行异常
	 */
	public static P_ModelConfigEntry getModelConfigCacheById(String id)
			throws Exception {
		return (P_ModelConfigEntry) CacheFactory.get(cacheConfigName, id);
	}
	/**
	 * 从缓存中删除该对象
	 * @param modelConfigEntry ModelConfigEntry
	 * @throws Exception error
	 */
	public static void removeModelConfigCache(
			P_ModelConfigEntry modelConfigEntry) throws Exception {
		// Both keys written by addModelConfigToCache are cleared. modelConfigEntry must not be
		// null.
		CacheFactory.remove(cacheConfigName, modelConfigEntry.getModelId());
		CacheFactory.remove(cacheConfigName, modelConfigEntry.getId());
	}
	/**
	 * 清空所有缓存中的数据
	 * @throws Exception error
	 */
	public static void removeModelConfigCache() throws Exception {
		// Clears the whole region, including the column lists.
		CacheFactory.remove(cacheConfigName);
	}
	/**
	 * 将字段的配置信息添加到缓存中去
	 * 
	 * @param parentId String
	 * @param modelColumnConfigEntrys 字段配置列表
	 * @throws Exception Exception
	 */
	public static void addModelColumnConfigToCache(String parentId,
			List<P_ModelColumnConfigEntry> modelColumnConfigEntrys)
			throws Exception {
		// The suffix keeps column lists apart from config entries. For example, "m1" is stored as
		// "m1_COLUMN".
		CacheFactory.put(cacheConfigName, parentId + "_COLUMN",
				modelColumnConfigEntrys);
	}

	/**
	 * 从缓存中获取字段的配置信息
	 * 
	 * @param parentId
	 *            模型的id 或者APP的Id
	 * @return 模型字段的配置信息
	 * @throws Exception
	 *             运行异常
	 */
	public static List<P_ModelColumnConfigEntry> getModelColumnConfigFromCache(
			String parentId) throws Exception {
		return (List<P_ModelColumnConfigEntry>) CacheFactory.get(cacheConfigName, parentId
				+ "_COLUMN");
	}

	/**
	 * 从缓存中删除字段的配置信息
	 * 
	 * @param parentId
	 *            模型的id 或者APP的Id
	 * @throws Exception
	 *             运行异常
	 */
	public static void removeModelColumnConfigFromCache(String parentId)
			throws Exception {
		CacheFactory.remove(cacheConfigName, parentId + "_COLUMN");
	}
}
