/*
 * Declares the store for generic category tree nodes kept as raw BSON documents. Each node belongs
 * to a tree through categoryId, is found by nodeId and sits under its parentNodeId. Reads, saves
 * and deletes work per node, per child list or per whole tree, and the listings can also be
 * narrowed by creator.
 */
package cn.dornetec.designer.category.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * <li>文件名称: 通用分类树操作接口</li>
 */
public interface ICategoryTreeDao extends IBaseDao<Document> {
    List<Document> listAllNodes(String categoryId, String userId) throws Exception;

    List<Document> listByIds(String ids) throws Exception;

    boolean isLeafNode(String categoryId, String nodeId) throws Exception;

    Document getById(String id) throws Exception;

    Document getByNodeId(String categoryId, String nodeId) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int deleteByNodeId(String categoryId, String nodeId) throws Exception;

    Document save(Document doc) throws Exception;

    List<Document> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception;

    /**
     * A blank userId falls back to the unfiltered child listing.
     */
    List<Document> listSubNodesByNodeIdByCreator(String categoryId, String nodeId, String userId) throws Exception;

    IBasePageBean<Document> listByPage(String categoryId) throws Exception;

    void deleteAll(String categoryId) throws Exception;
}
