package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <P>
 * IPlatformConfigDao
 * </p>
 * @Module 模块名称：公共配置数据操作接口<br>
 */
public interface IPlatformConfigDao extends IBaseDao<P_PlatformConfigEntry> {
	/**
	 * 列出所有对象
	 * @return List<P_PlatformConfigEntry>
	 * @throws Exception
	 */
	List<P_PlatformConfigEntry> listAll()throws Exception;
	/**
	 * 按照ids字符串列出实体对象
	 * @param ids
	 * @return List<P_PlatformConfigEntry>
	 * @throws Exception
	 */
	List<P_PlatformConfigEntry> listByIds(String ids)throws Exception;
	/**
	 * 按照id获取实体对象
	 * @param id
	 * @return P_PlatformConfigEntry
	 * @throws Exception
	 */
	P_PlatformConfigEntry getById(String id)throws Exception;
	/**
	 * 按照configId获取实体对象,返回configId对应的覆盖值<br>
	 * @param configId
	 * @return String
	 * @throws Exception
	 */
	String getByConfigId(String configId)throws Exception;
	/**
	 * 按照configId获取实体对象,返回configId对应的覆盖值
	 * @param configId
	 * @return P_PlatformConfigEntry
	 * @throws Exception
	 */
	P_PlatformConfigEntry getBeanByConfigId(String configId)throws Exception;	
	/**
	 * 按照configId获取指定环境相关的实体对象,返回configId对应的覆盖值
	 * @param configId
	 * @param env
	 * @return P_PlatformConfigEntry
	 * @throws Exception
	 */
	P_PlatformConfigEntry getBeanByConfigId(String configId,String env)throws Exception;		
	/**
	 * 删除指定单条记录
	 * @param entity
	 * @return int
	 * @throws Exception
	 */
	int delete(P_PlatformConfigEntry entity)throws Exception;
	/**
	 * 删除指定的多条记录
	 * @param ids
	 * @return int
	 * @throws Exception
	 */
	int deleteByIds(String ids)throws Exception;
	/**
	 * 保存指定对象并返回当前对象类型的Document对象
	 * @param entity
	 * @return Document
	 * @throws Exception
	 */
	Document save(P_PlatformConfigEntry entity)throws Exception;
	/**
	 * 删除所有对象
	 * @return void
	 * @throws Exception
	 */
	void deleteAll()throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_PlatformConfigEntry>
	 * @throws Exception
	 */
	IBasePageBean<P_PlatformConfigEntry> listByPage() throws Exception;
	/**
	 * 按照过滤filters条件列出所有记录
	 * @param filters
	 * @return List<P_PlatformConfigEntry>
	 * @throws Exception
	 */
	List<P_PlatformConfigEntry> listByFilters(Bson filters)throws Exception;	
	/**
	 * 按照过滤filters条件分页列出所有记录
	 * @param filters
	 * @return IBasePageBean<P_PlatformConfigEntry>
	 * @throws Exception
	 */
	IBasePageBean<P_PlatformConfigEntry> listByPage(Bson filters) throws Exception;
}
