/*
 * Declares the storage operations for application menu categories. It covers listing by
 * application or by ids, lookup by id or categoryId, deletion, saving with a bson Document
 * returned, paging and a per-application count. The Mongo and relational classes below both
 * implement it.
 */
package cn.dornetec.designer.appmenu.dao;

import cn.dornetec.designer.appmenu.model.P_AppMenuCategoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAppMenuCategoryDao extends IBaseDao<P_AppMenuCategoryEntry>{

	List<P_AppMenuCategoryEntry> listAllCategorys(String app_Id) throws Exception;
	
	List<P_AppMenuCategoryEntry> listByIds(String ids) throws Exception;

	P_AppMenuCategoryEntry getById(String id) throws Exception;
	
	P_AppMenuCategoryEntry getByCategoryId(String categoryId) throws Exception;

	/**
	 * In both implementations below, deleting a category first removes the menu items stored under
	 * its categoryId.
	 */
	int delete(P_AppMenuCategoryEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int deleteByCategoryId(String categoryId) throws Exception;

    Document save(P_AppMenuCategoryEntry obj) throws Exception;

	/**
	 *
	 * 返回应用菜单分类的分页信息
	 * @Param　appId　应用id
	 * @return IBasePageBean
	 */
	IBasePageBean<P_AppMenuCategoryEntry> listByPage(String appId) throws Exception;

	long getCountByAppId(String appId) throws Exception;
}
