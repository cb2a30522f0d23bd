/*
 * Declares data access for column config entries grouped under a parent id. It extends the base
 * DAO for P_ModelColumnConfigEntry.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IModelColumnConfigDao  
extends	IBaseDao<P_ModelColumnConfigEntry>{

	
	public List<P_ModelColumnConfigEntry>
	listAllColumns(String parentId) throws Exception; 
		
	
	/**
	 * Takes the current and the new parent id and returns an int.
	 */
	public int copyAllColumns(String currentParentId, String newParentId) throws Exception; 
	
	public P_ModelColumnConfigEntry getColumnsById(String id) throws Exception;
	
	/**
	 * Unlike getColumnsById, the lookup needs both the parent id and a column id.
	 */
	public P_ModelColumnConfigEntry getColumnsByColId(String parentId, String colId) throws Exception ;
	

	public int delete(P_ModelColumnConfigEntry conf)  throws Exception ;
	
	
	public int deleteByIds(String ids)   throws Exception  ;
	
	
	public int deleteByParentId(String parentId)   throws Exception;

	
	/**
	 * Save returns a BSON Document rather than the entry type.
	 */
	Document save(P_ModelColumnConfigEntry conf) throws Exception;
	
}
