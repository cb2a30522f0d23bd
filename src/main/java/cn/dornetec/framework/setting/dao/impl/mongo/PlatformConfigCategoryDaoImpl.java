/*
 * Manages nodes of the platform configuration category tree, where each document links to its
 * parent through parentNodeId within a categoryId. Child listing and the leaf test both query by
 * that parent link. Every read and the save go through MongoUtil on the base-class collection.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigCategoryDao;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;

import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 平台配置分类管理DaoMongo实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformConfigCategoryDao", beanName = "平台配置分类管理Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformConfigCategoryDaoImpl extends MongoBaseDao<PlatformConfigCategoryEntry> implements IPlatformConfigCategoryDao {

    @Override
    public List<PlatformConfigCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId, int type) throws Exception {
        // Children are limited to one type value and returned in ascending order of the sort
        // field.
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId),
                Filters.eq("type", type));
        return MongoUtil.listBeans(getCollection(), filters, "sort", 1, PlatformConfigCategoryEntry.class);
    }

    @Override
    public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
        // A node counts as a leaf when no document in the category names it as parent; unlike
        // listSubNodesByNodeId, type is not checked, so children of any type make it a non-leaf.
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId));
        PlatformConfigCategoryEntry platformConfigCategory = MongoUtil.getBean(getCollection(), filters, PlatformConfigCategoryEntry.class);
        return Objects.isNull(platformConfigCategory);
    }

    @Override
    public PlatformConfigCategoryEntry getCategoryByFilters(Bson filters) throws Exception {
        return MongoUtil.getBean(getCollection(), filters, PlatformConfigCategoryEntry.class);
    }

    @Override
    public Document save(PlatformConfigCategoryEntry platformConfigCategoryEntry) throws Exception {
        return MongoUtil.save(getCollection(), platformConfigCategoryEntry);
    }

}
