/*
 * Reads and writes documents for a data model stored in MongoDB. Each operation first resolves the
 * model id to its configuration, which supplies the connection id, database name and collection
 * name, and then calls MongoUtil against that collection. Results that are read, and documents
 * that are saved, pass through ColumnAliasIdTransform together with the model's column configs.
 * Saves also drop fields that the model does not define. Filter strings are parsed into Bson
 * together with the request context document from RequestUtil, so the filter-based calls depend on
 * the current request's state.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.EntryModelColumnsParser;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import com.mongodb.client.MongoCollection;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 实体模型增、删、改、查等最基础的操作Dao接口类实现
 */
@BeanConfig(appId = "core", beanId = "ModelDocDao.M.E",
        beanName = "MongoDB实体数据模型Dao类",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class EntryModelDocDaoImpl extends MongoBaseDao<Document> implements IModelDocDao {

    @Override
    public List<Document> listAll(String modelId) throws Exception {
        // Blank order and direction make the overload below take its unsorted branch, so the
        // direction is never read.
        return listAll(modelId, "", "");
    }

    @Override
    public List<Document> listAll(String modelId, String orderBy, String sortDirection) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        List<Document> dc;
        // When orderBy is blank, sortDirection is ignored and may be null; otherwise it must be
        // non-null, because equalsIgnoreCase is called on it.
        if (StringUtils.isBlank(orderBy)) {
            dc = MongoUtil.listAllDocs(MongoUtil.getMongoClient(dbConnId), dbName, collName);
        } else {
            // Only "DESC", in any case, sorts descending: "desc" gives -1, while "ASC", "" or any
            // other text gives 1.
            int sort = 1;
            if (sortDirection.equalsIgnoreCase("DESC")) {
                sort = -1;
            }
            dc = MongoUtil.listAllDocs(MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),dbName, collName), orderBy, sort);
        }
        // Column configs are loaded only when there are documents to transform, so an empty result
        // skips that lookup.
        if (dc.size() > 0) {
            List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(dc, businessModelColumnConfigs);
        }
        return dc;
    }

    @Override
    public List<Document> listByFilters(String modelId, String filters, Object... params) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        List<Document> docs;
        // A blank filter string returns every document in the collection rather than none; params
        // is not read here or in the parse step.
        if (StringUtils.isNotBlank(filters)) {
            //解析为Bson
            Bson bson = MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
            docs = MongoUtil.listDocs(MongoUtil.getMongoClient(dbConnId), dbName, collName, bson);
        } else {
            docs = MongoUtil.listAllDocs(MongoUtil.getMongoClient(dbConnId), dbName, collName);
        }
        if (docs.size() > 0) {
            List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(docs, businessModelColumnConfigs);
        }
        return docs;
    }

    @Override
    public IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String urlFilters, String searchFilters, String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        //解析筛选条件
        MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId), dbName, collName);
        // The page filters are passed in url, search, default order and combined by
        // MongoFiltersUtil into a single AND condition, so each one further narrows the page.
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, searchFilters, defaultFilters);
        //设置分页集合查询条件
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(mc);
        pageParams.setFilters(filters);
        pageParams.setOrderBy(orderBy);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        pageParams.setSortDirection(sortDirection);
        // Skip, limit, sort and counting are handed to MongoBaseDao.listByPage using the params
        // built above; this method only post-processes the returned page documents.
        IBasePageBean<Document> pageBean = super.listByPage(pageParams, Document.class);
        List<Document> docs = pageBean.getPageDocs();
        if (docs.size() > 0) {
            List<P_ModelColumnConfigEntry> columnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(docs, columnConfigs);
        }
        // The transform was given the list taken from the page bean, and that list is stored back
        // so the bean returns the processed documents.
        pageBean.setPageDocs(docs);
        return pageBean;
    }

    @Override
    public IBasePageBean<Document> listByPage(String modelId, String filters, String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {
        // Unlike the overload above, this version takes a single filter string and parses it with
        // the request context document. It parses the string without first checking whether it is
        // blank.
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        //解析筛选条件
        MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId), dbName, collName);
        //解析为Bson
        Bson bsonfilters = MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
        //设置分页集合查询条件
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(mc);
        pageParams.setFilters(bsonfilters);
        pageParams.setOrderBy(orderBy);
        pageParams.setPageNo(pageNo);
        pageParams.setPageSize(pageSize);
        pageParams.setSortDirection(sortDirection);
        IBasePageBean<Document> pageBean = super.listByPage(pageParams, Document.class);
        List<Document> docs = pageBean.getPageDocs();
        if (docs.size() > 0) {
            List<P_ModelColumnConfigEntry> columnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(docs, columnConfigs);
        }
        pageBean.setPageDocs(docs);
        return pageBean;
    }

    @Override
    public Document getById(String modelId, String _id) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        // No match leaves doc null; the check below then skips the transform and null is returned
        // to the caller.
        Document doc = MongoUtil.getDocById(MongoUtil.getMongoClient(dbConnId), dbName, collName, _id);
        if (doc != null) {
            List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(doc, businessModelColumnConfigs);
        }
        return doc;
    }

    @Override
    public Document getByFilters(String modelId, String filters, Object... params) throws Exception {
        // A blank filter returns null without querying, unlike listByFilters, where a blank filter
        // returns the whole collection.
        if (StringUtils.isBlank(filters)) {
            return null;
        }
        //解析为Bson
        Bson bson = MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        // Only one document is returned even when several match the filter; null means no match
        // and skips the transform.
        Document doc = MongoUtil.getDoc(MongoUtil.getMongoClient(dbConnId), dbName, collName, bson);
        if (doc != null) {
            List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
            ColumnAliasIdTransform.readAliasIdToColId(doc, businessModelColumnConfigs);
        }
        return doc;
    }

    @Override
    public Document save(String modelId, Document doc) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        //将doc中属性别名转换为属性id
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // Aliases are converted to column ids before undefined fields are pruned, so the pruning
        // step sees the document in its column-id form.
        ColumnAliasIdTransform.saveAliasIdToColId(doc, businessModelColumnConfigs);
        //删除模型中未定义的多余字段
        EntryModelColumnsParser.deleteRedundantField(modelId,doc);
        // The result is whatever MongoUtil.save returns for this collection, and that value is
        // handed back as the saved document.
        return MongoUtil.save(MongoUtil.getMongoClient(dbConnId), dbName, collName, doc);
    }

    @Override
    public int save(String modelId, List<Document> docs) throws Exception {
        int i = 0;
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        //将doc中属性别名转换为属性id
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // All documents are converted and pruned here in one pass. Each one then goes through
        // save(modelId, doc), which looks up the configuration and runs both steps again before
        // writing.
        ColumnAliasIdTransform.saveAliasIdToColId(docs, businessModelColumnConfigs);
        for (Document doc : docs) {
            //删除模型中未定义的多余字段
            EntryModelColumnsParser.deleteRedundantField(businessModelColumnConfigs,doc);
            save(modelId, doc);
            i++;
        }
        // The count is the number of documents passed to save. If an exception is thrown, the loop
        // stops, and documents saved earlier stay written.
        return i;
    }

    @Override
    public int delete(String modelId, List<Document> docs) throws Exception {
        // Builds a comma-joined id list: three documents with ids a, b and c give "a,b,c". An
        // empty list gives "", which is what deleteByIds then receives.
        StringBuilder ids = new StringBuilder();
        for (Document doc : docs) {
            if (ids.length() > 0) ids.append(",");
            ids.append(DocumentUtil.getDocumentId(doc));
        }
        return deleteByIds(modelId, ids.toString());
    }

    @Override
    public int delete(String modelId, Document doc) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        // Deletes using the document itself as the match, rather than only its id; the count comes
        // from MongoUtil.deleteByDoc.
        return MongoUtil.deleteByDoc(MongoUtil.getMongoClient(dbConnId), dbName, collName, doc);
    }

    @Override
    public int deleteByIds(String modelId, String _ids) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        return MongoUtil.deleteByIds(MongoUtil.getMongoClient(dbConnId), dbName, collName, _ids);
    }

    @Override
    public int deleteByFilters(String modelId, String filters, Object... params) throws Exception {
        // A blank filter returns 0 and deletes nothing, so an empty filter string cannot clear the
        // collection.
        if (StringUtils.isBlank(filters)) {
            return 0;
        }
        //解析为Bson
        Bson bson = MongoFiltersUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        return MongoUtil.deleteByFilters(MongoUtil.getMongoClient(dbConnId), dbName, collName, bson);
    }

    @Override
    public int getCount(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        return MongoUtil.getCount(MongoUtil.getMongoClient(dbConnId), dbName, collName);
    }

    @Override
    public int deleteAll(String modelId) throws Exception {
        // A blank model id returns 0 before any configuration lookup is made.
        if (StringUtils.isBlank(modelId)) {
            return 0;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        // Drops the whole collection instead of deleting its documents one by one. The 1 returned
        // is a fixed marker, not a count of removed documents.
        MongoUtil.dropCollection(MongoUtil.getMongoClient(dbConnId), dbName, collName);
        return 1;
    }

    @Override
    public int batchInsert(String modelId, List<Document> docs, int commitNum) throws Exception {
        if (StringUtils.isBlank(modelId)) {
            return 0;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbName = modelConfig.getDbName();
        String collName = modelConfig.getTableName();
        String dbConnId = modelConfig.getDbConnId();
        //将别名转成列id
        List<P_ModelColumnConfigEntry> businessModelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // Only alias conversion is applied here: unlike save, undefined fields are not pruned. The
        // whole list then goes to one batchInsert call, and 1 is returned whatever the list size.
        for (Document doc : docs) {
            ColumnAliasIdTransform.saveAliasIdToColId(doc, businessModelColumnConfigs);
        }
        MongoUtil.batchInsert(MongoUtil.getMongoClient(dbConnId), dbName, collName, docs);
        return 1;
    }

    @Override
    public Document getByKeyIdValues(String modelId, String keyValues) throws Exception {
        // Always throws for this store, so callers must not route key-value lookups to this DAO.
        throw new Exception("mongodb不支持此操作");
    }
}
