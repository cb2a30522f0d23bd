/*
 * Declares access to mock data rows stored as raw BSON Documents rather than a model class, mostly
 * grouped by a configId: counting, listing, paging and deleting all rows of one configuration,
 * plus deletes by id and by filter string.
 */
package cn.dornetec.framework.mock.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IMockDataObjectEntryDao extends IBaseDao<Document> {
    /**
     * 获得指定配置的mock数据的条数
     * @param configId
     * @return
     * @throws Exception
     */
    int getMockDataCount(String configId) throws Exception;
    List<Document> listByIds(String ids) throws Exception;
    List<Document> listAll(String configId) throws Exception;
    Document getById(String id)throws Exception;
    int delete(Document obj)throws Exception;
    int deleteByIds(String ids)throws Exception;
    /**
     * Filters arrive as a String, not a Bson, so the implementation decides how they are parsed.
     */
    int deleteByFilters(String filters)throws Exception;
    Document save(Document obj)throws Exception;
    int deleteAll(String configId)throws Exception;
    IBasePageBean<Document> listDocsByPage(String configId) throws Exception;
}
