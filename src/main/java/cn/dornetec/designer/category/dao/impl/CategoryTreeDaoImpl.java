/*
 * Keeps generic category tree nodes as plain BSON documents in the P_CategoryTreeNode collection
 * of the system MongoDB database. Every query is scoped by categoryId, children are found through
 * parentNodeId, and listings are sorted by the sort field ascending. A blank userId turns off the
 * creator filter in both listing methods. Deletions act on single nodes, on ids or on a whole
 * tree, and never cascade to child nodes.
 */
package cn.dornetec.designer.category.dao.impl;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <li>文件名称: CategoryTreeDaoImpl.java</li>
 * <li>说 明：通用分类树Dao实现</li>
 */
@BeanConfig(appId = "core",
        beanId = "CategoryTreeDao",
        beanName = "通用分类树Dao操作类",
        beanType = "Dao",
        autowired = false,
        singleton = true,
        hotMode = true)
public class CategoryTreeDaoImpl extends MongoBaseDao<Document> implements ICategoryTreeDao {

    @Override
    public String getDbName() {
        return AppContext.getSystemMongoDbName();
    }

    @Override
    public String getTableName() {
        return "P_CategoryTreeNode";
    }

    @Override
    public List<Document> listAllNodes(String categoryId, String userId) throws Exception {
        Bson filters = eq("categoryId", categoryId);
        // Without a userId every node of the tree is returned; with one, only nodes whose creator
        // equals it.
        if (StringUtils.isNotBlank(userId)) {
            filters = and(filters, eq("creator", userId));
        }
        return MongoUtil.listDocs(getCollection(), filters, "sort", 1);
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(getCollection(), ids);
    }

    @Override
    public Document getById(String id) throws Exception {
        return MongoUtil.getDocById(getCollection(), id);
    }

    @Override
    public Document save(Document doc) throws Exception {
        return MongoUtil.save(getCollection(), doc);
    }

    @Override
    public List<Document> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("parentNodeId", nodeId));
        return MongoUtil.listDocs(getCollection(), filters, "sort", 1);
    }

    @Override
    public List<Document> listSubNodesByNodeIdByCreator(String categoryId, String nodeId, String userId)
            throws Exception {
        // Delegating keeps a single query for the unfiltered case, so a blank or null userId
        // behaves exactly like listSubNodesByNodeId.
        if (StringUtils.isBlank(userId)) {
            return listSubNodesByNodeId(categoryId, nodeId);
        }
        Bson filters = and(eq("categoryId", categoryId), eq("parentNodeId", nodeId), eq("creator", userId));
        return MongoUtil.listDocs(getCollection(), filters, "sort", 1);
    }

    @Override
    public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("parentNodeId", nodeId));
        // One child document is enough to decide: a node is a leaf only when no node in the same
        // tree names it as parent.
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        if (doc == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Document getByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("nodeId", nodeId));
        return MongoUtil.getDoc(getCollection(), filters);
    }

    @Override
    public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
        // Only the node itself is removed; its children keep their parentNodeId and stay in the
        // collection.
        Bson filters = and(eq("categoryId", categoryId), eq("nodeId", nodeId));
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public IBasePageBean<Document> listByPage(String categoryId) throws Exception {
        Bson filters = eq("categoryId", categoryId);
        // No paging parameters are passed here; MongoPageUtil receives this dao and the category
        // filter.
        return MongoPageUtil.listDocsByPage(this, filters);
    }

    @Override
    public void deleteAll(String categoryId) throws Exception {
        // Removes every node of the tree in one filtered delete. The count is discarded, so an
        // empty tree and a full one look the same to callers.
        Bson filters = eq("categoryId", categoryId);
        MongoUtil.deleteByFilters(getCollection(), filters);
    }
}
