/*
 * Reads, pages, saves and deletes rows of a relational table on behalf of an entity model. Each
 * method first resolves the model config through ModelDaoFactory to get the table name, data
 * source id and key column(s), then obtains a connection from RdbUtil. Read paths pass returned
 * rows through ColumnAliasIdTransform with the model's column configs and then let
 * BusinessModelDataParser attach associated data. Write paths convert alias ids to column ids
 * before writing, and the delete paths that use BusinessModelDataParser delete associated data
 * before the rows themselves. Order-by text and sort direction are validated before they are
 * spliced into SQL text.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbFiltersUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.BusinessModelDataParser;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.EntryModelColumnsParser;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.sql.Connection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * RDB实体数据模型Doc操作实现类
 * @Description: 本类用于操作<业务数据模型>实体模型Doc对象数据集合，本类会执<业务数据模型>中的业务规则与事件方法，
 * 本类的方法可以自由组合调用
 * @Class: EntryModelDocDaoImpl
 *
 */
@BeanConfig(appId="core",beanId="ModelDocDao.R.E",beanName="RDB实体数据模型Dao类",beanType="Dao",autowired = false,singleton = true, hotMode = true)
public class EntryModelDocDaoImpl extends RdbBaseDao<Document> implements IModelDocDao {

    /**
     * Accepts a comma-separated list of names made of letters, digits, underscore, dollar or dot,
     * each optionally followed by asc or desc in any case, with free whitespace around the items;
     * for example "t.name desc, id" matches, while "name(1)" or "id;x" does not.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*[\\p{L}\\p{N}_$.]+(\\s+(?i:asc|desc))?\\s*(,\\s*[\\p{L}\\p{N}_$.]+(\\s+(?i:asc|desc))?\\s*)*$");

    /**
     * Returns orderBy unchanged (not trimmed) when it is blank or matches ORDER_BY_PATTERN, and
     * otherwise throws IllegalArgumentException; callers run it before the value is appended to an
     * order-by clause.
     */
    private static String checkOrderBy(String orderBy) {
        if (StringUtils.isNotBlank(orderBy) && !ORDER_BY_PATTERN.matcher(orderBy).matches()) {
            throw new IllegalArgumentException("invalid orderBy");
        }
        return orderBy;
    }

    /**
     * Blank input, including null, is returned as is; otherwise the trimmed value must equal asc
     * or desc ignoring case, so " DESC " comes back as "DESC" and "down" throws
     * IllegalArgumentException.
     */
    private static String checkSortDirection(String sortDirection) {
        if (StringUtils.isBlank(sortDirection)) {
            return sortDirection;
        }
        String direction = sortDirection.trim();
        if (!"asc".equalsIgnoreCase(direction) && !"desc".equalsIgnoreCase(direction)) {
            throw new IllegalArgumentException("invalid sortDirection");
        }
        return direction;
    }

    /**
     * 获取所有实体数据
     * @param modelId 源模型
     * @return Document列表
     * @throws Exception
     */
    public List<Document> listAll(String modelId)throws  Exception{
        // Empty order and direction both pass the checks and add no ordering.
        return this.listAll(modelId,"","");
    }



    /**
     * 获取所有实体数据
     * @param modelId 源模型
     * @param orderBy 排序字段名称，多个字段名称以逗号分隔
     * @param sortDirection 排序方式，asc为升序，desc为降序
     * @return Document列表
     * @throws Exception
     */
    public List<Document> listAll(String modelId, String orderBy, String sortDirection)throws  Exception{
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();

        List<Document> docs=null;
        // Both values are checked before a connection is obtained, so invalid input fails without
        // touching the data source.
        orderBy=checkOrderBy(orderBy);
        sortDirection=checkSortDirection(sortDirection);
        Connection conn= RdbUtil.getConnection(jndiConfigId);
        docs=RdbUtil.listAllDocs(conn,tableName,"*", orderBy,sortDirection);

        // Column configs are loaded only when rows came back; an empty result is returned without
        // alias conversion or associated-data lookup.
        if(docs.size()>0){
            List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            // Converts each document's keys in place using the model's column configs, before
            // BusinessModelDataParser receives the same, already converted list.
            ColumnAliasIdTransform.readAliasIdToColId(docs,modelColumnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,modelColumnConfigs,docs);
        }

        return docs;
    }



	/**
	 * 以where的SQL语句作为过滤条件取数据
	 * @param modelId 源模型
	 * @param sqlWhere where的SQL条件语句
	 * @param params 参数值，按sqlWhere中的“?”顺序填入
	 * @return List<Document> 列表集合
	 * @throws Exception
	 */
	public List<Document> listByFilters(String modelId,String sqlWhere,Object...params)throws Exception{
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String jndiConfigId=modelConfig.getDbConnId();
        String tableName=modelConfig.getTableName();
        List<Document> docs=null;

        // A blank condition leaves no where keyword, so the query selects every row; a non-blank
        // one gets "where " prefixed, e.g. "age>?" becomes "where age>?", with params filling its
        // placeholders in order.
        sqlWhere=sqlWhere.trim();
        if(StringUtils.isNotBlank(sqlWhere)){
            sqlWhere=new StringBuilder("where ").append(sqlWhere).toString();   //链接where
        }

        Connection conn= RdbUtil.getConnection(jndiConfigId);
        StringBuilder sql= new StringBuilder();
        // For table T and condition age>? this yields "select * from T where age>?".
        sql.append("select * from ").append(tableName).append(" ").append(sqlWhere);
        docs= RdbUtil.listDocs(conn,sql.toString(),params);

        // As in listAll, conversion and associated data run only for a non-empty result.
        if(docs.size()>0){
            List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(docs,modelColumnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,modelColumnConfigs,docs);
        }

        return docs;
	}



    /**
     * 获取源模型分页数据，针对页面查询条件做查询处理(注意SQL语句注入等安全问题)
     * @param modelId 源模型
     * @param defaultFilters 默认的过滤条件，有一个过滤条件 col:value，例： age:23
      * @param urlFilters url方式传递过来的查询条件，例：  filter_and_age=23&filter_and_sex=男&filter_or_age=21
     * @param searchFilters key,vlaue格式的查询条件,例：age:15,sex:女
     * @param orderBy 排序字段名称，多个字段名称以逗号分隔
     * @param sortDirection 排序方式，asc为升序，desc为降序
     *  @param  pageNo  当前页。
     *  @param  pageSize  每页多少数据。
     * @param params  查询条件中？的参数值列表,支持自定义参数？ 功能stationSqlWhere:cpys.id=? 对应参数：1
     * @return 源模型的分页数据列表
     * @throws Exception
     */
    public IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String urlFilters, String searchFilters, String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName= modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);

        // Column configs are needed before the query here, to build the select list, so they are
        // loaded whether or not any rows come back.
        List<P_ModelColumnConfigEntry> columnConfigs= ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());

        // With no caller ordering, the model's key column(s) become the order; this default is
        // applied before validation, so a composite key such as "id,age" is checked too and
        // matches ORDER_BY_PATTERN.
        if(StringUtils.isBlank(orderBy)){
            orderBy=modelConfig.getKeyId();
        }
        orderBy=checkOrderBy(orderBy);
        sortDirection=checkSortDirection(sortDirection);

        String orderByStr="";
        if(StringUtils.isNotBlank(orderBy)){
            StringBuilder orderBySql= new StringBuilder();
            // Direction is appended once after the whole list, so orderBy "id,age" with "desc"
            // gives " order by id,age desc "; a null direction becomes empty through
            // defaultString.
            orderBySql.append(" order by ").append(orderBy).append(" ").append(StringUtils.defaultString(sortDirection)).append(" ");
            orderByStr=orderBySql.toString();
        }
        //添加查询过滤条件
        String sqlWhere=RdbFiltersUtil.parserPageFiltersToAndSqlWhere(urlFilters,searchFilters,defaultFilters);

        StringBuilder selectFields=new StringBuilder();
        // Selects exactly the configured columns, comma-joined in config order, e.g. configs id,
        // name, age give "id,name,age"; with no configs the field list is empty.
        for (P_ModelColumnConfigEntry columnConfig : columnConfigs) {
            if(selectFields.length()==0){
                selectFields.append(columnConfig.getColId());
            }else{
                selectFields.append(",").append(columnConfig.getColId());
            }
        }

        RdbPageParams pageParams=new RdbPageParams();
        pageParams.setConn(conn);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        pageParams.setSelectFields(selectFields.toString());
        pageParams.setSqlWhere(sqlWhere);
        pageParams.setTableName(tableName);
        pageParams.setOrderBy(orderByStr);
        pageParams.setQueryParams(params);                 //查询条件中？的参数值列表,支持自定义参数？ 功能stationSqlWhere:cpys.id=? 对应参数：1
        // The inherited RdbBaseDao paging runs the query described by pageParams; the page docs it
        // returns are post-processed and set back on the same bean.
        IBasePageBean<Document> pageBean = super.listByPage(pageParams,Document.class);
        //别名转换为字段名称
        List<Document> docs=pageBean.getPageDocs();

        if(docs.size()>0){
            ColumnAliasIdTransform.readAliasIdToColId(docs,columnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,columnConfigs,docs);
        }

        // The same list object is written back after its documents were converted in place.
        pageBean.setPageDocs(docs);
        return pageBean;
    }




    /**
     * 获取源模型分页数据
     * @param modelId 源模型
     * @param sqlWhere where的SQL条件语句 ,不带where,查询条件中？的用参数值代替。例： age:23
     * @param orderBy 排序字段名称，多个字段名称以逗号分隔
     * @param sortDirection 排序方式，asc为升序，desc为降序
     *  @param  pageNo  当前页。
     *  @param  pageSize  每页多少数据。
     * @param params  查询条件中？的参数值列表 支持自定义功能stationSqlWhere:cpys.id=? 对应参数：1
     * @return 源模型的分页数据列表
     * @throws Exception
     */
    public IBasePageBean<Document> listByPage(String modelId, String sqlWhere, String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName= modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);

        // Unlike the filter-based overload, no key-column default is applied here, so a blank
        // orderBy yields no order-by clause at all.
        orderBy=checkOrderBy(orderBy);
        sortDirection=checkSortDirection(sortDirection);
        String orderByStr="";
        if(StringUtils.isNotBlank(orderBy)){
            StringBuilder orderBySql= new StringBuilder();
            orderBySql.append(" order by ").append(orderBy).append(" ").append(StringUtils.defaultString(sortDirection)).append(" ");
            orderByStr=orderBySql.toString();
        }

        RdbPageParams pageParams=new RdbPageParams();
        pageParams.setConn(conn);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        // Selects all columns and uses the caller's sqlWhere as given, with no filter parsing and
        // no configured column list.
        pageParams.setSelectFields("*");
        pageParams.setSqlWhere(sqlWhere);
        pageParams.setTableName(tableName);
        pageParams.setOrderBy(orderByStr);
        pageParams.setQueryParams(params);                 //查询条件中？的参数值列表 支持自定义功能stationSqlWhere:cpys.id=? 对应参数：1
        IBasePageBean<Document> pageBean = super.listByPage(pageParams,Document.class);
        //别名转换为字段名称
        List<Document> docs=pageBean.getPageDocs();

        if(docs.size()>0){
            // Column configs are fetched only when the page has rows.
            List<P_ModelColumnConfigEntry> columnConfigs= ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());

            ColumnAliasIdTransform.readAliasIdToColId(docs,columnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,columnConfigs,docs);
        }

        pageBean.setPageDocs(docs);
        return pageBean;
    }



    /**
     * 通过实体对象的keyId取实体数据
     * @param modelId 模型数据
     * @param keyValue key值
     * @return Document
     * @throws Exception
     */
    public Document getById(String modelId, String keyValue) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn= RdbUtil.getConnection(jndiConfigId);
        String keyId=modelConfig.getKeyId();
        // Only the first key column is used, so for a composite key "id,age" the lookup matches
        // keyValue against id alone.
        String[] keyIdArray = StringUtils.split(keyId, ",");
        if (keyIdArray.length > 0) {
            keyId = keyIdArray[0];
        }

        Document doc=RdbUtil.getDocByKeyId(conn,tableName,"*",keyValue,keyId);

        // A missing row returns null without loading column configs.
        if(doc!=null){
            List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(doc,modelColumnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,modelColumnConfigs,doc);
        }

        return doc;
    }



    /**
     * 以where的SQL语句作为过滤条件取数据
     * @param modelId 源模型
     * @param sqlWhere where的SQL条件语句
     * @param params 参数值，按sqlWhere中的“?”顺序填入
     * @return Document
     * @throws Exception
     */
    public Document getByFilters(String modelId,String sqlWhere,Object...params)throws  Exception{
        // A blank condition returns null before any config lookup or connection, so no select
        // without a condition is run.
        if(StringUtils.isBlank(sqlWhere)){
             return null;
        }
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);
        // The condition follows " where " directly; only a non-null result from RdbUtil.getDoc is
        // converted and enriched.
        String sql=new StringBuilder("select * from ").append(tableName).append(" where ").append(sqlWhere).toString();
        Document doc=RdbUtil.getDoc(conn,sql,params);

        if(doc!=null){
            List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(doc,modelColumnConfigs);
            //业务模型中取关联数据
            BusinessModelDataParser.getAssociateData(modelConfig,modelColumnConfigs,doc);
        }

        return doc;
    }



    /**
     * 保存实体对象
     * @param modelId 模型数据
     * @param doc 业务模型data数据（尽量不要使用外部模型的数据，只能用本模型的数据进行保存）
     * @return Document
     * @throws Exception
     */
    public Document save(String modelId, Document doc) throws Exception {

        //1、业务数据预处理
        EntryModelColumnsParser.deleteRedundantField(modelId,doc);

        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn= RdbUtil.getConnection(jndiConfigId);
        String keyIds=modelConfig.getKeyId();

        List<P_ModelColumnConfigEntry> businessModelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // The conversion works on the caller's doc itself, so the returned doc carries column ids
        // rather than the keys the caller passed in.
        ColumnAliasIdTransform.saveAliasIdToColId(doc,businessModelColumnConfigs);   //别名ID转换为列ID

        //2、业务模型中关联数据保存
        BusinessModelDataParser.saveAssociateDataToModel(modelConfig,businessModelColumnConfigs,doc);

        //3、业务数据保存
        int saved=RdbUtil.saveDoc(conn,tableName,doc,keyIds);

        // Returns the converted doc when saveDoc reports at least one affected row and null
        // otherwise; associated-data saving has already run by then in either case.
        if(saved>0){
            return doc;
        }else{
            return null;
        }
    }





    /**
     * 批量保存实体对象
     * @param modelId 模型数据
     * @param docs 业务模型data数据列表（尽量不要使用外部模型的数据，只能用本模型的数据进行保存）
     * @return 处理的实体数量
     * @throws Exception
     */
    public int save(String modelId,List<Document> docs)throws Exception{
        // The count rises for each doc handed to save, whether or not that save returned null; an
        // exception stops the loop and propagates.
        int count=0;
        for(Document doc:docs){
            save(modelId,doc);
            count++;
        }
        return count;
    }

    /**
     * 删除实体对象
     * @param modelId 模型数据
     * @param docs Document 对象列表
     * @return 删除成功的实体数量
     * @throws Exception
     */
    public int delete(String modelId, List<Document> docs) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn= RdbUtil.getConnection(jndiConfigId);
        String keyIds=modelConfig.getKeyId();

        List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // One connection and one config lookup serve the whole list; for each doc its associated
        // data is deleted first, then the row by the model's key columns, and the per-row counts
        // are summed.
        int deleted=0;
        for(Document doc:docs){
            //删除业务模型中的关联业务数据
            BusinessModelDataParser.deleteAssociateData(modelConfig,modelColumnConfigs,doc);
            deleted=deleted+RdbUtil.deleteByDoc(conn,tableName,doc,keyIds);
        }

        return deleted;
    }


    /**
     * 删除实体对象
     * @param modelId 模型数据
     * @param doc Document 对象
     * @return 删除成功的实体数量
     * @throws Exception
     */
    public int delete(String modelId, Document doc) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);
        String keyIds=modelConfig.getKeyId();

        List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        //删除业务模型中的关联业务数据
        BusinessModelDataParser.deleteAssociateData(modelConfig,modelColumnConfigs,doc);

        // Returns RdbUtil's affected-row count for this one doc, after its associated data has
        // been deleted.
        return RdbUtil.deleteByDoc(conn,tableName,doc,keyIds);
    }


    /**
     * 通过keyId字段值，删除对象，理论上只能用户keyId为单个字段的表
     * @param modelId 模型数据
     * @param keyValues 要删除的数据KeyId列表，多个keyId用逗号分隔
     * @return 删除成功的实体数量
     * @throws Exception
     */
    public int deleteByIds(String modelId, String keyValues) throws Exception {
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);
        String keyId= modelConfig.getKeyId();
        // Only the first configured key column is used; keyValues is passed on as the
        // comma-separated list, e.g. "3,7,9" matched against column id.
        String[] keyIdArray = StringUtils.split(keyId, ",");
        if (keyIdArray.length > 0) {
            keyId = keyIdArray[0];
        }

        List<P_ModelColumnConfigEntry> businessModelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());

        //删除业务模型中的关联业务数据
        boolean executeDeleteEvent=false;
        //查看是否要执行延时删除事件与业务规则,若有，将要删除的数据先取出来，然后删除数据库中数据
        List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // Stops at the first column config that has a delete event code; if none has one, the rows
        // are deleted without being loaded first.
        for(P_ModelColumnConfigEntry modelColumnConfig:modelColumnConfigs){
            if(StringUtils.isNotBlank(modelColumnConfig.getDeleteEventCode())){
                executeDeleteEvent=true;
                break;
            }
        }

        if(executeDeleteEvent){
            //查看是否要执行延时删除事件与业务规则,若有，将要删除的数据先取出来，然后删除数据库中数据
            List<Document> docs =RdbUtil.listDocsByKeyIds(conn,tableName,keyValues,keyId);
            if(docs!=null){
                for(Document doc:docs){
                    BusinessModelDataParser.deleteAssociateData(modelConfig,businessModelColumnConfigs,doc);
                }
            }
        }

        // The result is the count from deleteByKeyIds alone; associated-data deletions are not
        // included.
        return RdbUtil.deleteByKeyIds(conn,tableName,keyValues,keyId);
    }





    /**
     * 以where的SQL语句作为过滤条件删除数据
     * @param modelId 源模型
     * @param sqlWhere where的SQL条件语句
     * @param params 参数值，按sqlWhere中的“?”顺序填入
     * @return 删除的数据个数
     * @throws Exception
     */
	public int deleteByFilters(String modelId,String sqlWhere,Object...params)throws Exception{
        // A blank condition returns 0 before any lookup or connection, so nothing is deleted.
        if(StringUtils.isBlank(sqlWhere)){
            return 0;
        }

        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);

        //删除业务模型中的关联业务数据
        boolean executeDeleteEvent=false;
        //查看是否要执行延时删除事件与业务规则,若有，将要删除的数据先取出来，然后删除数据库中数据
        List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        for(P_ModelColumnConfigEntry modelColumnConfig:modelColumnConfigs){
            if(StringUtils.isNotBlank(modelColumnConfig.getDeleteEventCode())){
                executeDeleteEvent=true;
                break;
            }
        }

        if(executeDeleteEvent){
            //查看是否要执行延时删除事件与业务规则,若有，将要删除的数据先取出来，然后删除数据库中数据
            String sql= new StringBuilder("select * from ").append(tableName).append(" where ").append(sqlWhere).toString();
            List<Document> docs =RdbUtil.listDocs(conn,sql,params);

            for(Document doc:docs){
                BusinessModelDataParser.deleteAssociateData(modelConfig,modelColumnConfigs,doc);
            }
        }

	    return RdbUtil.deleteBySqlWhere(conn,tableName,sqlWhere,params);
	}




    /**
     * 删除所有实体数据
     * @param modelId 源模型
     * @return  删除的数据个数
     * @throws Exception
     */
    public int deleteAll(String modelId)throws Exception{
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);
        // Goes straight to RdbUtil.deleteAll, with no associated-data deletion and no delete-event
        // check, unlike the other delete methods.
        return RdbUtil.deleteAll(conn,tableName);
    }




    /**
     * 批量插入数据
     * @param modelId 模型数据
     * @param docs 数据列表
     * @param commitNum 每隔多少条提交一次
     * @return insertNum 插入的数据量
     * @throws Exception
     */
    public int batchInsert(String modelId, List<Document> docs, int commitNum) throws Exception {

        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();
        Connection conn=RdbUtil.getConnection(jndiConfigId);

        List<P_ModelColumnConfigEntry> businessModelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());

        //修改别ID转换为列ID
        for(Document doc:docs){
            // Only alias conversion is applied here; unlike save, redundant fields are not removed
            // and associated data is not saved before the insert.
            ColumnAliasIdTransform.saveAliasIdToColId(doc, businessModelColumnConfigs);
        }

        // commitNum goes through unchanged to RdbUtil.batchInsert, and its result is returned as
        // is.
        int inserted=RdbUtil.batchInsert(conn,tableName,docs,commitNum);

        return  inserted;
    }


    /**
     * 获取表记录数
     * @param modelId 业务模型数据对象
     * @return count 数量，出错时返回0
     */
    public int getCount(String modelId) {
        try{
            P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
            String tableName=modelConfig.getTableName();
            String jndiConfigId=modelConfig.getDbConnId();
            Connection conn=RdbUtil.getConnection(jndiConfigId);

            StringBuilder sql=new StringBuilder("select count(*) as totalNum from ").append(tableName);
            // The count comes back as a string and is parsed with Integer.parseInt; a parse
            // failure is caught like any other exception.
            return Integer.parseInt(RdbUtil.getColumnValue(conn,sql.toString()));
        }catch (Exception e){
            // Every exception is logged and swallowed, so a result of 0 can mean an empty table or
            // a failure.
            ExceptionUtil.log(e);
        }
        return  0;
    }


    /**
     * 通过实体模型的keyId值取实体数据对象（支持多个keyId值获取实体数据对象）
     * @param modelId 模型数据
     * @param keyValues key值，多个键值以逗号分隔,keyId:id,keyIdValues:1 实例 1。keyId:id,age 实例 1,13
     * @return Document
     * @throws Exception
     */
    public Document getByKeyIdValues(String modelId, String keyValues) throws Exception {
        // Twelve extra commas give at least 13 tokens after splitPreserveAllTokens, so indexing
        // below stays in bounds for up to 13 key columns, and missing values become empty strings;
        // for keyIds "id,age" and keyValues "1", paramsDoc becomes {id:"1", age:""}.
        String tmpKeyValue=keyValues+",,,,,,,,,,,,";

        //1、获取模型数据
        P_ModelConfigEntry modelConfigEntry=ModelDaoFactory.getEntryModelConfig(modelId);
        String keyIds=modelConfigEntry.getKeyId();
        String tableName=modelConfigEntry.getTableName();
        String datasourceId=modelConfigEntry.getDbConnId();
        String[] keyIdArray = StringUtils.split(keyIds, ",");
        String[] keyValueArray = StringUtils.splitPreserveAllTokens(tmpKeyValue, ",");

        //按顺序将keyId字段与对应的键值放入查询参数
        Document paramsDoc=new Document();
        int keyValueIndex=0;
        for(String keyId:keyIdArray){
            paramsDoc.put(keyId,keyValueArray[keyValueIndex]);
            keyValueIndex++;
        }

        Connection conn=RdbUtil.getConnection(datasourceId);
        Document doc = RdbUtil.getDocByKeyIds(conn,tableName,paramsDoc,keyIds);

        // When no row matches, an empty Document is returned rather than null, unlike getById and
        // getByFilters.
        if(doc==null){
            doc=new Document();
        }else{
            List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsById(modelConfigEntry.getId());
            //转换取出的字段名称
            ColumnAliasIdTransform.readAliasIdToColId(doc,modelColumnConfigs);
            //取出业务模型中其他关联数据配置
            BusinessModelDataParser.getAssociateData(modelConfigEntry,modelColumnConfigs,doc);
        }

        return doc;
    }





}
