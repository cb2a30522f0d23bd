package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * Data access for application configurations. Generic operations come from IBaseDao.
 */
public interface IApplicationConfigDao extends IBaseDao<P_ApplicationConfigEntry> {

	

	/**
	 * Takes the whole app entity rather than an id, so the caller must load the app first.
	 */
	public boolean isDesignerUser(P_ApplicationConfigEntry app) throws Exception;

	/**
	 * The app count is returned as a String, not a number. Parse it before doing arithmetic.
	 */
	public String getAppCount() throws Exception;
	
	/**
	 * 获取每个APP内置的bean的个数,同时给出每个APP设置的onceApi的个数和restApi的个数
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getAllAppsAndBeanNum() throws Exception;

	/**
	 * Returns a String, like getAllAppsAndBeanNum, rather than a typed list or count.
	 */
	public String getAllAppsAndServiceNum() throws Exception;

	/**
	 * 列出所有应用
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<P_ApplicationConfigEntry> listAllApps() throws Exception;

	/**
	 * Takes no user argument, so the result is not narrowed by any parameter of this call.
	 */
	public List<P_ApplicationConfigEntry> listMyApps() throws Exception;

	/**
	 * 列出指定类型的应用
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<P_ApplicationConfigEntry> listByAppType(String appType) throws Exception;

	/**
	 *
	 *
	 * @param ids
	 * 		以逗号分隔的ID组
	 * @return
	 * 		指定的App的列表信息
	 * @throws Exception
	 */
	public List<P_ApplicationConfigEntry> listAppsByIds(String ids) throws Exception;

	/**
	 * 根据superUserId查找具有管理权限的所有App的AppId
	 * @param superUserId
	 * @return
	 * @throws Exception
	 */
	public List<String> getAppIdsBySuperUserId(String superUserId) throws Exception;

	/**
	 *
	 *
	 * @param appTypes
	 * 		以逗号分隔的类型组
	 * @return
	 * 		指定类型的App的列表信息
	 * @throws Exception
	 */
	public List<P_ApplicationConfigEntry> listAppsByTypes(String appTypes) throws Exception;

	/**
	 * 根据分类查询应用列表
	 * @param categoryId
	 * @return
	 * @throws Exception
	 */
	public List<P_ApplicationConfigEntry> listAppsByCategoryId(String categoryId) throws Exception;

	/**
	 * @param appId
	 * 		应用的标识ID，主要用于快速检索
	 * @return
	 * 		指定的App的配置实体
	 */
	public P_ApplicationConfigEntry getAppByAppId(String appId) throws Exception;

	/**
	 *
	 * @return
	 * 		指定的App的配置实体
	 */
	public P_ApplicationConfigEntry getAppById(String id) throws Exception;

	/**
	 *
	 * @param appId
	 * 		"将要删除的记录对应的主键的值"
	 * @param cascadeDelete
	 * 		"是否级联删除子级和引用了它的元素"
	 * @return
	 * 		操作影响的相关记录
	 * @throws Exception
	 */
	public int deleteByAppId(String appId, boolean cascadeDelete) throws Exception;

	/**
	 *
	 *
	 * @param obj
	 * 		将要删除的记录对应的实体
	 * @return
	 * 		操作影响的相关记录
	 * @throws Exception
	 */
	public int delete(P_ApplicationConfigEntry obj) throws Exception;

	/**
	 * 删除多个应用配置记录
	 * @param ids
	 * 		需要删除的多个应用的id列表，以逗号分隔
	 * @throws Exception
	 */
	public int deleteByIds(String ids) throws Exception;

	/**
	 * 判断应用是否已经存在
	 * @param id
	 * @param fieldName
	 * @param fieldValue
	 * @return
	 */
	public boolean isExistAppId(String id, String fieldName, String fieldValue) throws Exception;

	/**
	 *
	 *
	 * @param appConfigEntry
	 * 		将要保存的记录对应的实体
	 * @return
	 * 		保存后的文档
	 * @throws Exception
	 */
	public Document save(P_ApplicationConfigEntry appConfigEntry) throws Exception;


	/**
	 * 分页显示所有应用
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_ApplicationConfigEntry> listByPage() throws Exception;


	/**
	 * 分页显示所有应用
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listDocsByPage() throws Exception;
}
