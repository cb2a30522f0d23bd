/*
 * Reads and writes data-model configuration entries in their Mongo collection, and keeps a model
 * config cache consistent around those reads and writes. Single-model reads look in the cache
 * first; on a miss they load from Mongo and put the result into the cache. Every path that changes
 * or deletes a model evicts its cache entry before touching the database, so the next read reloads
 * it. The list queries build Bson filters and go straight to Mongo without the cache. Paged
 * queries hand this DAO to MongoPageUtil together with the combined filter.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.DataModelConfigCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据模型配置表增删改查等基础操作接口的实现类
 */
@BeanConfig(appId = "core", beanId = "ModelConfigDao",
        beanName = "数据模型配置持久类",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ModelConfigDaoImpl extends MongoBaseDao<P_ModelConfigEntry> implements IModelConfigDao {

    @Override
    public List<String> getAllMongoDbName(String appId) throws Exception {
        // 列出默认MongoClient下的所有数据库名,不按appId区分
        return MongoUtil.getAllDBNames();
    }

    @Override
    public List<Document> listAllTables(String dbName, String cateId, String keyword) throws Exception {
        List<Document> tableList = MongoUtil.listAllTables(dbName);
        // A blank or null keyword returns the list from MongoUtil as is, without filtering.
        if (StringUtils.isBlank(keyword)) {
            return tableList;
        }
        // 按关键字过滤表名(忽略大小写)
        List<Document> returnList = new ArrayList<Document>();
        for (Document tableDoc : tableList) {
            // Matching is a case-insensitive substring test: keyword "user" keeps "P_User" and
            // "sys_USERS". A document without a tableName yields null, and containsIgnoreCase
            // returns false for null, so that document is dropped.
            if (StringUtils.containsIgnoreCase(tableDoc.getString("tableName"), keyword)) {
                returnList.add(tableDoc);
            }
        }
        return returnList;
    }

    @Override
    public List<P_ModelConfigEntry> listAllModels() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listByFilters(Bson filters) throws Exception {
        return MongoUtil.listBeans(getCollection(), filters, P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType) throws Exception {
        // modelType为all时列出所有类型的模型
        if (modelType.equalsIgnoreCase("all")) {
            // modelType must not be null, because equalsIgnoreCase is called on it. "ALL" and
            // "All" also select every type.
            return listAllModels();
        }
        return MongoUtil.listBeans(getCollection(), Filters.eq("modelType", modelType), P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType, String appId) throws Exception {
        // The app filter always applies. For appId "core" and type "form" the query is and(appId =
        // core, modelType = form); for type "all" it is appId = core alone.
        Bson filters = Filters.eq("appId", appId);
        if (!modelType.equalsIgnoreCase("all")) {
            filters = Filters.and(filters, Filters.eq("modelType", modelType));
        }
        return MongoUtil.listBeans(getCollection(), filters, P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByCategoryId(String appId, String cateId) throws Exception {
        Bson filters = Filters.and(Filters.eq("appId", appId), Filters.eq("categoryId", cateId));
        return MongoUtil.listBeans(getCollection(), filters, P_ModelConfigEntry.class);
    }

    @Override
    public P_ModelConfigEntry getModelByModelId(String modelId) throws Exception {
        // This is a cache-aside read. A cached entry is returned without a database query, so
        // changes made to Mongo outside this DAO stay invisible until the entry is evicted.
        P_ModelConfigEntry modelConfigEntry = DataModelConfigCacheUtil.getModelConfigCacheByModelId(modelId);
        if (modelConfigEntry == null) {
            modelConfigEntry = MongoUtil.getBean(getCollection(), Filters.eq("modelId", modelId), P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }

    @Override
    public P_ModelConfigEntry getModelById(String id) throws Exception {
        P_ModelConfigEntry modelConfigEntry = DataModelConfigCacheUtil.getModelConfigCacheById(id);
        if (modelConfigEntry == null) {
            // Same cache-first lookup as getModelByModelId, but keyed by the record id instead of
            // modelId.
            modelConfigEntry = MongoUtil.getBeanById(getCollection(), id, P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }

    @Override
    public int deleteByModelId(String mdId) throws Exception {
        // The lookup goes through the cache-aware read, so the entry handed to delete may be the
        // cached object. When no model has this id, nothing is deleted and 0 is returned.
        P_ModelConfigEntry modelConfigEntry = getModelByModelId(mdId);
        if (modelConfigEntry == null) {
            return 0;
        }
        return delete(modelConfigEntry);
    }

    @Override
    public int delete(P_ModelConfigEntry mod) throws Exception {
        // Eviction comes before the delete, so a read that follows the delete cannot be answered
        // from a stale cache entry.
        DataModelConfigCacheUtil.removeModelConfigCache(mod);
        return MongoUtil.deleteByBean(getCollection(), mod);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // 删除前先清除各模型的缓存
        for (P_ModelConfigEntry modelConfigEntry : listModelsByIds(ids)) {
            // The entries have to be loaded before the delete, because once the records are gone
            // they can no longer be found to evict from the cache.
            DataModelConfigCacheUtil.removeModelConfigCache(modelConfigEntry);
        }
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public boolean isExistTableId(String appId, String tableId, String poId) throws Exception {
        // The tableId argument is matched against the tableName field. For a new record, pass a
        // blank poId so that any record with that table name counts. When editing, pass the
        // record's own id so that it is excluded: (core, orders, 42) looks only for other records
        // named orders in app core.
        Bson filter = Filters.and(Filters.eq("appId", appId), Filters.eq("tableName", tableId));
        if (StringUtils.isNotBlank(poId)) {
            // 编辑时排除自身记录
            filter = Filters.and(filter, Filters.ne("id", poId));
        }
        return MongoUtil.getDoc(getCollection(), filter) != null;
    }

    @Override
    public Document save(P_ModelConfigEntry mod) throws Exception {
        // 先清除缓存,下次读取时重新加载
        DataModelConfigCacheUtil.removeModelConfigCache(mod);
        // The evicted entry is reloaded from Mongo on the next getModelById or getModelByModelId.
        return MongoUtil.save(getCollection(), mod);
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage() throws Exception {
        // The unfiltered and filtered overloads both let MongoPageUtil page this DAO's collection.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(String appId, String cateId, String type, String keyword, String status) throws Exception {
        // 空值的条件不参与过滤;模型配置中没有状态字段,status不参与过滤
        List<Bson> andBson = new ArrayList<Bson>();
        if (StringUtils.isNotBlank(appId)) {
            andBson.add(Filters.eq("appId", appId));
        }
        if (StringUtils.isNotBlank(cateId)) {
            andBson.add(Filters.eq("categoryId", cateId));
        }
        if (StringUtils.isNotBlank(type)) {
            andBson.add(Filters.eq("modelType", type));
        }
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword is used as a regular expression and matches anywhere in modelId or
            // modelName. Regex metacharacters such as "." or "(" therefore keep their regex
            // meaning.
            andBson.add(Filters.or(Filters.regex("modelId", keyword), Filters.regex("modelName", keyword)));
        }
        // For appId "core" and keyword "ord", with the other arguments blank, the list holds two
        // conditions: appId = core, and modelId or modelName matches "ord". These are then and-ed
        // together.
        return MongoPageUtil.listByPage(this, MongoFiltersUtil.getAndBsonByBsonArray(andBson));
    }

    @Override
    public long getCountByModeType(String appId, String modeType, String startTime, String endTime) throws Exception {
        // 时间以字符串形式与createTime比较,空值表示不限
        List<Bson> andBson = new ArrayList<Bson>();
        // appId "*" drops the app condition and counts across all apps. appId must not be null,
        // because equals is called on it.
        if (!appId.equals("*")) {
            andBson.add(Filters.eq("appId", appId));
        }
        andBson.add(Filters.eq("modelType", modeType));
        if (StringUtils.isNotBlank(startTime)) {
            // The bounds are compared as strings, so the result follows time order only when
            // createTime and the bounds share one fixed-width format.
            andBson.add(Filters.gte("createTime", startTime));
        }
        if (StringUtils.isNotBlank(endTime)) {
            andBson.add(Filters.lte("createTime", endTime));
        }
        return MongoUtil.getCount(getCollection(), MongoFiltersUtil.getAndBsonByBsonArray(andBson));
    }
}
