/*
 * Reads and writes records of configured "business models" in relational databases. Each method
 * loads the model config and its column configs from ModelDaoFactory, then opens a connection by
 * the model's connection id. Queries wrap the model's configured base SELECT as the subquery
 * "select * from (...) t" and add where, order or key clauses before RdbUtil runs them. Read
 * results go through ColumnAliasIdTransform.readAliasIdToColId and then
 * BusinessModelDataParser.getAssociateData. Saves first convert aliases, then store associated
 * data, then write the row. Deletes remove associated data before the main rows, and the class
 * keeps no state between calls.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbFiltersUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.BusinessModelDataParser;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * The annotation attributes declare this Dao as a singleton with autowired off, under the beanId
 * "ModelDocDao.R.R".
 */
@BeanConfig(appId = "core", beanId="ModelDocDao.R.R" ,beanName="RDB业务数据模型Dao类",beanType="Dao",autowired=false,singleton =true,hotMode = true)
public class BusinessModelDocDaoImpl extends RdbBaseDao<Document> implements IModelDocDao {

	/**
     * 获取所有业务数据模型的记录数据对象 
     * @param modelId 模型ID
     * @return  List<Document>  返回数据模型记录列表
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public List<Document> listAll( String modelId) throws Exception{
    	// Blank order field and direction make the overload skip the ORDER BY wrapper, so rows
    	// come back in the base query's own order.
    	return listAll(modelId,"","");
    }
    /**
     * 获取所有业务数据模型的记录数据对象 
     * @param modelId 模型ID
     * @param orderById  排序字段
     * @param sortDirection 排序方式
     * @return  List<Document>  返回数据模型记录列表
     * @throws Exception 异常
     */
	@SuppressWarnings("unused")
	@Override
    public List<Document> listAll( String modelId,String orderById,String sortDirection) throws Exception{
    	List<Document> docs =null;
		// getFilters() on this config holds the model's complete base SELECT, not just a where
		// fragment, and every query below is built around it.
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String sql = businessModelConfig.getFilters();
		String jndiConfigId = businessModelConfig.getDbConnId();
		//获取数据库连接
		Connection conn = RdbUtil.getConnection(jndiConfigId);
		sql = businessModelConfig.getFilters();
		if(StringUtils.isNotBlank(orderById)) {
			// orderById and sortDirection are concatenated unchecked; e.g. "name" and "desc" give
			// "select * from (<base>) t order by name desc", while a null direction becomes "" and
			// trim drops the trailing space.
			sql = new StringBuilder("select * from (").append(sql).append(") t order by ").append(orderById).append(" ").append(StringUtils.defaultString(sortDirection)).toString().trim();
		}
		// No bind parameters are passed, so the base query must not contain ? placeholders for
		// this method.
		docs = RdbUtil.listDocs(conn, sql);
		// Alias conversion and associated-data loading run only on a non-empty result; an empty
		// list is returned as is.
		if(docs.size()>0) {
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
        
		return docs;
    }
    
    /**
     * 根据数据模型过滤条件sqlWhere获取模型的数据列表 
     * @param modelId 模型ID
     * @param sqlWhere 过滤条件
     * @param params 参数列表
     * @return  List<Document>  返回数据模型记录列表
     * @throws Exception 异常
     */
	
	@Override
    public List<Document>  listByFilters( String modelId,String sqlWhere,Object...params) throws Exception{
		//获取数据模型配置
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String sql = businessModelConfig.getFilters();
		String jndiConfigId = businessModelConfig.getDbConnId();
		Connection conn = RdbUtil.getConnection(jndiConfigId);
		sql = businessModelConfig.getFilters();
		if(StringUtils.isNotBlank(sqlWhere)) {
			//核查SQL语句的where子句前面是否有where单词
			if(sqlWhere.trim().toLowerCase().indexOf("where ")==-1) {
				sqlWhere = new StringBuilder(" where ").append(sqlWhere).toString();
			}
			// Example: sqlWhere "status=?" yields "select * from (<base>) t  where status=?"; when
			// sqlWhere is blank the base query runs unwrapped.
			sql = new StringBuilder("select * from (").append(sql).append(") t ").append(sqlWhere).toString();
			
		}
		
		// params bind in order to the ? placeholders of sqlWhere, or of the base query when no
		// clause was added.
		List<Document>  docs = RdbUtil.listDocs(conn, sql.toString(),params);
		if(docs.size()>0) {
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
		
		return docs;
    }
    
	
	/**
     * 根据过滤条件获取模型数据对象 
     * @param modelId 模型ID
     * @param sqlWhere 过滤条件
     * @param params 参数列表
     * @return  Document  返回数据模型记录
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public Document  getByFilters( String modelId,String sqlWhere,Object...params) throws Exception{
		//获取数据模型配置
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String sql = businessModelConfig.getFilters();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		sql = businessModelConfig.getFilters();
		if(StringUtils.isNotBlank(sqlWhere)) {
			//核查SQL语句的where子句前面是否有where单词
			if(sqlWhere.trim().toLowerCase().indexOf("where ")==-1) {
				sqlWhere = new StringBuilder(" where ").append(sqlWhere).toString();
			}
			sql = new StringBuilder("select * from (").append(sql).append(") t ").append(sqlWhere).toString();
			
		}
		
		// A null result means no row matched; it is returned as null without any transform.
		Document doc = RdbUtil.getDoc(conn, sql.toString(),params);
		if(doc!=null) {
			// The result is wrapped in a one-element list because the alias and associated-data
			// helpers take lists.
			List<Document> docs =new ArrayList<Document>();
			docs.add(doc);
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
		
		return doc;
    }
	/**
     * 根据过滤条件获取模型数据列表,并且根据defaultSqlWhere,urlFilters,searchFilters参数计算出各个查询来源的SQL查询语句，最后组合成最终的
     * 数据库查询语句
     * @param modelId 模型ID
     * @param defaultSqlWhere 默认SQL过滤条件语句（相对模型定义原始的SQL查询语句基础之上的过滤语句）
     * @param urlFilters  URL参数过滤语句串，格式为：字段=值，多个字段的逻辑与的关系
     * @param searchFilters  search查询参数过滤语句串，格式为：超级查询JSON字符串
     * @param orderBy 排序列
     * @param sortDirection 排序方向
     * @param pageNo 请求的页数
     * @param pageSize 每一页的记录数量
     * @param params 参数列表
     * @return  IBasePageBean<Document>  返回数据模型记录列表
     * @throws Exception 异常
     */
    
    @Override
    public IBasePageBean<Document>  listByPage( String modelId,String defaultSqlWhere,String urlFilters,String searchFilters,String orderBy,String sortDirection,int pageNo, int pageSize,Object...params) throws Exception{
    	// URL filters, the search JSON and the default where clause are merged by RdbFiltersUtil
    	// into one AND-ed condition, then the simpler overload does the paging.
    	String sqlWhere =  RdbFiltersUtil.parserPageFiltersToAndSqlWhere(urlFilters, searchFilters,defaultSqlWhere);
    	return this.listByPage(modelId, sqlWhere, orderBy, sortDirection, pageNo, pageSize, params);
    }
    /**
     * 根据过滤条件获取模型数据列表
     * @param modelId 模型ID
     * @param sqlWhere 过滤条件
     * @param orderBy 排序列
     * @param sortDirection 排序方向
     * @param pageNo 请求的页数
     * @param pageSize 每一页的记录数量
     * @param params 参数列表
     * @return  IBasePageBean<Document>  返回数据模型记录列表
     * @throws Exception 异常
     */
    
    @SuppressWarnings("unused")
	@Override
    public IBasePageBean<Document>  listByPage( String modelId,String sqlWhere,String orderBy,String sortDirection,int pageNo, int pageSize,Object...params) throws Exception{
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String sql = businessModelConfig.getFilters();
		// countSql starts as the base query and is replaced in both branches below, so the total
		// always counts the filtered subquery.
		String countSql = sql;
		//排序SQL组装
		if(StringUtils.isNotBlank(orderBy)) {
			// The " order by " prefix is added only when orderBy is non-blank; otherwise it stays
			// blank or null and defaultString turns null into "".
			orderBy = new StringBuilder(" order by ").append(orderBy).toString();
		}
		//去除首尾空格
		sqlWhere = StringUtils.trim(sqlWhere);
		if(StringUtils.isNotBlank(sqlWhere)) {
			//核查SQL语句的where子句前面是否有where单词
			if(!sqlWhere.toLowerCase().startsWith("where")) {
				sqlWhere = new StringBuilder(" where ").append(sqlWhere).toString();
			}
			// Count and data queries share the same where clause, so the same params match the
			// placeholders in both.
			countSql = new StringBuilder("select count(*) as totalNum from (").append(sql).append(") t ").append(sqlWhere).toString();
			// Example: base "select * from emp", sqlWhere "dept=?", orderBy "name", direction
			// "asc" give "select * from (select * from emp) t  where dept=?  order by name asc".
			sql = new StringBuilder("select * from (").append(sql).append(") t ").append(sqlWhere).append(" ").append(StringUtils.defaultString(orderBy)).append(" ").append(StringUtils.defaultString(sortDirection)).toString();
			sql =sql.trim();
			
		}
		else {
			// Without a where clause the count wraps the unfiltered base query; params are still
			// passed to it.
			countSql = new StringBuilder("select count(*) from (").append(sql).append(") t").toString();
			if(StringUtils.isNotBlank(orderBy)) {
				// No space is needed after "t" because orderBy already starts with " order by ";
				// with no orderBy, sql stays the raw base query.
				sql = new StringBuilder("select * from (").append(sql).append(") t").append(orderBy).append(" ").append(StringUtils.defaultString(sortDirection)).toString().trim();
			}
		}
		// The total is read as a string from the single-value count query and parsed below.
		String totalNum = RdbUtil.getColumnValue(conn, countSql,params);
		// Slicing by pageNo and pageSize is done by RdbUtil.listDocsByPage on the sorted, filtered
		// SQL.
		List<Document> docs = RdbUtil.listDocsByPage(conn, sql, pageNo, pageSize, params);
		IBasePageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageNo(pageNo);
		pageBean.setPageSize(pageSize);
		// Integer.parseInt throws NumberFormatException if the count value is null or not an
		// integer within int range.
		pageBean.setTotal(Integer.parseInt(totalNum));
		pageBean.setPageDocs(docs);
		// The list is read back from the page bean so the transforms act on the list the bean
		// holds, and it is stored again after conversion.
		docs=pageBean.getPageDocs();
		if(docs.size()>0) {
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
		pageBean.setPageDocs(docs);
		return pageBean;
    }
    /**
     * 根据关键字获取模型数据对象 
     * @param modelId 模型ID
     * @param keyValue 关键字对应的数值,多个主键字段时只按第一个主键字段查询
     * @return  Document  数据模型的记录对象
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public Document  getById( String modelId, String keyValue) throws Exception{
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String sql = businessModelConfig.getFilters();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		// Only the first configured key column is used; e.g. keyId "orgId,userId" becomes "orgId",
		// and a single key with no comma stays whole.
		String keyId = businessModelConfig.getKeyId();
		String[] keyIdArray = StringUtils.split(keyId, ",");
		if(keyIdArray.length>0) {
			keyId = keyIdArray[0];
		}
		sql = businessModelConfig.getFilters();
		// Produces "select * from (<base>) t where orgId=?" with keyValue bound as the only
		// parameter.
		sql = new StringBuilder("select * from (").append(sql).append(") t where ").append(keyId).append("=?").toString();
		
		Document doc = RdbUtil.getDoc(conn, sql.toString(),keyValue);
		if(doc!=null) {
			List<Document> docs =new ArrayList<Document>();
			docs.add(doc);
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
		return doc;
    }
    /**
     * 保存模型数据对象 
     * @param modelId 模型ID
     * @param doc 待保存的数据模型的记录对象
     * @return  Document  保存成功之后返回,否则返回null
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public Document save( String modelId, Document doc) throws Exception{
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyId = businessModelConfig.getKeyId();
		//保存模型数据时，如果模型定义有别名字段，则将别名转换为字段ID
		ColumnAliasIdTransform.saveAliasIdToColId(doc, businessModelColumnConfigs);
		//保存关联数据到业务模型数据中
		BusinessModelDataParser.saveAssociateDataToModel(businessModelConfig, businessModelColumnConfigs, doc);
		//保存业务模型数据
		int i = RdbUtil.saveDoc(conn, tableName, doc, keyId);
		// A positive affected-row count returns the same document; zero returns null.
		if(i>0) {
			//保存成功
			return doc;
		}
		return null;
    }
    /**
     * 保存模型数据对象 
     * @param modelId 模型ID
     * @param docs 待保存的数据模型的记录对象列表
     * @return  int  返回处理的记录数量
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public int save( String modelId, List<Document>  docs) throws Exception{
    	int i=0;
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyId = businessModelConfig.getKeyId();
		// Documents are converted and saved one at a time on one connection; a throw stops the
		// loop, leaving earlier documents saved.
		for(Document doc: docs) {
			//保存模型数据时，如果模型定义有别名字段，则将别名转换为字段ID
			ColumnAliasIdTransform.saveAliasIdToColId(doc, businessModelColumnConfigs);
			//保存关联数据到业务模型数据中
			BusinessModelDataParser.saveAssociateDataToModel(businessModelConfig, businessModelColumnConfigs, doc);
			//保存业务模型数据
			RdbUtil.saveDoc(conn, tableName, doc, keyId);
			// The counter counts documents iterated, not rows affected, so it equals docs.size()
			// when no call throws.
			i++;
		}
		
		return i;
    }
    /**
     * 删除数据模型对象记录列表
     * @param modelId 模型ID
     * @param docs 待删除的数据模型的记录对象列表
     * @return  int  返回删除成功的数量
     * @throws Exception 异常
     */
	@Override
    public int delete(String modelId, List<Document> docs) throws Exception {
		int i=0;
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyId = businessModelConfig.getKeyId();
		for(Document doc: docs) {
			// substringBefore takes the first key column ("orgId,userId" gives "orgId"; with no
			// comma, the whole id); documents whose value for it is blank are skipped entirely,
			// including their associated data.
			String keyValue = DocumentUtil.getString(doc, StringUtils.substringBefore(keyId, ","));
			if(StringUtils.isNotBlank(keyValue)) {
				//删除关联数据
				BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs, doc);
				//删除业务模型数据
				i+=RdbUtil.deleteByDoc(conn, tableName, doc, keyId);
			}
		}
		
		return i;
	}
        
    /**
     * 删除数据模型对象记录
     * @param modelId 模型ID
     * @param doc 待删除的数据模型的记录对象
     * @return  int  返回删除成功的数量
     * @throws Exception 异常
     */

	@Override
    public int delete(String modelId, Document doc) throws Exception {
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyId = businessModelConfig.getKeyId();
		// A blank first-key value returns 0 without touching associated data or the table.
		String keyValue = DocumentUtil.getString(doc, StringUtils.substringBefore(keyId, ","));
		if(StringUtils.isNotBlank(keyValue)) {
			//删除关联数据
			BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs, doc);
			//删除业务模型数据
			return RdbUtil.deleteByDoc(conn, tableName, doc, keyId);
		}
		return 0;
	}
	
	/**
     * 批量删除模型数据对象 
     * @param modelId 模型ID
     * @param keyValues 第一个主键字段对应的数值,多个Id用逗号分隔
     * @return  int  成功删除的记录数量
     * @throws Exception 异常
     */

	@Override
    public int deleteByIds( String modelId,  String keyValues) throws Exception{
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyId = businessModelConfig.getKeyId();
		// keyValues is a comma-separated list of values for the first key column only.
		String[] keyIdArray = StringUtils.split(keyId, ",");
		if(keyIdArray.length>0) {
			keyId = keyIdArray[0];
		}
		//批量查找需要删除的记录
		List<Document> docs = RdbUtil.listDocsByKeyIds(conn, tableName, keyValues, keyId);
		//遍历删除所有相关的关联表的记录
		if(docs!=null) {
			for(Document doc: docs) {
				//删除关联数据
				BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs, doc);
			}
		}
		 //删除目标模型的记录
		return RdbUtil.deleteByKeyIds(conn, tableName, keyValues, keyId);
    }
	/**
    * 根据过滤条件删除记录对象 
    * @param modelId 模型ID
    * @param sqlWhere 过滤条件
    * @param params 参数列表
    * @return  int  返回删除的记录数量
    * @throws Exception 异常
    */
	@SuppressWarnings("unused")
	@Override
    public int deleteByFilters( String modelId,String sqlWhere,Object...params) throws Exception {
		int i =0;
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String tableName = businessModelConfig.getTableName();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		// This queries the physical table, not the model's base query, and sqlWhere follows a
		// fixed " where ", so it must be a bare condition on table columns such as "status=?".
		String sql = new StringBuilder("select * from ").append(tableName).append(" where ").append(sqlWhere).toString();
		List<Document> docs = RdbUtil.listDocs(conn, sql, params);
		for(Document doc:docs) {
			//删除关联数据
			BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs, doc);
		}
		// The delete reuses the same condition and params as the select, so it targets the rows
		// whose associated data was just removed.
		String deleteSql= new StringBuilder("delete from ").append(tableName).append(" where ").append(sqlWhere).toString();
		i = RdbUtil.executeUpdateSql(conn, deleteSql, params);
		return i;
	}

    /**
     * 获取模型查询SQL语句对应的记录数量
     * @param modelId 模型ID
     * @return  int  返回数据库查询结果的数量
     * @throws Exception 异常
     */
    
	@Override
    public int getCount( String modelId) throws Exception{
		P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		String sql = businessModelConfig.getFilters();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		sql = businessModelConfig.getFilters();
		// Example: "select count(*) as totalNum from (<base>) t"; the string result is parsed with
		// Integer.parseInt.
		sql = new StringBuilder("select count(*) as totalNum from (").append(sql).append(") t").toString();
		
		return Integer.parseInt(RdbUtil.getColumnValue(conn, sql));
    }

    /**
     * 删除全部的记录对象
     * @param modelId 模型ID
     * @return  int  返回删除成功的数量
     * @throws Exception 异常
     */
	@Override
    public int deleteAll( String modelId) throws Exception{
		// listAll returns alias-converted rows, which delete then matches by the first key column;
		// rows with a blank first key value are not deleted.
		List<Document> docs = this.listAll(modelId);
		return this.delete(modelId, docs);
    }
	/**
     * 业务模型不支持批量插入，调用时总是抛出异常
     * @param modelId 业务模型ID
     * @param docs 待批量插入保存的记录列表
     * @param commitNum 提交事务的频率
     * @return  int  不会正常返回
     * @throws Exception 异常
     */
	@Override
    public int batchInsert( String modelId,List<Document> docs,int commitNum) throws Exception{
    	// Always throws whatever the arguments, so business-model rows must go through save
    	// instead.
    	throw new Exception("错误:业务模型不支持批量插入操作,只有实体模理才支持批量插入");
    }
    
	/**
     * 获取指定KeyId对应的全部字段的Document对象
     * 
     * @param modelId 业务模型ID
     * @param keyValues 主键值，按照主键字段的定义顺序用逗号分隔
     * @return Document 返回的Document对象，如果不存在则返回null
     * @throws Exception 异常
     */
    @SuppressWarnings("unused")
	@Override
    public Document  getByKeyIdValues(String modelId, String keyValues)throws Exception {
    	// Trailing commas pad the value list so splitPreserveAllTokens yields enough tokens for
    	// every key column; e.g. "7" with keys "orgId,userId" gives "7" followed by empty tokens,
    	// so userId is compared with "".
    	keyValues = keyValues+",,,,,,,,,,,,,";
    	P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
		//获取数据模型配置的字段配置
		List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
		String sql = businessModelConfig.getFilters();
		Connection conn = RdbUtil.getConnection(businessModelConfig.getDbConnId());
		String keyIds = businessModelConfig.getKeyId();
		// A model without configured key columns cannot be looked up this way, and the exception
		// names the model id.
		if(StringUtils.isBlank(keyIds)) {
			throw new Exception(new StringBuilder("数据模型").append(modelId).append("的关键字段不能为空").toString());
		}
		String[] keyIdArray =  StringUtils.split(keyIds, ",");
		//主键对应的值列表
		String[] keyValueArray = StringUtils.splitPreserveAllTokens(keyValues, ",");
		String sqlWhere ="";
		//字符串类型主键值的绑定参数
		List<Object> sqlParams = new ArrayList<Object>();
		int i=0;
		// Key columns and values are paired by position, so keyValues must follow the order of the
		// configured key list.
		for(String keyId:keyIdArray) {
			//获取当前主键字段的类型
			String keyIdType="";
			// The column type is found by case-insensitive id match; if no column config matches,
			// keyIdType stays "" and the value is bound as a string.
			for(P_ModelColumnConfigEntry columnConfigEntry: businessModelColumnConfigs) {
				if(columnConfigEntry.getColId().equalsIgnoreCase(keyId)) {
					keyIdType = columnConfigEntry.getColType();
					break;
				}
			}
			//数值类型的格式拼接
			if(keyIdType.equalsIgnoreCase("int") ||keyIdType.equalsIgnoreCase("integer") ||keyIdType.equalsIgnoreCase("long") ||keyIdType.equalsIgnoreCase("float") ||keyIdType.equalsIgnoreCase("number") ||keyIdType.equalsIgnoreCase("bigint") ||keyIdType.equalsIgnoreCase("DECIMAL") ||keyIdType.equalsIgnoreCase("DOUBLE")) {
				// Numeric keys are written into the SQL as literals; an empty padded value fails
				// BigDecimal parsing and raises the exception from toNumericLiteral.
				String numericValue = toNumericLiteral(keyValueArray[i]);
				if(StringUtils.isBlank(sqlWhere)) {
					sqlWhere = new StringBuilder(String.valueOf(keyId)).append("=").append(numericValue).toString();
				}else {
					sqlWhere = new StringBuilder(sqlWhere).append(" and ").append(keyId).append("=").append(numericValue).toString();
				}
				
			}else {
				//字符串使用绑定参数
				if(StringUtils.isBlank(sqlWhere)) {
					sqlWhere = new StringBuilder(String.valueOf(keyId)).append("=?").toString();
				}else {
					sqlWhere = new StringBuilder(sqlWhere).append(" and ").append(keyId).append("=?").toString();
				}
				// Only non-numeric key values are collected here, in the same order as their ?
				// placeholders in sqlWhere.
				sqlParams.add(keyValueArray[i]);
			}
			i++;
		}
		
		sql = businessModelConfig.getFilters();
		// The compound key condition is applied to the wrapped base query, so key ids must be
		// column names visible in the subquery's result.
		sql = new StringBuilder("select * from (").append(sql).append(") t where ").append(sqlWhere).toString();
		
		Document doc = RdbUtil.getDoc(conn, sql.toString(), sqlParams.toArray());
		if(doc!=null) {
			List<Document> docs =new ArrayList<Document>();
			docs.add(doc);
			//查询结果的字段别名转换为字段ID
			ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
			//获取关联查询的数据
			BusinessModelDataParser.getAssociateData(businessModelConfig, businessModelColumnConfigs, docs);
		}
		return doc;
    }

    /**
     * 将数值类型主键值转换为SQL数值字面量
     * @param value 主键值
     * @return String 数值字面量
     * @throws Exception 主键值不是合法数值时抛出异常
     */
    private static String toNumericLiteral(String value) throws Exception {
    	// The value is trimmed and parsed as a BigDecimal, so only a number reaches the SQL text;
    	// toPlainString avoids exponent form, e.g. "1E+3" becomes "1000" and "0012.50" becomes
    	// "12.50".
    	try {
    		return new BigDecimal(value.trim()).toPlainString();
    	} catch (NumberFormatException e) {
    		// Only NumberFormatException is caught; it is rethrown as a plain Exception whose
    		// message contains the rejected value.
    		throw new Exception(new StringBuilder("主键值").append(value).append("不是合法的数值").toString());
    	}
    }
}
