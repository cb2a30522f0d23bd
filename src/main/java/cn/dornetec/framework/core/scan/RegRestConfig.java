/*
 * Registers one REST API configuration against the stored one. regRestConfig turns the
 * comma-separated "props" string into extra fields and looks up an existing entry. When no entry
 * exists, or equalsapi finds a field that differs, it merges the new fields over the old ones,
 * saves the entry and syncs its permission links through updateApiPermission. It returns the
 * number of saves, which is 0 or 1. The input Document is changed in place, and equalsapi also
 * strips the ids from the stored sub-documents.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class RegRestConfig {
	/**
	 * A single static DAO, taken from PermissionLogic when the class loads and shared by every
	 * call.
	 */
	private static IPermissionMapResourceDao permissionMapResourceDao=PermissionLogic.getPermissionMapResourceDao();
	public static int regRestConfig(IActionUrlConfigDao serviceDao,
			Document restConfigDoc, String appOwner) throws Exception {
		int serviceNum = 0;
		String beanId = restConfigDoc.getString("beanId");
		String beanMethodName = restConfigDoc.getString("beanMethodName");
		String mapUrl = restConfigDoc.getString("mapUrl");
		String methodType = restConfigDoc.getString("methodType");
		String version = restConfigDoc.getString("version");
		
		String configId=restConfigDoc.getString("configId");
		String propsValue=restConfigDoc.getString("props");
		// Example: "a:1,b:2" adds a="1" and b="2". An item without a colon, such as "c", is
		// skipped. "a:1:2" adds a="1", because only the first two parts are used.
		if(StringUtils.isNotBlank(propsValue)){
			String[] propsIds=StringUtils.split(propsValue,",");
			for(String fieldItem:propsIds){
				String[] itemArray=StringUtils.split(fieldItem,":");
				if(itemArray.length>1){
					restConfigDoc.put(itemArray[0], itemArray[1]);
				}
			}
		}
		restConfigDoc.remove("props");
		boolean equalsFlag = true;
		P_ActionUrlConfigEntry serviceObj = serviceDao.findRestConfig(configId,beanId, beanMethodName, mapUrl, methodType,version);
		Document oldServiceDoc = null;
		if (serviceObj == null) {// 首次创建
			equalsFlag = false;
			oldServiceDoc = new Document();
			oldServiceDoc.put("creator", appOwner);
		} else {
			oldServiceDoc = DocumentUtil.bean2Doc(serviceObj);
			// The stored entry's current permission ids are added so that equalsapi also compares
			// them with the incoming permissionIds.
			oldServiceDoc.put("permissionIds", PermissionLogic
					.getPermissionsIdByResId(serviceObj.getId()));
		}
		if (equalsFlag) {// 已存在时比较配置是否有变更
			equalsFlag = equalsapi(restConfigDoc, oldServiceDoc);
		}
		// 以restConfigDoc为准
		if (!equalsFlag) {
			// Blank categoryId and configId are dropped so that putAll does not overwrite stored
			// values with blanks.
			if(StringUtils.isBlank(restConfigDoc.getString("categoryId"))){
				restConfigDoc.remove("categoryId");
			}
			if(StringUtils.isBlank(restConfigDoc.getString("configId"))){
				restConfigDoc.remove("configId");
			} 
			// Incoming fields override stored ones, and fields present only in the stored entry
			// are kept.
			oldServiceDoc.putAll(restConfigDoc);
			P_ActionUrlConfigEntry newServiceObj = DocumentUtil
					.doc2Bean(oldServiceDoc,
							P_ActionUrlConfigEntry.class);
			// Every save sets state to "1".
			newServiceObj.setState("1");
			if(StringUtils.isBlank(newServiceObj.getConfigId())){
				// If neither the input nor the stored entry has a configId, a new serial number is
				// generated from the app id with the "API" tag.
				newServiceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(newServiceObj.getAppId(), "API"));
			}
			Document apiDoc = serviceDao.save(newServiceObj, "源码注解变更",
					new StringBuilder("Java Bean ").append(beanId)
							.append(" 源码中的注解发生变更").toString());
			// The id from the saved document is needed so that permission mappings point at the
			// entry, including one that was just created.
			newServiceObj.setId(DocumentUtil.getDocumentId(apiDoc));
			updateApiPermission(restConfigDoc, newServiceObj);// 更新权限
			serviceNum++;
		}
		return serviceNum;
	}

	private static void updateApiPermission(Document restConfigDoc,
			P_ActionUrlConfigEntry serviceObj) throws Exception {
		// If the key is absent, permissions are left unchanged. An empty list deletes all of the
		// resource's mappings.
		if(!restConfigDoc.containsKey("permissionIds")){
			return;
		}
		List<String> newPermissionIds = restConfigDoc
				.getList("permissionIds",String.class);
		if(newPermissionIds.size()==0){
			permissionMapResourceDao.deleteByResourceId(serviceObj.getId());
		}else{
			String apiNewpermissionIdsStr = StringUtils.join(newPermissionIds,
					",");
			List<String> oldpermissionIdList = PermissionLogic
					.getPermissionsIdByResId(serviceObj.getId());
			String apiOldpermissionIdsStr = StringUtils.join(
					oldpermissionIdList, ",");
			// The lists are compared as joined strings, so the same ids in a different order count
			// as a change. Any change deletes all mappings and re-adds them.
			if (!apiOldpermissionIdsStr.equals(apiNewpermissionIdsStr)) {
				permissionMapResourceDao.deleteByResourceId(serviceObj.getId());
				for (String permissionId : newPermissionIds) {
					String permissionName = PermissionLogic
							.getPermissionsNameByPermissionId(permissionId);
					// Ids with no permission name are logged and not stored.
					if (StringUtils.isNotBlank(permissionName)) {
						P_PermissionMapResourceEntry permissionMapResourceObj = new P_PermissionMapResourceEntry();
						permissionMapResourceObj.setAppId(serviceObj.getAppId());
						permissionMapResourceObj.setPermissionId(permissionId);
						permissionMapResourceObj
								.setPermissionName(permissionName);
						permissionMapResourceObj.setResourceDesc(serviceObj
								.getMapUrl());
						permissionMapResourceObj.setResourceId(serviceObj
								.getId());
						permissionMapResourceObj.setResourceType("SERVICE");
						permissionMapResourceObj.setResourceName(serviceObj
								.getConfigName());
						permissionMapResourceObj.setServiceMethod(serviceObj
								.getMethodType());
						permissionMapResourceDao.save(permissionMapResourceObj);
					} else {
						LogUtil.info(new StringBuilder("提示:API:").append(serviceObj.getMapUrl()).append("绑定的权限Id不存在(")
								.append(permissionId).append(")").toString());
					}
				}
			}

		}

	}

	private static boolean equalsapi(Document restConfigDoc,
			Document oldServiceDoc) throws Exception {
		// A trailing comma is trimmed from the stored tags, so "a,b," becomes "a,b" and can match
		// incoming tags.
		String tags = oldServiceDoc.getString("tags");
		if (tags != null && tags.endsWith(",")) {
			tags = tags.substring(0, tags.length()-1);
			oldServiceDoc.put("tags", tags);
		}
		List<Document> responseDocs = (List<Document>) oldServiceDoc
				.get("responseDocs");
		List<Document> paramsDocs = (List<Document>) oldServiceDoc
				.get("paramsDocs");
		// Ids are removed from the stored params and response documents so that they do not make
		// equal content look different.
		for (Document paramsDoc : paramsDocs) {
			DocumentUtil.removeDocumentId(paramsDoc);
		}
		for (Document responseDoc : responseDocs) {
			DocumentUtil.removeDocumentId(responseDoc);
		}
		boolean equalsFlag=true;
		// Only keys present in the incoming document are compared, and fields that exist only in
		// the stored entry are ignored. A blank categoryId or configId is skipped, which matches
		// how they are removed before the merge.
		for(String fieldId:restConfigDoc.keySet()){
			if((fieldId.equals("categoryId")&&StringUtils.isBlank(restConfigDoc.getString("categoryId")))||
					(fieldId.equals("configId")&&StringUtils.isBlank(restConfigDoc.getString("configId")))){
				continue;
			}
			String oldFieldValue="";
			String newFieldValue="";
			if (fieldId.equalsIgnoreCase("paramsDocs")) {
				List<Document> oldParamsDocs = (List<Document>)oldServiceDoc.get("paramsDocs");
				List<Document> newParamsDocs = (List<Document>) restConfigDoc.get("paramsDocs");
				// Both lists are mapped to beans and serialized to JSON, so the comparison covers
				// the bean fields and the order of the list.
				List<P_ActionUrlParamsConfigEntry> oldParamsBeans = DocumentUtil.docs2Beans(oldParamsDocs, P_ActionUrlParamsConfigEntry.class);
				List<P_ActionUrlParamsConfigEntry> newParamsBeans = DocumentUtil.docs2Beans(newParamsDocs, P_ActionUrlParamsConfigEntry.class);
				oldFieldValue= JsonUtil.beans2Json(oldParamsBeans);
				newFieldValue=JsonUtil.beans2Json(newParamsBeans);
			}else if(fieldId.equalsIgnoreCase("responseDocs")){
				List<Document> oldResponseDocs = (List<Document>)oldServiceDoc.get("responseDocs");
				List<Document> newResponseDocs = (List<Document>) restConfigDoc.get("responseDocs");
				List<P_ServiceResponseConfigEntry> oldResponseBeans = DocumentUtil.docs2Beans(oldResponseDocs, P_ServiceResponseConfigEntry.class);
				List<P_ServiceResponseConfigEntry> newResponseBeans = DocumentUtil.docs2Beans(newResponseDocs, P_ServiceResponseConfigEntry.class);
				oldFieldValue= JsonUtil.beans2Json(oldResponseBeans);
				newFieldValue=JsonUtil.beans2Json(newResponseBeans);
			}else{
				// All other fields are compared through their string forms from
				// DocumentUtil.getString.
				oldFieldValue=DocumentUtil.getString(oldServiceDoc, fieldId);
				newFieldValue=DocumentUtil.getString(restConfigDoc, fieldId);
			}
			// Values are compared as strings, so any difference counts as changed.
			if(!oldFieldValue.equals(newFieldValue)){
				equalsFlag=false;
				break;//一个为不相等则不需要遍历了
			}
		}
		return equalsFlag;
	}
}
