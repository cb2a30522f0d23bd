/*
 * Declares data access for API change-log history entries on top of the generic IBaseDao. Entries
 * are found, paged and deleted by their own id, by one string holding several ids, or by the URL
 * config id of the API they belong to.
 */
package cn.dornetec.designer.apidoc.dao;

import cn.dornetec.designer.apidoc.model.P_APIChangeLogHistoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * <p>Title:IAPIChangeLogHistoryDao</p>
 */
public interface IAPIChangeLogHistoryDao extends IBaseDao<P_APIChangeLogHistoryEntry> {
    List<P_APIChangeLogHistoryEntry> listByIds(String ids) throws Exception;

    /**
     * True only when a stored snapshot was found and written back to its API.
     */
    boolean recoveryApi(String id) throws Exception;

    P_APIChangeLogHistoryEntry getById(String id) throws Exception;

    List<P_APIChangeLogHistoryEntry> listByUrlConfigId(String urlConfigId) throws Exception;

    int deleteByUrlConfigId(String urlConfigId) throws Exception;

    int delete(P_APIChangeLogHistoryEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_APIChangeLogHistoryEntry obj) throws Exception;

    IBasePageBean<P_APIChangeLogHistoryEntry> listByPage(String urlConfigId) throws Exception;
}
