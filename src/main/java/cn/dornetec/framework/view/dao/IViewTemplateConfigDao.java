/*
 * Data-access contract for view template configuration entries, on top of the shared IBaseDao. It
 * covers lookups by id, template id and app id, counts per app and per category, and deletion by
 * id, by a comma-separated id list or by template id.
 */
package cn.dornetec.framework.view.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IViewTemplateConfigDao extends IBaseDao<P_ViewTemplateConfigEntry> {

	public long getCountByAppId(String appId) throws Exception;

	/**
	 * The implementation matches the second argument against the entry's templateFolder field.
	 */
	public long getCountByAppIdAndCategoryId(String appId, String catetoryId) throws Exception;

	/**
	 * Takes all ids in one string rather than as a list.
	 */
	public List<P_ViewTemplateConfigEntry> listByIds(String ids) throws Exception;

	public List<P_ViewTemplateConfigEntry> listByAppId(String appIds) throws Exception;

	public P_ViewTemplateConfigEntry getById(String id) throws Exception;

	public int deleteById(String id) throws Exception;

	/**
	 * Takes a comma-separated id string; the implementation returns how many ids it processed.
	 */
	public int deleteByIds(String _ids) throws Exception;

	public P_ViewTemplateConfigEntry getByTemplateId(String templateId) throws Exception;

	// BaseDao共用接口
	public Document save(P_ViewTemplateConfigEntry entry) throws Exception;

	public int delete(P_ViewTemplateConfigEntry entry) throws Exception;

	public IBasePageBean<P_ViewTemplateConfigEntry> listByPage() throws Exception;

	public int deleteByTemplateId(String templateId) throws Exception;

	public void deleteAll() throws Exception;

	/**
	 * The implementation passes all three arguments straight to the base class field-uniqueness
	 * check.
	 */
	public boolean isExistTeamplateId(String id, String fieldName, String fieldValue) throws Exception;

}
