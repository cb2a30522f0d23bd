/*
 * Declares storage operations for menu items, which are grouped by categoryId and linked into a
 * tree through nodeId and parentNodeId. It offers one-level and recursive child listing, leaf
 * checks, lookups and deletes by id or by node within a category, bulk removal of a category's
 * items, saving, and a per-application count.
 */
package cn.dornetec.designer.appmenu.dao;

import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IAppMenuItemConfigDao extends IBaseDao<P_AppMenuItemConfigEntry>{
	
	/**
	 * Direct children only: the items in the category whose parentNodeId equals nodeId.
	 */
	List<P_AppMenuItemConfigEntry> listSubMenusByNodeId(String categoryId, String nodeId) throws Exception;
	
	/**
	 * The whole subtree below nodeId, excluding that node, with each item's leaf flag and children
	 * filled in by the implementations.
	 */
	List<P_AppMenuItemConfigEntry> listAllSubMenusByNodeId(String categoryId, String nodeId) throws Exception;
	
	List<P_AppMenuItemConfigEntry> listAllSubMenusByCategoryId(String categoryId) throws Exception;
	
	List<P_AppMenuItemConfigEntry> listByIds(String ids) throws Exception;
	
	boolean isLeafNode(String categoryId, String nodeId) throws Exception;
	
	P_AppMenuItemConfigEntry getById(String id) throws Exception;
	
	P_AppMenuItemConfigEntry getByNodeId(String categoryId, String nodeId) throws Exception;
	
	int deleteByIds(String ids) throws Exception;
	
	int deleteByNodeId(String categoryId, String nodeId) throws Exception;
	
	Document save(P_AppMenuItemConfigEntry obj) throws Exception;

	void deleteAll(String categoryId) throws Exception;

	int delete(P_AppMenuItemConfigEntry obj) throws Exception;

	long getCountByAppId(String appId) throws Exception;
}
