package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

/**
 * Bean configurations of the running container. Shares P_BeanConfigEntry with IBeanConfigDao and
 * adds a lookup by class path.
 */
public interface IBeanContainerDao extends IBaseDao<P_BeanConfigEntry> {

	
	/**
	 * 列出当前容器中的所有的bean的配置信息
	 * 
	 * @return List<P_BeanConfigEntry>
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listAllBeans() throws Exception;

	
	/**
	 * 根据appId获取对应的配置实体的集合
	 * 
	 * @param appId
	 * 			应用的ID
	 * @return List<P_BeanConfigEntry>
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listAllBeansByAppId(String appId) throws Exception;

	
	/**
	 * 根据beanId获取对应的Bean的配置实体
	 * 
	 * @param beanId
	 * 			bean的id
	 * 			
	 * @return P_BeanConfigEntry
	 * @throws Exception
	 */
	public P_BeanConfigEntry getByBeanId(String beanId) throws Exception;


	/**
	 * 根据classPath获取对应的Bean的配置实体
	 * 
	 * @param classPath
	 * 			bean的类的完全路径
	 * 			
	 * @return P_BeanConfigEntry
	 * @throws Exception
	 */
	public P_BeanConfigEntry getByClassPath(String classPath) throws Exception;

	
	/**
	 * 保存bean的配置
	 * 
	 * @param beanCfg
	 * 			将要保存的记录对应的实体信息
	 * @return Document
	 * @throws Exception
	 */
	public Document save(P_BeanConfigEntry beanCfg) throws Exception ;
	
}
