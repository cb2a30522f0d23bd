/*
 * Declares data access for P_ModelConfigEntry records on top of the base DAO. It covers lookups by
 * model id, record id, type, category or id list, along with deletes and a save that returns a
 * BSON Document. Page listings and counts can be scoped by app id.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IModelConfigDao 
	extends IBaseDao<P_ModelConfigEntry>{

	public List<String>
		getAllMongoDbName(String appId) throws Exception; 
		
	/**
	 * Returns raw BSON documents, not entries, for one database name narrowed by category id and
	 * keyword.
	 */
	public List<Document>
		listAllTables(String dbName
				, String cateId, String keyword) throws Exception; 
	
	public List<P_ModelConfigEntry>
		listAllModels() throws Exception; 
	
	
	public List<P_ModelConfigEntry>
		listByFilters(Bson filters) throws Exception; 
	
	
	public List<P_ModelConfigEntry>
		listModelsByType(String modelType) 
			throws Exception;
	
	public List<P_ModelConfigEntry>
		listModelsByType(String modelType, String appId) 
			throws Exception;

	public List<P_ModelConfigEntry>
		listModelsByIds(String ids) 
			throws Exception;

	public List<P_ModelConfigEntry>
		listModelsByCategoryId(String appId
				, String cateId) 
			throws Exception;
	

	/**
	 * Model id and record id are separate keys, each with its own getter and deleter.
	 */
	public P_ModelConfigEntry getModelByModelId(String modelId )  throws Exception ;
	
	public P_ModelConfigEntry getModelById(String id )  throws Exception ;
	
	
	public int deleteByModelId(String mdId)  throws Exception ;
	
	
	public int delete(P_ModelConfigEntry mod)  throws Exception ;
	
	
	public int deleteByIds(String ids)   throws Exception  ;
	

	public boolean isExistTableId(String appId,String tableId
			,String poId) throws Exception  ;

	Document save(P_ModelConfigEntry mod) throws Exception;
	
	
	public  IBasePageBean<P_ModelConfigEntry>	
		listByPage() throws Exception;
	
	public IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters)
			throws Exception;
	
	/**
	 * Takes all of its filters as Strings rather than a Bson filter.
	 */
	public IBasePageBean<P_ModelConfigEntry> listByPage(String appId,
			String cateId, String type, String keyword, String status)
			throws Exception;
	
	public long getCountByAppId(String appId) throws Exception;
	
	/**
	 * Takes the start and end times as Strings, not as date types.
	 */
	public long getCountByModeType(String appId,String modeType,
			String startTime,String endTime) throws Exception;

}
