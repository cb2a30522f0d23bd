/*
 * Contract for data-dictionary records, always scoped by categoryId. In tree categories records
 * are linked by nodeId and parentNodeId, and the sub-record, leaf-check and node-level lookup and
 * delete methods query on those fields.
 */
package cn.dornetec.designer.appbasedata.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAppBaseDataRecordDao extends IBaseDao<Document> {
    List<Document> listAllRecords(String categoryId) throws Exception;

    /**
     * Returns direct children only; listAllSubRecordsByNodeId returns the whole subtree, nested.
     */
    List<Document> listSubRecordsByNodeId(String categoryId, String nodeId) throws Exception;

    List<Document> listAllSubRecordsByNodeId(String categoryId, String nodeId) throws Exception;

    List<Document> listByIds(String ids) throws Exception;

    boolean isLeafNode(String categoryId, String nodeId) throws Exception;

    Document getById(String id) throws Exception;

    Document getByNodeId(String categoryId, String nodeId) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int deleteByNodeId(String categoryId, String nodeId) throws Exception;

    Document save(Document doc) throws Exception;

    void deleteAll(String categoryId) throws Exception;

    IBasePageBean<Document> listByPage(String categoryId) throws Exception;

    long getCountByAppId(String appId) throws Exception;
}
