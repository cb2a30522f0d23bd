package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Data access for Api (Rest service) configurations. Generic operations come from IBaseDao.
 */
public interface IActionUrlConfigDao extends IBaseDao<P_ActionUrlConfigEntry> {

	/**
	 * The caller builds the Bson filter. A single configuration is returned even if the filter
	 * matches several.
	 */
	public P_ActionUrlConfigEntry getConfigByFilters(Bson filter) throws Exception;
	
	/**
	 * Returns an int, while most counts in this interface return long.
	 */
	public int getCountByFilters(Bson filter) throws Exception;
	
	/**
	 * Returns a long, unlike getCountByFilters. Convert as needed when combining the two.
	 */
	public long getCountByFieldId(String fieldId, String fieldValue) throws Exception;
	
	/**
	 * Returns a list, so a mapUrl and methodType pair can yield several configurations. The
	 * regex flag is passed through by the caller.
	 */
	public List<P_ActionUrlConfigEntry> listByMapUrlAndMethodType(String mapUrl,String methodType, boolean regex) throws Exception;

	/**
	 * Existence check for a mapUrl and methodType pair. It returns only a boolean, so no
	 * configuration is loaded for the caller.
	 */
	public boolean isExistByMapUrlAndMethodType(String mapUrl,String methodType) throws Exception;

	/**
	 * Returns a single configuration for the pair. Use the list variant when every match must be
	 * seen.
	 */
	public P_ActionUrlConfigEntry getByMapUrlAndMethodType(String mapUrl,String methodType) throws Exception;

	
	/**
	 * Takes no filter argument, so the result is not narrowed by application or bean.
	 */
	public List<P_ActionUrlConfigEntry> listAllRests() throws Exception;

	/**
	 * includeCoreUrl is an option of this call only. listAllRests has no such flag.
	 */
	public List<P_ActionUrlConfigEntry> listAllRestsOrderByAppId(boolean includeCoreUrl) throws Exception;
	
	/**
	 * 获取指定应用下的所有Api列表
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public List<P_ActionUrlConfigEntry> listAllRestsByAppId(String appId) throws Exception;
	
	/**
	 * 获取指定业务流程下的所有Api列表
	 * @param processId
	 * @return
	 * @throws Exception
	 */
	public List<P_ActionUrlConfigEntry> listAllApisByProcessId(String processId) throws Exception;
	
	/**
	 * 获取指定Bean中的所有Api列表
	 * @param beanId
	 * @return
	 * @throws Exception
	 */
	public List<P_ActionUrlConfigEntry> listAllRestsByBeanId(String beanId) throws Exception;
	
	/**
	 *
	 * @param ids
	 * 		以逗号分隔的ID组
	 * @throws Exception
	 */
	public List<P_ActionUrlConfigEntry> listRestsByIds(String ids) throws Exception;
	
	/**
	 * 根据id获取一个Actionurl配置
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public P_ActionUrlConfigEntry getRestById(String id) throws Exception;
	
	/**
	 * Lookup by configId, a separate key from the record id used by getRestById.
	 */
	public P_ActionUrlConfigEntry getRestByConfigId(String configId) throws Exception;

	/**
	 * logType and remark are written to the API change log with the entity. The saved Document
	 * is returned.
	 */
	public Document save(P_ActionUrlConfigEntry obj, String logType, String remark) throws Exception ;

	/**
	 *
	 * @param obj
	 * 		将要删除的记录对应的实体
	 * @throws Exception
	 */
	public int delete(P_ActionUrlConfigEntry obj) throws Exception;

	/**
	 *
	 * @param ids
	 * 		多个Rest服务ID，以逗号分隔
	 * @throws Exception
	 */
	public int deleteByIds(String ids) throws Exception;

	/**
	 * Like the other deletes here, returns an int count.
	 */
	public int deleteByBeanId(String beanId) throws Exception;
	
	/**
	 * Deletion keyed by connecterId. The spelling of the parameter is part of the signature.
	 */
	public int deleteByConnecterId(String connecterId) throws Exception;
	
	/**
	 * Unlike IApplicationConfigDao.deleteByAppId, this takes no cascade flag.
	 */
	public int deleteByAppId(String appId) throws Exception;
	
	/**
	 * 删除指定的业务流程包含的所有的Api
	 * @return
	 * @throws Exception
	 */
	public int deleteByProcessId(String processId) throws Exception;
	
	/**
	 * 删除指定Bean下面的无效的Api
	 * @param beanId
	 * @return
	 * @throws Exception
	 */
	public int deleteInvalidApiByBeanId(String beanId) throws Exception;
	
	/**
	 *
	 *
	 * @param modelId
	 * 		将要删除的记录的模型ID
	 * @return
	 * 		操作影响的相关记录
	 * @throws Exception
	 */
	public int deleteByModelId(String modelId) throws Exception;


	/**
	 * 分页显示控制器列表
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_ActionUrlConfigEntry> listByPage() throws Exception;

	/**
	 * 分页显示控制器列表
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listDocsByPage(Bson filter) throws Exception;

	/**
	 * 以Bean和方法的形式查询服务
	 * @param beanId
	 * @param methodName
	 * @return
	 * @throws Exception
	 */
	public P_ActionUrlConfigEntry getByBeanIdAndMethodName(String beanId, String methodName) throws Exception;
	
	/**
	 * 以configId、beanId、methodName、url、methodType和version查询服务
	 * @param configId
	 * @param url
	 * @param methodType
	 * @param url
	 * @param methodType
	 * @param version
	 * @return
	 * @throws Exception
	 */
	public P_ActionUrlConfigEntry findRestConfig(String configId, String beanId, String methodName, String url,
			String methodType, String version) throws Exception;
	
	/**
	 * 根据appId获取服务个数
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public long getCountByAppId(String appId) throws Exception;

	/**
	 * 根据appId获取服务个数(不包含核心应用的)
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public long getCountByAppIdNoCoreApp(String appId) throws Exception;


	/**
	 * 根据beanId获取服务个数
	 * @param appId
	 * @param beanId
	 * @return
	 * @throws Exception
	 */
	public long getCountByBeanId(String appId,String beanId) throws Exception;

	/**
	 * 根据路径类型获取Service个数，
	 * @param serviceType
	 * @return
	 * @throws Exception
	 */
	public int getCountByServiceType(String serviceType) throws Exception;

	
	/**
	 * 获取指定的分类下面的服务配置的数量
	 * 
	 * @param appId
	 * @param categoryId
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getCountByCategoryId(String appId, String categoryId) throws Exception;


	/**
	 * 根据模型id获取服务个数
	 * @param modelId
	 * @return
	 * @throws Exception
	 */
	public long getCountByModelId(String modelId) throws Exception;
	
	
	/**
	 * 根据流程id获取服务个数
	 * @param processId
	 * @return
	 * @throws Exception
	 */
	public int getCountByProcessId(String processId) throws Exception;
	
	
	/**
	 * 根据模拟数据Id获取服务个数
	 * @param mockDataId
	 * @return
	 * @throws Exception
	 */
	public long getCountByMockDataId(String mockDataId) throws Exception;
	
	/**
	 * 根据SQL配置Id获取服务个数
	 * @param sqlConfigId
	 * @return
	 * @throws Exception
	 */
	public long getCountBySqlConfigId(String sqlConfigId) throws Exception;



	/**
	 * 根据视图Id获取服务个数
	 * @param viewId
	 * @return
	 * @throws Exception
	 */
	public long getCountByViewId(String viewId) throws Exception;


	/**
	 * 获取指定日期被更新的文档个数
	 * @param createdDate
	 * @return
	 * @throws Exception
	 */
	public long getCountByCreatedDate(String createdDate) throws Exception;


	

	/**
	 * 获取指定Api的请求参数列表
	 * @param serviceId
	 * @return
	 * @throws Exception
	 */
	public List<P_ActionUrlParamsConfigEntry> listUrlParamsConfigs(String serviceId) throws Exception;

	
	/**
	 * 获取指定Api的返回结果配置信息
	 * @param serviceId
	 * @return
	 * @throws Exception
	 */
	public List<P_ServiceResponseConfigEntry> listResponseConfigs(String serviceId) throws Exception ;

	
	/**
	 * 保存Api的请求参数列表
	 * @param serviceId
	 * @param paramsConfigs
	 * @throws Exception
	 */
	public void saveUrlParamsConfigs(String serviceId, List<P_ActionUrlParamsConfigEntry> paramsConfigs) throws Exception;


	
	/**
	 * 保存Api的返回结果配置信息
	 * @param serviceId
	 * @param responseConfigs
	 * @throws Exception
	 */
	public void saveResponseConfigs(String serviceId, List<P_ServiceResponseConfigEntry> responseConfigs)
			throws Exception;
	
	/**
	 * Returns raw Documents, not entities, so the caller reads fields by name.
	 */
	public List<Document> listTags(String appId) throws Exception ;
	
	/**
	 * Lookup by tag name. appId is not a parameter, unlike listTags.
	 */
	public List<P_ActionUrlConfigEntry> listRestsByTagName(String tagName) throws Exception;
	
	/**
	 * Returns entities for one categoryId. appId is not a parameter, unlike getCountByCategoryId.
	 */
	public List<P_ActionUrlConfigEntry> listRestsByCategoryId(String categoryId) throws Exception;
	
	/**
	 * 查询所有无效的api
	 */
	public List<P_ActionUrlConfigEntry> listAllInvaliedApis() throws Exception;;
	
}
