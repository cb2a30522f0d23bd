/*
 * Renames BSON document keys in place between the stored column id and the configured alias id,
 * one column config at a time. Reading turns stored names into aliases and, for columns without an
 * alias, fixes case mismatches; saving turns aliases back into column ids. The list overloads
 * apply the single-document forms to each document in turn.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 用于实体的字段别名与字段名之间的转换
 * 
 */
public class ColumnAliasIdTransform {
	/**
	 * 将数据库中的字段名转换为字段的别名
	 * 读出的数据都采用别名
	 * @param docs Document集合
	 * @param modelColumnConfigs 字段列表
	 */
	public static void readAliasIdToColId(List<Document> docs, List<P_ModelColumnConfigEntry> modelColumnConfigs) {
		for (Document doc : docs) {
			readAliasIdToColId(doc,modelColumnConfigs);
		}
	}
	/**
	 * 将数据库中的字段名转换为字段的别名
	 * 读出的数据都采用别名
	 * @param doc Document
	 * @param modelColumnConfigs 字段列表
	 */
	public static void readAliasIdToColId(Document doc, List<P_ModelColumnConfigEntry> modelColumnConfigs) {
		// Records the keys present before any rename, mapping each upper-cased key to its original
		// spelling. If two keys differ only in case, the later one in iteration order wins.
		Map<String, String> upAllFields = new HashMap<String, String>();
		for (String fieldId : doc.keySet()) {
			upAllFields.put(fieldId.toUpperCase(), fieldId);
		}
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String aliasId = colItem.getAliasId();
			String colId = colItem.getColId();
			if (StringUtils.isNotBlank(aliasId)) {
				// The value moves from colId to aliasId; when doc lacks colId, the alias is set to
				// null.
				if (!aliasId.equals(colId)) {
					//数据库中存放的是字段名，替换为别名
					doc.put(aliasId, doc.get(colId));
					doc.remove(colId);
				}
			}else {
				//不区分大小写地匹配数据中的字段名，然后替换为配置的字段名
				String upColId = colId.toUpperCase();
				// Applies only when the exact colId is missing but a case-insensitive match
				// exists. Example: config userName with a stored key USERNAME moves the value to
				// userName and removes USERNAME.
				if (!doc.keySet().contains(colId) && upAllFields.keySet().contains(upColId)) {
					String caseSrcColId = upAllFields.get(upColId);
					if (!colId.equals(caseSrcColId)) {
						doc.put(colId, doc.get(caseSrcColId));
						doc.remove(caseSrcColId);
					}
				}
			}
		}
	}
	/**
	 * 将字段的别名转换为数据库中的字段名
	 * 保存的数据都采用数据库中的字段名
	 * @param docs Document集合
	 * @param modelColumnConfigs 字段列表
	 */
	public static void saveAliasIdToColId(List<Document> docs, List<P_ModelColumnConfigEntry> modelColumnConfigs) {
		for (Document doc : docs) {
			saveAliasIdToColId(doc,modelColumnConfigs);
		}
	}
	/**
	 * 将字段的别名转换为数据库中的字段名
	 * 保存的数据都采用数据库中的字段名
	 * @param doc Document
	 * @param modelColumnConfigs 字段列表
	 */
	public static void saveAliasIdToColId(Document doc, List<P_ModelColumnConfigEntry> modelColumnConfigs) {
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String aliasId = colItem.getAliasId();
			String colId = colItem.getColId();
			// Columns without an alias are left as they are. Otherwise the alias value (null if
			// the alias key is absent) is written under colId, and the alias key is dropped unless
			// it equals colId.
			if (StringUtils.isNotBlank(aliasId)) {
				doc.put(colId, doc.get(aliasId));
				if (!aliasId.equals(colId)) {
					doc.remove(aliasId);
				}
			} 
		}
	}

}
