package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * Config id and record id are separate keys, each with its own getter and deleter.
 */
public interface IRdbSqlConfigDao extends IBaseDao<P_RdbSqlConfigEntry>{
	
	
	/**
	 * 
	 * 
	 * <p>Title: getCountByAppIdAndCategoryId</p>
	 * <p>Description:根据appId,categoryID获取rdb_sql的全部实例个数 </p>
	 * @param appId
	 * @param categoryId
	 * @return
	 * @throws Exception
	 */
	public long getCountByAppIdAndCategoryId(String appId,String categoryId) throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: listByModelId</p>
	 * <p>Description: 根据modelId获取rdb_sql的实例</p>
	 * @param modelId
	 * @return
	 * @throws Exception
	 */
	public List<P_RdbSqlConfigEntry> listByModelId(String modelId) throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: listByBeanId</p>
	 * <p>Description:根据beanId获取rdb_sql的实例 </p>
	 * @param beanId
	 * @return
	 * @throws Exception
	 */
	public List<P_RdbSqlConfigEntry> listByBeanId(String beanId) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: listByAppId</p>
	 * <p>Description:根据appId获取rdb_sql的实例 </p>
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public List<P_RdbSqlConfigEntry> listByAppId(String appId) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: listByIds</p>
	 * <p>Description: 根据ids获取rdb_sql的批实例</p>
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public List<P_RdbSqlConfigEntry> listByIds(String ids) throws Exception; 
	
	
	/**
	 * 
	 * 
	 * <p>Title: getByConfigId</p>
	 * <p>Description:根据configid获取rdb_sql的实例 </p>
	 * @param configId
	 * @return
	 * @throws Exception
	 */
	public P_RdbSqlConfigEntry getByConfigId(String configId) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: getById</p>
	 * <p>Description: 根据id获取rdb_sql的实例</p>
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public P_RdbSqlConfigEntry getById(String id) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: deleteByConfigId</p>
	 * <p>Description: 根据configId删除rdb_sql实例</p>
	 * @param configId
	 * @return
	 * @throws Exception
	 */
	public int deleteByConfigId(String configId)  throws Exception ;
	
	
	
	public int delete(P_RdbSqlConfigEntry entry)  throws Exception ;
	
	
	public int deleteByIds(String ids)  throws Exception ;
	
	
	
	public boolean isExistConfigId(String configId,String id) throws Exception;
	
	/**
	 * save returns a BSON Document, not a P_RdbSqlConfigEntry.
	 */
	Document save(P_RdbSqlConfigEntry entry) throws Exception;
	
	public  IBasePageBean<P_RdbSqlConfigEntry> listByPage()
			throws Exception;

	/**
	 * Unlike getCountByAppIdAndCategoryId, this count takes the app id alone.
	 */
	public long getCountByAppId(String appId) throws Exception;
}
