/*
 * Declares persistence for mock data configurations: full and by-id listing, single reads,
 * deletes, a save that returns the stored Document, and paging either as typed entries or as raw
 * Documents. The count per application is a long, unlike the int results of the delete methods.
 */
package cn.dornetec.framework.mock.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.mock.model.P_MockDataConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IMockDataConfigDao extends IBaseDao<P_MockDataConfigEntry> {
    List<P_MockDataConfigEntry> listAll() throws Exception;

    List<P_MockDataConfigEntry> listByIds(String ids) throws Exception;

    P_MockDataConfigEntry getById(String id) throws Exception;

    int delete(P_MockDataConfigEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_MockDataConfigEntry obj) throws Exception;

    /**
     * Returns void, so callers get no count of the removed configurations.
     */
    void deleteAll() throws Exception;

    IBasePageBean<P_MockDataConfigEntry> listByPage() throws Exception;

    /**
     * 列出分页Document
     * @return
     */
    IBasePageBean<Document> listDocsByPage() throws Exception;

    /**
     * 获得指定应用的mock数据配置数量
     * @param appId
     * @return
     * @throws Exception
     */
    long getCountByAppId(String appId)throws Exception;
}
