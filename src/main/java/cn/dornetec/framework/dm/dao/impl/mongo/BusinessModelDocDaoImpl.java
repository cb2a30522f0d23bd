/*
 * Reads and writes MongoDB documents for a business data model, given only the model's id. Each
 * method looks up the business model config, its column configs and its entry model config through
 * ModelDaoFactory. The entry model supplies the connection id, database name and collection name.
 * The business model supplies the stored filter string, the default sort and the column list. Read
 * paths AND the model's filter with any caller filter, both built against the request context
 * document. Non-empty results then get alias ids rewritten to column ids and associated data
 * loaded. Writes convert alias ids and save associated data before storing each document, and
 * deletes remove associated data before each document.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.BusinessModelDataParser;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *     实现了数据模型数据存储的Dao层Bean逻辑
 *     mongodb数据库
 *     继承了通用的DAO持久层Bean类,并实现了基本定义的持久层接口
 *
 */
@BeanConfig(appId = "core", beanId = "ModelDocDao.M.R", beanName = "MongoDB业务数据模型Dao类",
        beanType = "Dao", hotMode = true,singleton = true,autowired = false)
public class BusinessModelDocDaoImpl  extends MongoBaseDao<Document> implements IModelDocDao {


    /**
     * 实现列举符合当前数据模型条件的所有数据的方法（不排序），
     *数据模型上配置的过滤条件会作为数据的过滤条件
     * <p>有多个过滤条件时会联合使用</p>
     * @param modelId 业务数据模型id
     * @return java.util.List<Document> 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public List<Document> listAll(String modelId) throws Exception {
        // Passes empty strings so the overload below treats both sort arguments as blank and falls
        // back to the model's configured sort field and direction.
        return this.listAll(modelId,"","");
    }

    /**
     *
     *实现列举符合当前数据模型条件的所有数据的方法（支持排序），
     *数据模型上配置的过滤条件会作为数据的过滤条件
     * <p>有多个过滤条件时会联合使用</p>
     *
     * @param modelId   业务数据模型id
     * @param orderBy   排序字段
     * @param sortDirection 排序方式 ASC\DESC
     * @return java.util.List<Document> 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public List<Document> listAll(String modelId, String orderBy, String sortDirection) throws Exception {
        // Every branch of the filter/sort if-else below assigns this, so by the size check it
        // holds whatever list MongoUtil returned.
        List<Document> dc=null;

        //获取业务数据模型配置信息
        //<p>P_ModelConfigEntry数据模型在数据库中的配置内容</p>
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        // 参数'排序字段'为空时,则采用P_ModelConfigEntry模型配置中的'排序字段'
        if(StringUtils.isBlank(orderBy)){
            // The caller's sort field wins; only a null, empty or whitespace-only value is
            // replaced by the model's configured one, which may itself be blank.
            orderBy=businessModelConfig.getSortField();
        }

        // 参数'排序方式'为空时,则采用P_ModelConfigEntry模型配置中的'排序方式'
        if(StringUtils.isBlank(sortDirection)){
            sortDirection=businessModelConfig.getSortDirection();
        }

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        // Location comes from the entry model, not the business model: the business model only
        // adds filters, sorting and column configs on top of that collection.
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        //获取业务数据模型统一过滤条件
        String filters=businessModelConfig.getFilters();

        // Sort flag passed to MongoUtil: 1 means ascending, -1 descending. For example "desc" or
        // "DESC" yields -1 because the comparison ignores case, while "ASC", "" or any other text
        // keeps 1.
        int sort=1;
        //当前数据模型中配置的过滤条件不为空时，则按照过滤条件来决定询的数据内容
        if(StringUtils.isNotBlank(filters)) {

            //当排序方式为'DESC'时，则按倒序排序，否则使用默认的升序排序
            if(sortDirection.equalsIgnoreCase("DESC")){sort=-1;}

            //设置查询的过滤条件
            Bson bson= MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),filters);

            //执行查询方法
            dc= MongoUtil.listDocs(MongoUtil.getMongoClient(dbConnId),dbName,collName,bson,orderBy,sort);
        }else {

            //当没有定义过滤条件时，则不使用设置过滤条件
            if(StringUtils.isBlank(orderBy)){
                // With no model filter and no sort field the whole collection is listed with no
                // ordering applied.
                dc= MongoUtil.listAllDocs(MongoUtil.getMongoClient(dbConnId),dbName,collName);
            }else{
                //当排序方式为'DESC'时，则按倒序排序，否则使用默认的升序排序
                if("DESC".equalsIgnoreCase(sortDirection)){sort=-1;}
                // The sorted listing takes a MongoCollection, so client, database name and
                // collection name are first resolved to one.
                dc= MongoUtil.listAllDocs(MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName),orderBy,sort);
            }
        }


        // Post-processing runs only for non-empty results, so the column config lookup is skipped
        // when nothing matched. Alias ids are rewritten before associated data is read, so the
        // association step receives documents that already carry column ids.
        if(dc.size()>0){

            //获取数据模型中的字段配置列表
            List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());

            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(dc,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,dc);
        }
        // Returns the list passed to the two post-processing calls; their return values, if any,
        // are not used.
        return dc;
    }

    /**
     * 实现根据过滤条件列举数据的方法（不支持排序操作）
     * @param modelId 业务数据模型id
     * @param filters 自定义过滤条件
     * @param params 可变参数列表
     * @return java.util.List<E> 结果列表
     * @throws Exception
     */
    @Override
    public List<Document> listByFilters(String modelId, String filters, Object... params) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        // Holds zero, one or two filter parts: the model's stored filter and the caller's filter.
        // They are later joined with AND.
        List<Bson> bsonArray=new ArrayList<>();

        //获取业务数据模型统一过滤条件
        String molderFilters=businessModelConfig.getFilters();
        //当模型中有统一过滤条件时，将其添加到过滤条件数组中。
        if(StringUtils.isNotBlank(molderFilters)){
            // The model's filter string is evaluated against the current request's context
            // document, the same input used for the caller filter below.
            Bson modelBson= MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters);
            bsonArray.add(modelBson);
        }

        //将自定义过滤条件也添加到过滤条件数组中
        if(StringUtils.isNotBlank(filters)){
            Bson bson=MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
            bsonArray.add(bson);
        }

        // Two query paths follow: an empty filter list lists the whole collection, otherwise the
        // parts are ANDed, e.g. model filter plus caller filter must both match.
        List<Document> docs;

        //按照是否有过滤条件执行不同的查询
        if(bsonArray.size()==0){
            //无过滤条件时则查询所有数据
            docs= MongoUtil.listAllDocs(MongoUtil.getMongoClient(dbConnId),dbName,collName);
        }else{
            //有过滤条件
            docs= MongoUtil.listDocs(MongoUtil.getMongoClient(dbConnId),dbName,collName,MongoFiltersUtil.getAndBsonByBsonArray(bsonArray));
        }

        // Same post-processing as listAll: alias id rewrite first, then associated data, only when
        // something matched.
        if(docs.size()>0){
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(docs,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,docs);
        }

        // Returns the list passed to the post-processing calls above.
        return docs;
    }

    /**
     * 实现根据过滤条件获取一条记录的方法
     * @param modelId 业务数据模型id
     * @param filters 过滤条件
     * @param params 可变参数列表
     * @return E 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public Document getByFilters(String modelId, String filters, Object... params) throws Exception {

        // A blank caller filter returns null before any config lookup, so this method never
        // selects a record by the model's filter alone.
        if(StringUtils.isBlank(filters)){
            return null;
        }
        Document doc=null;

        Bson andBson=null;

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        List<Bson> bsonArray=new ArrayList<>();

        //获取业务数据模型统一过滤条件
        String molderFilters=businessModelConfig.getFilters();
        //当模型中有统一过滤条件时，将其添加到过滤条件数组中。
        if(StringUtils.isNotBlank(molderFilters)){
            bsonArray.add(MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters));
        }

        //将自定义过滤条件也添加到过滤条件数组中
        if(StringUtils.isNotBlank(filters)){
            // This check always passes because blank filters returned earlier; the list therefore
            // ends with the caller's filter.
            bsonArray.add(MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters));
        }

        // bsonArray holds one entry (caller filter) or two (model filter, then caller filter),
        // combined with AND.
        andBson=MongoFiltersUtil.getAndBsonByBsonArray(bsonArray);

        //执行查询
        doc=MongoUtil.getDoc(MongoUtil.getMongoClient(dbConnId),dbName,collName,andBson);

        // A null result skips post-processing and is returned as null.
        if(doc!=null){
            // The single document is wrapped in a list because the alias and association helpers
            // take a list.
            List<Document> docs=new ArrayList<>();
            docs.add(doc);
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(docs,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,docs);
        }
        // Returns the same Document object that was placed in the wrapper list for
        // post-processing.
        return doc;
    }

    /**
     * 实现分页查询数据的方法
     * <p>此时实现了四类过滤条件的生效</p>
     *
     * @param modelId   业务数据模型id
     * @param defaultFilters 默认过滤条件
     * @param urlFilters urlFilters 来自url的静态过滤条件
     * @param searchFilters searchFilters 来自搜索框的过滤条件
     * @param orderBy   排序字段
     * @param sortDirection 排序方式 ASC\DESC
     * @param pageNo 当前页码
     * @param pageSize 页面大小
     * @param params 可变参数列表
     * @return IBasePageBean<Document> 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String urlFilters,String searchFilters , String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {

        String molderFilters="";

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());

        // Overwrites the empty-string initial value; may be null or blank, which the isNotBlank
        // check below handles.
        molderFilters = businessModelConfig.getFilters();

        // 参数'排序字段'为空时,则采用P_ModelConfigEntry模型配置中的'排序字段'
        if(StringUtils.isBlank(orderBy)){
            // As in listAll, a blank orderBy falls back to the model's configured sort field.
            orderBy=businessModelConfig.getSortField();
        }

        // 参数'排序方式'为空时,则采用P_ModelConfigEntry模型配置中的'排序方式'
        if(StringUtils.isBlank(sortDirection)){
            sortDirection=businessModelConfig.getSortDirection();
        }

        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        //获取对应的mongo集合
        MongoCollection<Document> mc= MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);

        //解析页面过滤条件
        Bson filters= MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters,searchFilters,defaultFilters);
        // Three outcomes follow: model filter blank gives the page filters alone (possibly null);
        // model filter set and page filters non-null gives the AND of both; page filters null
        // gives the model filter alone.
        Bson allBson;
        //解析数据模型上的配置的过滤条件,有三种过滤条件的组合
        if(StringUtils.isNotBlank(molderFilters)){
            // The page filters (url, search, default) are parsed without the context document, but
            // the model filter is evaluated against it.
            Bson modelBson= MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters);
            if(filters!=null) {
                allBson=Filters.and(filters,modelBson);
            }else{
                allBson=modelBson;
            }
        }else {
            allBson = filters;
        }

        // Bundles collection, combined filter, sort and paging for the inherited
        // MongoBaseDao.listByPage, which runs the paged query.
        MongoPageParams pageParams=new MongoPageParams();

        pageParams.setCollection(mc);
        pageParams.setFilters(allBson);
        pageParams.setOrderBy(orderBy);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        pageParams.setSortDirection(sortDirection);

        // The page bean comes from the base class; only its page documents are post-processed
        // here, not its totals.
        IBasePageBean<Document> pageBean = super.listByPage(pageParams,Document.class);

        List<Document> docs=pageBean.getPageDocs();
        // Post-processing is skipped on an empty page.
        if(docs.size()>0){
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(docs,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,docs);
        }

        // Sets the same list back on the page bean after post-processing.
        pageBean.setPageDocs(docs);

        return pageBean;
    }


    /**
     * 实现分页查询数据的方法
     * <p>此时实现了两类过滤条件的生效</p>
     *
     * @param modelId   业务数据模型id
     * @param filters   自定义过滤条件
     * @param orderBy   排序字段
     * @param sortDirection 排序方式 ASC\DESC
     * @param pageNo 当前页码
     * @param pageSize 页面大小
     * @param params 可变参数列表
     * @return IBasePageBean<Document> 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public IBasePageBean<Document> listByPage(String modelId, String filters, String orderBy, String sortDirection,
                                                  int pageNo, int pageSize, Object... params) throws Exception{
        String molderFilters="";

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());

        // May be null or blank; the isNotBlank check below then uses only the caller's filter.
        molderFilters = businessModelConfig.getFilters();

        // 参数'排序字段'为空时,则采用P_ModelConfigEntry模型配置中的'排序字段'
        if(StringUtils.isBlank(orderBy)){
            orderBy=businessModelConfig.getSortField();
        }

        // 参数'排序方式'为空时,则采用P_ModelConfigEntry模型配置中的'排序方式'
        if(StringUtils.isBlank(sortDirection)){
            sortDirection=businessModelConfig.getSortDirection();
        }

        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        //获取对应的mongo集合
        MongoCollection<Document> mc= MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);


        //使用自定义过滤条件创建bsonfilter
        Bson bsonfilters= MongoFiltersUtil.getBsonByFilters(AppContext.getContextDocument(),filters);

        //解析数据模型上的配置的过滤条件
        Bson allBson;
        // The caller filter above is built from AppContext's context document, while the model
        // filter here uses RequestUtil's; with a model filter both are joined with Filters.and.
        if(StringUtils.isNotBlank(molderFilters)){
            Bson modelBson= MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters);
            allBson=Filters.and(bsonfilters,modelBson);
        }else {
            allBson = bsonfilters;
        }

        MongoPageParams pageParams=new MongoPageParams();

        pageParams.setCollection(mc);
        pageParams.setFilters(allBson);
        pageParams.setOrderBy(orderBy);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        pageParams.setSortDirection(sortDirection);

        // Paged query through the inherited MongoBaseDao.listByPage, as in the other overload.
        IBasePageBean<Document> pageBean = super.listByPage(pageParams,Document.class);
        List<Document> docs=pageBean.getPageDocs();
        // Post-processing mirrors the other listByPage overload and runs only on a non-empty page.
        if(docs.size()>0){
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(docs,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,docs);
        }
        pageBean.setPageDocs(docs);

        return pageBean;
    }

    /**
     * 实现根据数据模型id和文档id获取一条记录的方法
     * @param modelId 业务数据模型id
     * @param _id 文档id
     * @return Document 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public Document getById(String modelId, String _id) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);

        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());

        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());

        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        // Looks the document up by _id only; the model's stored filter is not applied on this
        // path.
        Document doc=MongoUtil.getDocById(MongoUtil.getMongoClient(dbConnId),dbName,collName,_id);
        // A missing document skips post-processing and null is returned.
        if(doc!=null){
            List<Document> docs=new ArrayList<>();
            docs.add(doc);
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.readAliasIdToColId(docs,businessModelColumnConfigs);

            //读关联数据
            BusinessModelDataParser.getAssociateData(businessModelConfig,businessModelColumnConfigs,docs);
        }

        return doc;
    }


    /**
     * 实现向单行记录插入数据的方法
     * @param modelId 业务数据模型id
     * @param doc 待插入的数据
     * @return E 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public Document save(String modelId, Document doc) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        //处理id和别名id
        //将column_alias_id中配置的字段别名，替换成字段对应的id
        ColumnAliasIdTransform.saveAliasIdToColId(doc,businessModelColumnConfigs);

        //处理关联数据
        BusinessModelDataParser.saveAssociateDataToModel(businessModelConfig,businessModelColumnConfigs,doc);

        // Before storing, alias ids are converted to column ids and associated data is saved from
        // the document; the result is whatever MongoUtil.save returns.
        return MongoUtil.save(MongoUtil.getMongoClient(dbConnId),dbName,collName,doc);
    }


    /**
     * 实现批量向数据库中插入/修改数据的方法
     * 并且提供对数据模型的关联列表进行读和写的操作
     * @param modelId 业务数据模型id
     * @param docs 待插入的数据
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int save(String modelId, List<Document> docs) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名、数据库连接id
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        // The collection is resolved once and reused for every document in the loop.
        MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);

        int i=0;
        // Each document goes through the same steps as the single-document save: alias id
        // conversion, associated data save, then the write.
        for (Document doc:docs) {
            //处理id和别名id
            //将column_alias_id中配置的字段别名，替换成字段对应的id
            ColumnAliasIdTransform.saveAliasIdToColId(doc,businessModelColumnConfigs);

            //处理关联数据
            BusinessModelDataParser.saveAssociateDataToModel(businessModelConfig,businessModelColumnConfigs,doc);
            MongoUtil.save(mc,doc);
            // Counts documents processed, not confirmed writes; 3 documents give 3 when no
            // exception occurs. An exception stops the loop with earlier documents already saved.
            i++;
        }
        return i;
    }

    /**
     * 实现批量删除数据库中数据的方法
     * 并且提供对数据模型的关联列表进行读和写的操作
     * @param modelId 业务数据模型id
     * @param docs 待删除得到数据
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int delete(String modelId, List<Document> docs) throws Exception {
        int i = 0;
        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();
        // The collection is resolved once and reused for each delete in the loop.
        MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);

        // For each document the associated data is deleted first, then the document; the result
        // sums the counts returned by deleteByDoc.
        for (Document doc:docs) {

            //删除原有关联数据
            BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs,doc);

            //删除数据
            i += MongoUtil.deleteByDoc(mc, doc);

        }
        return i;
    }


    /**
     * 实现根据文档对象删除单个数据的方法
     * 并且提供对数据模型的关联列表进行读和写的操作
     * @param modelId 业务数据模型id
     * @param doc 待删除的数据
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int delete(String modelId, Document doc) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        // Associated data deletion is skipped for a null document, but the delete call below still
        // receives it.
        if(doc!=null){
            //删除原有关联数据
            BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs,doc);
        }

        // Returns the count reported by MongoUtil.deleteByDoc.
        return MongoUtil.deleteByDoc(MongoUtil.getMongoClient(dbConnId),dbName,collName,doc);
    }

    /**
     * 实现根据文档id列表删除数据的方法
     * 并且提供对数据模型的关联列表进行读和写的操作
     * @param modelId 业务数据模型id
     * @param _ids 文档id列表
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int deleteByIds(String modelId, String _ids) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);

        int i=0;
        // The ids arrive as one string and are resolved to documents by MongoUtil; a null result
        // makes the method return 0.
        List<Document> docs=MongoUtil.listDocsByIds(mc,_ids);
        if(docs!=null){
            for (Document doc:docs
                 ) {
                //删除原有关联数据
                BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs,doc);

                // Each fetched document has its associated data deleted before it is removed, and
                // the removal counts are summed.
                i += MongoUtil.deleteByDoc(mc, doc);
            }
        }else{
            return i;
        }
        return i;
    }


    /**
     * 实现根据过滤条件删除数据
     * 并且提供对数据模型的关联列表进行读和写的操作
     * @param modelId 业务数据模型id
     * @param filters 自定义过滤条件
     * @param params 可变参数列表
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int deleteByFilters(String modelId, String filters, Object... params) throws Exception {

        // A blank caller filter deletes nothing and returns 0, so the model filter alone never
        // drives a delete here.
        if(StringUtils.isBlank(filters)){
            return 0;
        }
        int i=0;

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获取业务数据模型字段配置列表
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(businessModelConfig.getId());
        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();

        MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName,collName);

        List<Bson> bsonArray=new ArrayList<>();

        //获取业务数据模型统一过滤条件
        String molderFilters=businessModelConfig.getFilters();
        //当模型中有统一过滤条件时，将其添加到过滤条件数组中。
        if(StringUtils.isNotBlank(molderFilters)){
            bsonArray.add(MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters));
        }

        //将自定义过滤条件也添加到过滤条件数组中
        if(StringUtils.isNotBlank(filters)){
            // This check always passes since blank filters returned earlier; the AND below
            // therefore always includes the caller's filter.
            bsonArray.add(MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters));
        }

        Bson bson=MongoFiltersUtil.getAndBsonByBsonArray(bsonArray);

        // Matching documents are fetched first so each one's associated data can be deleted before
        // the document itself is removed one by one.
        List<Document> docs = MongoUtil.listDocs(mc,bson);

        for (Document doc:docs
        ) {
            //删除原有关联数据
            BusinessModelDataParser.deleteAssociateData(businessModelConfig, businessModelColumnConfigs,doc);
            i += MongoUtil.deleteByDoc(mc,doc);
        }
        // Sum of the per-document delete counts; 0 when nothing matched.
        return i;
    }

    /**
     * 根据modelId返回业务数据模型所对应的数据原型的数据集合的文档数
     * @param modelId 业务数据模型id
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int getCount(String modelId) throws Exception {

        //获取业务数据模型配置信息
        P_ModelConfigEntry businessModelConfig = ModelDaoFactory.getModelConfig(modelId);

        //获取业务数据模型对应的数据原型配置信息
        P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(businessModelConfig.getEntryModelId());
        //获取当前数据模型所对应的数据原型的表名（或集合名）,及所在的数据库名
        String dbName=entryModelConfig.getDbName();
        String collName=entryModelConfig.getTableName();
        String dbConnId=entryModelConfig.getDbConnId();
        //获取当前数据模型的过滤条件
        Bson bson=null;
        // Only the model's stored filter limits the count; there is no caller filter on this path.
        String molderFilters=businessModelConfig.getFilters();
        if(StringUtils.isNotBlank(molderFilters)){
            bson=MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(),molderFilters);
        }
        // bson stays null when the model has no filter, and is passed to MongoUtil.getCount as
        // null.
        return MongoUtil.getCount(MongoUtil.getMongoClient(dbConnId),dbName,collName,bson);
    }

    /**
     * 删除当前数据模型所对应的数据原型中全部的数据
     * 同时也将删除各种关联的列表中的数据
     * @param modelId 业务数据模型id
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int deleteAll(String modelId) throws Exception {
        // listAll applies the model's stored filter, so only matching documents are deleted; they
        // also pass through alias rewriting and association reading before delete receives them.
        List<Document> docs = listAll(modelId);
        // Each listed document gets its associated data deleted and is then removed, as in
        // delete(modelId, docs).
        return delete(modelId,docs);
    }

    /**
     * Mongo目前不支持该操作
     * @param modelId 业务数据模型id
     * @param docs 待插入的数据
     * @param commitNum 提交条数
     * @return int 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public int batchInsert(String modelId, List<Document> docs, int commitNum) throws Exception {
        // Every call throws; no data is read or written.
        throw new Exception("错误:业务模型不支持批量插入");
    }

    /**
     * Mongo目前不支持联合键值查询
     * @param modelId 业务数据模型id
     * @param keyValues key、value的json串
     * @return Document 返回结果
     * @throws Exception 抛出的异常
     */
    @Override
    public Document getByKeyIdValues(String modelId, String keyValues) throws Exception {
        // Every call throws; key/value lookup is not available for this store.
        throw new Exception("mongodb不支持此操作");
    }


}
