package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * Data access for bean configurations. Counts by bean type return a String, while counts by app or
 * category return a long, so callers must convert accordingly. Lookups exist by record id, beanId
 * and full class name. deleteByClassPath removes records by the bean's class path.
 * listBeanErrorDocsByPage returns bean error information as Documents rather than entities.
 */
public interface IBeanConfigDao extends IBaseDao<P_BeanConfigEntry> {

	/**
	 * 获取指定模块下面的bean的个数
	 *
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public long getCountByAppId(String appId) throws Exception;

	/**
	 * 根据beanType统计服务个数
	 *
	 * @throws Exception
	 */
	public String getCountByBeanType(String beanType) throws Exception;

	
	/**
	 * 获取指定的分类下面的bean配置的数量
	 * 
	 * @param appId
	 * @param categoryId
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getCountByCategory(String appId, String categoryId) throws Exception;

	/**
	 * 根据beanTypeAndAppId统计服务个数
	 *
	 * @param appId
	 * 			应用ID
	 * @param beanType
	 * 			bean类型
	 * @return
	 * @throws Exception
	 */
	public String getCountByBeanTypeAndAppId(String appId,String beanType) throws Exception;

	/**
	 * 获取所有的Bean的信息
	 * @return
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listAllBeans() throws Exception;


	/**
	 *
	 *
	 * @param ids
	 * 		多个bean的记录ID，以逗号分隔
	 * @return
	 * 		指定bean的配置实体
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listBeansByIds(String ids) throws Exception;

	/**
	 * 获取指定应用的所有的bean
	 * @return
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listBeansByAppId(String appId) throws Exception;

	/**
	 * 获取指定Bean接口的所有的实现的bean
	 * @return
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listBeansByInterface(String interfaceName) throws Exception;

	/**
	 *
	 *
	 * @param beanType
	 * 		以逗号分隔的类型组
	 * @return
	 * 		指定类型的bean的配置实体
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listBeansByTypes(String beanType) throws Exception;


	/**
	 * Overload that also takes appIds. The single-argument form documents its bean type parameter
	 * as a comma-separated list of types.
	 */
	public List<P_BeanConfigEntry> listBeansByTypes(String beanTypes, String appIds) throws Exception;

	/**
	 *
	 *
	 * @param id
	 * 		Bean的配置的id
	 * @return
	 * 		指定的Bean的配置实体
	 * @throws Exception
	 */
	public P_BeanConfigEntry getBeanById(String id) throws Exception;

	/**
	 * 
	 *
	 * @param beanId
	 * 		Bean的配置的beanId
	 * @return
	 * 		P_BeanConfigEntry
	 * @throws Exception
	 */
	public P_BeanConfigEntry getByBeanId(String beanId) throws Exception;

	/**
	 *
	 *
	 * @param fullClassName
	 * 		Bean的类的完整名称
	 * @return
	 * 		P_BeanConfigEntry
	 * @throws Exception
	 */
	public P_BeanConfigEntry getByFullClassName(String fullClassName) throws Exception;


	/**
	 *
	 *
	 * @param beanId
	 * 		将要删除的记录对应的beanId
	 * @return
	 * 		int
	 * @throws Exception
	 */
	public int deleteByBeanId(String beanId) throws Exception;

	/**
	 *
	 *
	 * @param obj
	 * 		将要删除的记录对应的实体
	 * @return
	 * 		int
	 * @throws Exception
	 */
	public int delete(P_BeanConfigEntry obj) throws Exception;

	/**
	 *
	 *
	 * @param ids
	 * 		多个bean的记录ID，以逗号分隔
	 * @return
	 * 		int
	 * @throws Exception
	 */
	public int deleteByIds(String ids) throws Exception;


	/**
	 *
	 *
	 * @param classPath
	 * 		bean容器里的bean的类的路径
	 * @return
	 * 		 int
	 * @throws Exception
	 */
	public int deleteByClassPath(String classPath) throws Exception;


	/**
	 *
	 *
	 * @param id
	 * 		当前记录的id,为空时不排除任何记录
	 * @param fieldName
	 * @param fieldValue
	 * @return
	 * 		 boolean 是否已经存在
	 * @throws Exception
	 */
	public boolean isExistBeanId(String id, String fieldName, String fieldValue) throws Exception;

	/**
	 *
	 *
	 * @param beanCfg
	 * 		T 将要保存的记录对应的实体信息
	 * @return
	 * 		 Document
	 * @throws Exception
	 */
	public Document save(P_BeanConfigEntry beanCfg) throws Exception;


	/**
	 * 分页显示bean的配置列表
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listDocsByPage() throws Exception;


	/**
	 * 根据分类查询出相对应分类下的的bean列表
	 * @param appId appId
	 * @param categoryId 分类id
	 * @param keyword
	 * @return 相对应分类下的bean列表
	 * @throws Exception
	 */
	public List<P_BeanConfigEntry> listBeansByCategoryId(String appId ,String categoryId, String keyword) throws Exception;

	/**
	 * 分页显示bean的错误信息
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listBeanErrorDocsByPage() throws Exception;

}
