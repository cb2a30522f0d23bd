/*
 * Stores data-dictionary records in the P_AppBaseDataRecord collection of the system Mongo
 * database. Flat categories are queried by categoryId alone, while tree categories link children
 * to parents through parentNodeId matching nodeId. listAllSubRecordsByNodeId builds a nested tree
 * by repeatedly calling listSubRecordsByNodeId for children and isLeafNode for each child. A set
 * of visited node ids keeps a looped parent chain from recursing forever.
 */
package cn.dornetec.designer.appbasedata.dao.impl;

import cn.dornetec.designer.appbasedata.dao.IAppBaseDataRecordDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppBaseDataRecordDao", beanName = "应用基础数据维护Dao实现类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppBaseDataRecordDaoImpl extends MongoBaseDao<Document> implements IAppBaseDataRecordDao {
    @Override
    public String getDbName() {
        return AppContext.getSystemMongoDbName();
    }

    @Override
    public String getTableName() {
        return "P_AppBaseDataRecord";
    }

    @Override
    public List<Document> listAllRecords(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoUtil.listDocs(this.getCollection(), filters);
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(this.getCollection(), ids);
    }

    @Override
    public Document getById(String id) throws Exception {
        return MongoUtil.getDocById(this.getCollection(), id);
    }

    @Override
    public Document save(Document doc) throws Exception {
        return MongoUtil.save(this.getCollection(), doc);
    }

    @Override
    public List<Document> listSubRecordsByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId));
        // Children are ordered by the sort field, ascending.
        return MongoUtil.listDocs(this.getCollection(), filters, "sort", 1);
    }

    @Override
    public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId));
        // A node is a leaf when no record in the same category names it as parentNodeId, so a
        // single-document lookup is enough.
        Document doc = MongoUtil.getDoc(this.getCollection(), filters);
        if (doc == null) {
            return true;
        }
        return false;
    }

    @Override
    public Document getByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("nodeId", nodeId));
        return MongoUtil.getDoc(this.getCollection(), filters);
    }

    @Override
    public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("nodeId", nodeId));
        // Removes the node's own records only; children are left in place, which is why the
        // controller checks isLeafNode first.
        return MongoUtil.deleteByFilters(this.getCollection(), filters);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(this.getCollection(), ids);
    }

    @Override
    public IBasePageBean<Document> listByPage(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoPageUtil.listDocsByPage(this, filters);
    }

    @Override
    public void deleteAll(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        // Removes every record of the category; the deleted count is discarded.
        MongoUtil.deleteByFilters(this.getCollection(), filters);
    }

    @Override
    public List<Document> listAllSubRecordsByNodeId(String categoryId, String nodeId) throws Exception {
        // The start node is marked as visited so that a descendant whose nodeId equals it does not
        // restart the walk.
        Set<String> visitedNodeIds = new HashSet<>();
        visitedNodeIds.add(nodeId);
        return listAllSubRecordsByNodeId(categoryId, nodeId, visitedNodeIds);
    }

    private List<Document> listAllSubRecordsByNodeId(String categoryId, String nodeId, Set<String> visitedNodeIds) throws Exception {
        List<Document> docColl = new ArrayList<>();
        List<Document> docs = listSubRecordsByNodeId(categoryId, nodeId);
        for (Document doc : docs) {
            String subNodeId = doc.getString("nodeId");
            // Each child costs one extra leaf query. Leaves get isLeaf=true and no children key.
            boolean isLeaf = isLeafNode(categoryId, subNodeId);
            doc.put("isLeaf", isLeaf);
            if (!isLeaf) {
                // add returns false for a node already expanded, for example a record with nodeId
                // A and parentNodeId A met while expanding A. Such a node gets an empty children
                // list instead of looping.
                if (visitedNodeIds.add(subNodeId)) {
                    doc.put("children", listAllSubRecordsByNodeId(categoryId, subNodeId, visitedNodeIds));
                } else {
                    doc.put("children", new ArrayList<Document>());
                }
            }
            // The Mongo _id is copied into id and then dropped, so the JSON tree carries id rather
            // than _id.
            doc.put("id", DocumentUtil.getDocumentId(doc));
            doc.remove("_id");
            docColl.add(doc);
        }
        return docColl;
    }
}
