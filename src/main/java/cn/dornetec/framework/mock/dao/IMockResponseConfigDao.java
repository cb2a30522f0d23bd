/*
 * Declares persistence for mock response configurations with the same shape as the mock data
 * config contract: listing, reads by id, deletes, save, a full wipe, paging as typed entries or
 * raw Documents, and a long count per application id.
 */
package cn.dornetec.framework.mock.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IMockResponseConfigDao extends IBaseDao<P_MockResponseConfigEntry> {
    List<P_MockResponseConfigEntry> listAll() throws Exception;

    List<P_MockResponseConfigEntry> listByIds(String ids) throws Exception;

    P_MockResponseConfigEntry getById(String id) throws Exception;

    int delete(P_MockResponseConfigEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_MockResponseConfigEntry obj) throws Exception;

    void deleteAll() throws Exception;

    /**
     * Neither paging method takes a filter argument, so any scoping is left to the implementation.
     */
    IBasePageBean<P_MockResponseConfigEntry> listByPage() throws Exception;
    /**
     * 列出分页Document
     * @return
     */
    IBasePageBean<Document> listDocsByPage() throws Exception;

    /**
     * 获得指定应用的mock响应配置数量
     * @param appId
     * @return
     * @throws Exception
     */
    long getCountByAppId(String appId) throws Exception;
}
