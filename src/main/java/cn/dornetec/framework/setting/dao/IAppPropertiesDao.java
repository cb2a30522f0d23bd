package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import java.util.List;

import org.bson.Document;

/**
 * <P>
 * IAppPropertiesDao
 * </p>
 * @Module 模块名称：应用属性集成机制Dao<br>
 * 主要功能:数据操作<br>
 */
public interface IAppPropertiesDao extends IBaseDao<P_AppPropertiesEntry> {
	/**
	 * 获取该应用相关的参数对象个数
	 * @param appId
	 * @return long
	 * @throws Exception
	 */
	long getCountByAppId(String appId) throws Exception;
	/**
	 * 列出所有对象
	 * @return List<P_AppPropertiesEntry>
	 * @throws Exception
	 */
	List<P_AppPropertiesEntry> listAll()throws Exception;
	/**
	 * 按照ids字符串列出实体对象
	 * @param ids
	 * @return List<P_AppPropertiesEntry>
	 * @throws Exception
	 */
	List<P_AppPropertiesEntry> listByIds(String ids)throws Exception;
	/**
	 * 按照id获取实体对象
	 * @param id
	 * @return P_AppPropertiesEntry
	 * @throws Exception
	 */
	P_AppPropertiesEntry getById(String id)throws Exception;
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
	 * @return P_AppPropertiesEntry
	 * @throws Exception
	 */
	P_AppPropertiesEntry getBeanByConfigId(String configId)throws Exception;	
	/**
	 * 按照configId获取指定环境相关的实体对象,返回configId对应的覆盖值
	 * @param configId
	 * @param env
	 * @return P_AppPropertiesEntry
	 * @throws Exception
	 */
	P_AppPropertiesEntry getBeanByConfigId(String configId,String env)throws Exception;		
	/**
	 * 删除指定单条记录
	 * @param entity
	 * @return int
	 * @throws Exception
	 */
	int delete(P_AppPropertiesEntry entity)throws Exception;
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
	Document save(P_AppPropertiesEntry entity)throws Exception;
	/**
	 * 删除所有对象
	 * @return void
	 * @throws Exception
	 */
	void deleteAll()throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_AppPropertiesEntry>
	 * @throws Exception
	 */
	IBasePageBean<P_AppPropertiesEntry> listByPage() throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_AppPropertiesEntry>
	 * @throws Exception
	 */
	IBasePageBean<P_AppPropertiesEntry> listAllByPage() throws Exception;
}
