/*
 * Stores the column configuration entries of data models in this DAO's own collection, grouping
 * them by parentId. listAllColumns reads through a cache kept by DataModelConfigCacheUtil; on a
 * cache miss it loads the entries sorted by "sort" ascending and caches that list. save and
 * deleteByParentId evict the parent's cache entry, so the next read reloads from the collection.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.service.DataModelConfigCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据模型列表属性配置表增删改查等基础操作接口的实现类
 */
@BeanConfig(appId = "core", beanId = "ModelColumnConfigDao",
        beanName = "数据模型列配置持久类",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ModelColumnConfigDaoImpl extends MongoBaseDao<P_ModelColumnConfigEntry> implements IModelColumnConfigDao {

    @Override
    public List<P_ModelColumnConfigEntry> listAllColumns(String parentId) throws Exception {
        List<P_ModelColumnConfigEntry> modelColumnConfigEntrys = DataModelConfigCacheUtil.getModelColumnConfigFromCache(parentId);
        // A null from the cache counts as a miss. The list then read from the collection is
        // cached, so later calls for the same parent return it without a query.
        if (modelColumnConfigEntrys == null) {
            modelColumnConfigEntrys = MongoUtil.listBeans(getCollection(), Filters.eq("parentId", parentId), "sort", 1, P_ModelColumnConfigEntry.class);
            DataModelConfigCacheUtil.addModelColumnConfigToCache(parentId, modelColumnConfigEntrys);
        }
        return modelColumnConfigEntrys;
    }

    @Override
    public P_ModelColumnConfigEntry getColumnsById(String _id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), _id, P_ModelColumnConfigEntry.class);
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception {
        Bson filter = Filters.eq("parentId", parentId);
        // The parent's cache entry is evicted together with the delete, so later reads reload from
        // the collection.
        DataModelConfigCacheUtil.removeModelColumnConfigFromCache(parentId);
        return MongoUtil.deleteByFilters(getCollection(), filter);
    }

    @Override
    public int copyAllColumns(String currentParentId, String newParentId) throws Exception {
        int i = 0;
        // Reads the source entries straight from the collection, not from the cache, in the same
        // "sort" order.
        List<P_ModelColumnConfigEntry> allColumns = MongoUtil.listBeans(getCollection(), Filters.eq("parentId", currentParentId), "sort", 1, P_ModelColumnConfigEntry.class);
        for (P_ModelColumnConfigEntry columnConfig : allColumns) {
            // Each entry has its id cleared and its parent changed, and is then written, so the
            // copies belong to newParentId. save also evicts the new parent's cache entry.
            columnConfig.setId("");
            columnConfig.setParentId(newParentId);
            save(columnConfig);
            i++;
        }
        return i;
    }

    @Override
    public P_ModelColumnConfigEntry getColumnsByColId(String parentId, String colId) throws Exception {
        Bson filter = Filters.and(Filters.eq("parentId", parentId), Filters.eq("colId", colId));
        return MongoUtil.getBean(getCollection(), filter, P_ModelColumnConfigEntry.class);
    }

    @Override
    public Document save(P_ModelColumnConfigEntry obj) throws Exception {
        // Eviction uses the entry's own parentId, so the parent's cached column list is reloaded
        // on its next read.
        DataModelConfigCacheUtil.removeModelColumnConfigFromCache(obj.getParentId());
        return MongoUtil.save(getCollection(), obj);
    }
}
