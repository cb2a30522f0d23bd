/*
 * Builds SQL text for a model's table. Create-table SQL comes from the ICreateRdbTableDao bean,
 * while delete, select, update and insert are assembled from the model config and its column
 * configs. Each builder takes the table name from the entry model unless the model type is "E",
 * with case ignored, and takes the key id from the model's own config. Type "1" writes #{name}
 * placeholders and type "2" writes quoted '${name}' placeholders. Any other type leaves values and
 * the where clause out.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.dm.dao.ICreateRdbTableDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenerateModelTableSql {

	public static String getModelTableSql(String modelId, boolean reCreateFlag) throws Exception {
		// Delegates entirely to the DAO bean looked up by its interface, passing reCreateFlag
		// through unchanged.
		ICreateRdbTableDao  dao=(ICreateRdbTableDao)BeanFactory.getBean(ICreateRdbTableDao.class);
		return dao.getCreateTableSql(modelId, reCreateFlag);

	}
	
	public static String getDeleteSql(String modelId,String type) throws Exception {
		
		String tableName="";
		P_ModelConfigEntry modelConfigEntry =ModelDaoFactory.getModelConfig(modelId);
		if(!modelConfigEntry.getModelType().equalsIgnoreCase("E")) {
			tableName=ModelDaoFactory.getEntryModelConfig(modelId).getTableName();
		}else {
			tableName=modelConfigEntry.getTableName();
		}
		String keyId=modelConfigEntry.getKeyId();
		// With table t_user, key id and type "1", the result is "delete from t_user where
		// id=#{id}"; any other type gives "delete from t_user" with no condition.
		String sql="delete from " + tableName;
		if(type.equals("1")) {
			sql+=" where "+keyId+"=#{"+keyId+"}";
		}else if(type.equals("2")) {
			sql+=" where "+keyId+"='${"+keyId+"}'";
		}
		return sql;

	}

	public static String getSelectSql(String modelId,String type) throws Exception {
		
		String tableName="";
		P_ModelConfigEntry modelConfigEntry =ModelDaoFactory.getModelConfig(modelId);
		if(!modelConfigEntry.getModelType().equalsIgnoreCase("E")) {
			tableName=ModelDaoFactory.getEntryModelConfig(modelId).getTableName();
		}else {
			tableName=modelConfigEntry.getTableName();
		}
		// Columns are looked up by the config's own id, not the model id, and only column ids are
		// used, joined by commas in list order, e.g. "select id,name from t_user".
		List<P_ModelColumnConfigEntry> modelColumnConfigs =ModelDaoFactory.getModelColumnConfigsById(modelConfigEntry.getId());
		String fields="";
		for(P_ModelColumnConfigEntry columnConfigEntry:modelColumnConfigs) {
		    String fieldId=columnConfigEntry.getColId();
			if(StringUtils.isNotBlank(fields)) {
				fields+=",";
			}
			 fields+=fieldId;
		}
		String keyId=modelConfigEntry.getKeyId();
		String sql="select "+fields+" from " + tableName;
		if(type.equals("1")) {
			sql+=" where "+keyId+"=#{"+keyId+"}";
		}else if(type.equals("2")) {
			sql+=" where "+keyId+"='${"+keyId+"}'";
		}
		return sql;

	}
	
	public static String getUpdateSql(String modelId,String type) throws Exception {
		
		String tableName="";
		P_ModelConfigEntry modelConfigEntry =ModelDaoFactory.getModelConfig(modelId);
		if(!modelConfigEntry.getModelType().equalsIgnoreCase("E")) {
			tableName=ModelDaoFactory.getEntryModelConfig(modelId).getTableName();
		}else {
			tableName=modelConfigEntry.getTableName();
		}
		String keyId=modelConfigEntry.getKeyId();
		List<P_ModelColumnConfigEntry> modelColumnConfigs =ModelDaoFactory.getModelColumnConfigsById(modelConfigEntry.getId());
		String fields="";
		for(P_ModelColumnConfigEntry columnConfigEntry:modelColumnConfigs) {
		    String fieldId=columnConfigEntry.getColId();
		    // The key column is skipped, with case ignored, so it appears only in the where
		    // clause; type "2" with columns id, name gives "update t set name='${name}' where
		    // id='${id}'".
		    if(fieldId.equalsIgnoreCase(keyId)) {
		    	continue;
		    }
			if(StringUtils.isNotBlank(fields)) {
				fields+=",";
			}
			if(type.equals("1")) {
				fields+=fieldId+"=#{"+fieldId+"}";
			}else if(type.equals("2")) {
				fields+=fieldId+"='${"+fieldId+"}'";
			}
		}
		String sql="update " + tableName+" set "+fields;
		if(type.equals("1")) {
			sql+=" where "+keyId+"=#{"+keyId+"}";
		}else if(type.equals("2")) {
			sql+=" where "+keyId+"='${"+keyId+"}'";
		}
		return sql;

	}
	
	public static String getInsertSql(String modelId,String type) throws Exception {
		
		String tableName="";
		P_ModelConfigEntry modelConfigEntry =ModelDaoFactory.getModelConfig(modelId);
		if(!modelConfigEntry.getModelType().equalsIgnoreCase("E")) {
			tableName=ModelDaoFactory.getEntryModelConfig(modelId).getTableName();
		}else {
			tableName=modelConfigEntry.getTableName();
		}
		List<P_ModelColumnConfigEntry> modelColumnConfigs =ModelDaoFactory.getModelColumnConfigsById(modelConfigEntry.getId());
		String fields="";
		String valueFields="";
		for(P_ModelColumnConfigEntry columnConfigEntry:modelColumnConfigs) {
		    String fieldId=columnConfigEntry.getColId();
			// The column list and the value list grow in step, so the i-th placeholder matches the
			// i-th column; unlike getUpdateSql, the key column is included.
			if(StringUtils.isNotBlank(fields)) {
				fields+=",";
			}
			fields+=fieldId;
			if(StringUtils.isNotBlank(valueFields)) {
				valueFields+=",";
			}
			if(type.equals("1")) {
				valueFields+="#{"+fieldId+"}";
			}else if(type.equals("2")) {
				valueFields+="'${"+fieldId+"}'";
			}
		}
		// Type "1" with columns id, name gives "insert into t (id,name) values (#{id},#{name})".
		return "insert into " + tableName+" ("+fields+") values ("+valueFields+")";

	}

}
