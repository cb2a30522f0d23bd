package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * Each call names its table, so one instance serves any table. Rows are passed as BSON Documents,
 * not typed entries.
 */
public interface IModelDocDao {

	/**
	 * This count is an int, unlike the long counts in the config DAOs.
	 */
	public int  getCount(String modelId) throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: listAll</p>
	 * <p>Description: 获取所有rdb_doc的实例</p>
	 * @param modelId
	 * @return
	 * @throws Exception
	 */
	public List<Document> listAll(String modelId) throws Exception;
	public List<Document> listAll(String modelId, String orderBy, String sortDirection)
			throws Exception;
	
	
	/**
	 * This matches the overload below, with three filter texts (defaultFilters, urlFilters and
	 * searchFilters) in place of filters. pageNo and pageSize are ints.
	 */
	public IBasePageBean<Document> listByPage(String modelId,
			String defaultFilters, String urlFilters, String searchFilters, String orderBy
			, String sortDirection
			, int pageNo, int pageSize
			, Object... params
			) throws Exception;
	/**
	 * 
	 * 
	 * <p>Title: listByPage</p>
	 * <p>Description: 根据不同条件获取rdb_doc的分页实例</p>
	 * @param modelId
	 * @param filters
	 * @param orderBy
	 * @param pageNo
	 * @param pageSize
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<Document> listByPage(String modelId,
									String filters, String orderBy
									, String sortDirection
									, int pageNo, int pageSize
									, Object... params
								   ) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: listByFilters</p>
	 * <p>Description:根据不同条件获取rdb_doc的实例 </p>
	 * @param modelId
	 * @param filters
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public List<Document> listByFilters(String modelId
			,String filters,Object... params) 
	throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: getByFilters</p>
	 * <p>Description: 根据不同条件获取rdp_doc表的单一实例</p>
	 * @param modelId
	 * @param filters
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public Document getByFilters(String modelId
			,String filters,Object... params) 
	throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: getById</p>
	 * <p>Description: 根据id获取rdb_doc的实例</p>
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Document getById(String modelId,String id) throws Exception;
	/**
	 * The key values arrive packed into one String.
	 */
	public Document getByKeyIdValues(String modelId, String keyIdValues) throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: save</p>
	 * <p>Description: 持久化rdb_doc实例</p>
	 * @param entry
	 * @return
	 * @throws Exception
	 */
	public Document save(String modelId,Document entry) throws Exception;
	
	/**
	 * The list form reports an int instead of returning the saved Documents.
	 */
	public int save(String modelId,List<Document> listEntry) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: delete</p>
	 * <p>Description:删除实例 </p>
	 * @return
	 * @throws Exception
	 */
	public int  deleteAll(String modelId) throws Exception; 
	/**
	 * Deletion takes either a whole Document or a list of them, and both forms report an int.
	 */
	public int delete(String modelId,Document entry) throws Exception;
	public int delete(String modelId,List<Document> listEntry) throws Exception;
	
	
	/**
	 * 
	 * 
	 * <p>Title: deleteByIds</p>
	 * <p>Description: 根据ids批量删除</p>
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public int deleteByIds(String modelId,String ids) throws Exception;
	
	/**
	 * 
	 * 
	 * <p>Title: deleteByFilters</p>
	 * <p>Description: 根据不同条件批量删除</p>
	 * @param modelId
	 * @param filters
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public int deleteByFilters(String modelId,
			String filters, Object... params) throws Exception;

	/**
	 * The caller supplies batchSize on each call, alongside the rows.
	 */
	public int batchInsert(String modelId, List<Document> dataList, int batchSize) throws Exception;

}
