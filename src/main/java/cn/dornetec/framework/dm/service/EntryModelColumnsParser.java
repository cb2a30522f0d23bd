/*
 * Strips from a document every field that is neither an id field nor a configured column id or
 * alias, comparing names without regard to case.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class EntryModelColumnsParser {
	/**
	 * 删除在数据库中存在的字段，但是字段配置中没有配置的字段，只保留数据模型中存在的字段
	 * @param modelId 模型id
	 * @param doc 字段数据
	 */
	public static void deleteRedundantField(String modelId,Document doc) throws Exception {
		// Loads the model's column configs by model id and hands them to the list overload.
		List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(modelId);
		deleteRedundantField(modelColumnConfigs,doc);
	}
	/**
	 * 删除在数据库中存在的字段，但是字段配置中没有配置的字段，只保留数据模型中存在的字段
	 * @param modelColumnConfigs 模型的字段配置
	 * @param doc 字段数据
	 */
	public static void deleteRedundantField(List<P_ModelColumnConfigEntry> modelColumnConfigs,Document doc) throws Exception {
		// Uses the same upper-cased id list and keep rule as BusinessModelDataParser: an alias and
		// a column id per column, with id and _id always kept. An empty config list removes every
		// other key.
		List<String> colList = new ArrayList<String>();
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String colId = colItem.getColId();
			String alisId = colItem.getAliasId();
			if (StringUtils.isNotBlank(alisId)) {
				colList.add(alisId.toUpperCase());
			}
			colList.add(colId.toUpperCase());
		}
		Iterator<String> iterator = doc.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().toUpperCase();
			if ((!key.equalsIgnoreCase("id"))
					&& (!key.equalsIgnoreCase("_id"))) {
				if (!colList.contains(key)) {
					iterator.remove();
				}
			}
		}
	}
}
