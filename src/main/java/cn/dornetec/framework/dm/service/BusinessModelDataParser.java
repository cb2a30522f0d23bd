/*
 * Runs the per-column event code that a data model configures for saving, deleting and loading a
 * BSON document, and removes document fields the model does not declare. Each public method takes
 * the model entry, its column configs and the document or documents, and walks the columns in list
 * order. Each event goes to DynamicCodeUtil.runDataModelEventCode under the column's alias id if
 * one is set, otherwise under its column id. The load methods also check each column against the
 * current user's permission ids. When the model's delete-not-exist-field flag is set, they finish
 * by pruning fields through getColumnIdList and deleteRedundantField.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 解析数据模型的关联数据 例如删除不存在的字段、根据数据模型的配置自动的加载相关联的数据
 * 
 */
public class BusinessModelDataParser {

	/**
	 * 删除数据库文档中的字段，只保留数据模型中存在的字段，对于id，主键不进行删除
	 * @param colList 数据模型中的字段id及别名列表（大写）
	 * @param doc 数据
	 * @throws Exception error 
	 */
	private static void deleteRedundantField(List<String> colList,Document doc) throws Exception {
		if (doc == null) {
			return;
		}
		// Removing through the key-set iterator drops the entry from the document itself. Keys are
		// upper-cased before the check, so matching against the upper-cased list ignores case.
		// Example: with list [TITLE, NAME] and keys _id, Name, extra, _id is kept by the id rule,
		// Name matches NAME and is kept, and extra is removed.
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
	/**
	 * Builds the upper-cased list that deleteRedundantField matches against: for each column, the
	 * alias (when not blank) and then the column id. A document may therefore keep a field under
	 * either name.
	 */
	private static List<String> getColumnIdList(List<P_ModelColumnConfigEntry> modelColumnConfigs){
		List<String> colList = new ArrayList<String>();
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String colId = colItem.getColId();
			String alisId = colItem.getAliasId();
			if (StringUtils.isNotBlank(alisId)) {
				colList.add(alisId.toUpperCase());
			}
			colList.add(colId.toUpperCase());
		}
		return colList;
	}
	/**
	 * 保存跟数据模型关联的业务的数据，例如根据用户的配置保存附件的数据到附件表中 这里先假定所有的关联的数据操作是同步的，如果需要异步，那么
	 * 客户在配置数据模型的事件时，自行的处理
	 * 
	 * @param modelConfigEntry 数据模型配置的实体
	 * @param modelColumnConfigs 数据模型的字段配置集合
	 * @param doc 文档数据对象
	 * @throws Exception error
	 */
	public static void saveAssociateDataToModel(
			P_ModelConfigEntry modelConfigEntry,
			List<P_ModelColumnConfigEntry> modelColumnConfigs, Document doc)
			throws Exception {
		if (doc == null) {
			return;
		}
		// A null list is replaced by the model's configs, looked up in ModelDaoFactory by model
		// id; an empty list runs no events.
		if (modelColumnConfigs == null) {
			modelColumnConfigs = ModelDaoFactory
					.getModelColumnConfigsByModelId(modelConfigEntry.getModelId());
		}
		// Columns without save event code are skipped. Events run synchronously, one column at a
		// time in list order, so each event sees any changes the earlier ones made to doc.
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String saveEventCode = colItem.getSaveEventCode();
			if (StringUtils.isNotBlank(saveEventCode)) {
				String colId = colItem.getColId();
				if (StringUtils.isNotBlank(colItem.getAliasId())) {
					colId = colItem.getAliasId();
				}
				DynamicCodeUtil.runDataModelEventCode(modelConfigEntry,
						colItem, doc, colId, saveEventCode);
			}
		}

	}
	/**
	 * Does the same for removals as saveAssociateDataToModel does for saves: the same config
	 * lookup and alias choice, but each column's delete event code is run instead.
	 */
	public static void deleteAssociateData(P_ModelConfigEntry modelConfigEntry,
			List<P_ModelColumnConfigEntry> modelColumnConfigs, Document doc)
			throws Exception {
		if (doc == null) {
			return;
		}
		if (modelColumnConfigs == null) {
			modelColumnConfigs = ModelDaoFactory
					.getModelColumnConfigsByModelId(modelConfigEntry.getModelId());
		}
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			String deleteEventCode = colItem.getDeleteEventCode();
			if (StringUtils.isNotBlank(deleteEventCode)) {
				String colId = colItem.getColId();
				if (StringUtils.isNotBlank(colItem.getAliasId())) {
					colId = colItem.getAliasId();
				}
				DynamicCodeUtil.runDataModelEventCode(modelConfigEntry,
						colItem, doc, colId, deleteEventCode);
			}
		}

	}
	public static void getAssociateData(P_ModelConfigEntry modelConfigEntry,
			List<P_ModelColumnConfigEntry> modelColumnConfigs, List<Document> docs)
			throws Exception {
		if(docs == null)
			return;
		if (modelColumnConfigs == null) {
			modelColumnConfigs = ModelDaoFactory
					.getModelColumnConfigsByModelId(modelConfigEntry.getModelId());
		}
		// The user's ids are read once, before the loops. Each column lists its required ids
		// separated by commas, and the user needs any one of them. Example: a column requiring
		// P1,P2 is readable by a user with [P2]; with [P3] it is not, and its load event is
		// skipped.
		List<String> userPermissionIds = AppContext.getUserContext().getPermissionId();
		for (Document doc:docs){
			for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
				boolean hasPermission = true;
				String loadEventCode = colItem.getLoadEventCode();
				String columnPermissionIds = colItem.getPermissionIds();//所需权限编码，多个权限以逗号分隔,满足任意一个权限就可以读取该字段
				if(StringUtils.isNotBlank(columnPermissionIds)){
					List<String> columnPermissionIdList =  CommonUtil.splitAsList(columnPermissionIds, ",");
					if(!CommonUtil.hasCommonMembers(userPermissionIds, columnPermissionIdList))
						hasPermission = false;
				}
				if (hasPermission && StringUtils.isNotBlank(loadEventCode)) {
					String colId = colItem.getColId();
					if (StringUtils.isNotBlank(colItem.getAliasId())) {
						colId = colItem.getAliasId();
					}
					DynamicCodeUtil.runDataModelEventCode(modelConfigEntry,
							colItem, doc, colId, loadEventCode);
				}
				// An unreadable value under colId or its alias is replaced with "" rather than removed, so the
				// key stays present.
				if(!hasPermission && doc.containsKey(colItem.getColId())) {
					doc.put(colItem.getColId(), "");
				}
				if(!hasPermission && StringUtils.isNotBlank(colItem.getAliasId()) && doc.containsKey(colItem.getAliasId())) {
					doc.put(colItem.getAliasId(), "");
				}
			}
		}
		// Pruning runs only after every document has been through the load events. Keys those
		// events add are therefore removed too, unless they match a configured column id or alias.
		if(modelConfigEntry.getDeleteNotExistField()) {//删除在数据库中存在的字段，但是字段配置中没有配置的字段，只保留数据模型中存在的字段
			List<String> colList = getColumnIdList(modelColumnConfigs);
			for (Document doc:docs){
				deleteRedundantField(colList,doc);
			}
			
		}
	}
	/**
	 * Single-document form of the list variant above: the same permission check, load-event call,
	 * blanking of unreadable fields and optional pruning.
	 */
	public static void getAssociateData(P_ModelConfigEntry modelConfigEntry,
			List<P_ModelColumnConfigEntry> modelColumnConfigs, Document doc)
			throws Exception {
		if (doc == null) {
			return;
		}
		if (modelColumnConfigs == null) {
			modelColumnConfigs = ModelDaoFactory
					.getModelColumnConfigsByModelId(modelConfigEntry.getModelId());
		}
		List<String> userPermissionIds = AppContext.getUserContext().getPermissionId();
		for (P_ModelColumnConfigEntry colItem : modelColumnConfigs) {
			boolean hasPermission = true;
			String loadEventCode = colItem.getLoadEventCode();
			String columnPermissionIds = colItem.getPermissionIds();//所需权限编码，多个权限以逗号分隔,满足任意一个权限就可以读取该字段
			if(StringUtils.isNotBlank(columnPermissionIds)){
				List<String> columnPermissionIdList =  CommonUtil.splitAsList(columnPermissionIds, ",");
				if(!CommonUtil.hasCommonMembers(userPermissionIds, columnPermissionIdList))
					hasPermission = false;
			}
			if (hasPermission && StringUtils.isNotBlank(loadEventCode)) {
				String colId = colItem.getColId();
				if (StringUtils.isNotBlank(colItem.getAliasId())) {
					colId = colItem.getAliasId();
				}
				DynamicCodeUtil.runDataModelEventCode(modelConfigEntry,
						colItem, doc, colId, loadEventCode);
			}
			// Blanking runs only when the permission check failed, so it never overwrites a value
			// a load event has just set; keys absent from doc are not added.
			if(!hasPermission && doc.containsKey(colItem.getColId())) {
				doc.put(colItem.getColId(), "");
			}
			if(!hasPermission && StringUtils.isNotBlank(colItem.getAliasId()) && doc.containsKey(colItem.getAliasId())) {
				doc.put(colItem.getAliasId(), "");
			}
		}
		if(modelConfigEntry.getDeleteNotExistField()) {//删除在数据库中存在的字段，但是字段配置中没有配置的字段，只保留数据模型中存在的字段
			List<String> colList = getColumnIdList(modelColumnConfigs);
			deleteRedundantField(colList,doc);
			
		}
	}
	
}
