package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_EnvironmentConfig;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * Environment variable configurations. listByPage takes no filter and returns Documents rather
 * than entities.
 */
public interface IEnvironmentConfigDao extends IBaseDao<P_EnvironmentConfig> {

	
	/**
	 * 获取所有的系统可用参数
	 * 
	 * @throws Exception
	 */
	public List<P_EnvironmentConfig> listAllBeans() throws Exception;
	
	/**
	 * 根据id获取一个系统可用参数的记录
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public P_EnvironmentConfig getById(String id) throws Exception;
	
	
	/**
	 * 删除一个环境变量配置记录
	 * @param beanCfg
	 * 		需要删除的环境变量的配置实体
	 * @throws Exception
	 */
	public int delete(P_EnvironmentConfig beanCfg) throws Exception;
	
	/**
	 * 删除多个环境变量配置记录
	 * @param ids
	 * 		需要删除的多个环境变量的id列表，以逗号分隔
	 * @throws Exception
	 */
	public int deleteByIds(String ids) throws Exception;
	
	/**
	 * 保存一个环境变量的实体的记录
	 * 
	 * @param beanCfg
	 * 			将要保存的记录对应的实体信息
	 * @return Document
	 * @throws Exception
	 */
	public Document save(P_EnvironmentConfig beanCfg) throws Exception ;

	/**
	 * 分页显示环境变量的配置列表
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listByPage() throws Exception;
}
