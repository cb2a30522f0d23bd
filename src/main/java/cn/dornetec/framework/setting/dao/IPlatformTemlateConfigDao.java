package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;

import java.util.List;

import org.bson.Document;

/**
 * @Module 模块名称：登录注册页面模板配置<br>
 * 主要功能:数据操作<br>
 */
public interface IPlatformTemlateConfigDao extends IBaseDao<P_PlatformTemlateConfig> {
	/**
	 * 列出所有满足条件的对象
	 * @return List<P_PlatformTemlateConfig>
	 * @throws Exception
	 */
	List<P_PlatformTemlateConfig> listAll()throws Exception;
	/**
	 * 根据ids字符串列出所有满足条件的对象
	 * @param ids
	 * @return List<P_PlatformTemlateConfig>
	 * @throws Exception
	 */
	List<P_PlatformTemlateConfig> listByIds(String ids)throws Exception;
	/**
	 * 按照id获取实体对象
	 * @param id
	 * @return P_PlatformTemlateConfig
	 * @throws Exception
	 */
	P_PlatformTemlateConfig getById(String id)throws Exception;
	/**
	 * 按照configId获取实体对象,返回configId对应的覆盖值<br>
	 * @param configId
	 * @return String
	 * @throws Exception
	 */
	String getByConfigId(String configId)throws Exception;
	/**
	 * 删除指定单条记录
	 * @param entity
	 * @return int
	 * @throws Exception
	 */
	int delete(P_PlatformTemlateConfig entity)throws Exception;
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
	Document save(P_PlatformTemlateConfig entity)throws Exception;
	/**
	 * 删除所有对象
	 * @return void
	 * @throws Exception
	 */
	void deleteAll()throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_PlatformTemlateConfig>
	 * @throws Exception
	 */
	IBasePageBean<P_PlatformTemlateConfig> listByPage() throws Exception;
}
