/*
 * Declares data access for supplementary API documentation entries on top of the generic IBaseDao,
 * keyed by entry id or by the URL config id of the documented API.
 */
package cn.dornetec.designer.apidoc.dao;

import cn.dornetec.designer.apidoc.model.P_AppApiDocEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * <p>Title:IAppApiDocDao</p>
 * <p>Description: API文档补充说明</p>
 */
public interface IAppApiDocDao extends IBaseDao<P_AppApiDocEntry> {
    List<P_AppApiDocEntry> listByIds(String ids) throws Exception;

    P_AppApiDocEntry getById(String id) throws Exception;

    /**
     * Returns a single entry, not a list as the other DAOs' lookups by URL config id do.
     */
    P_AppApiDocEntry getByUrlConfigId(String urlConfigId) throws Exception;

    int delete(P_AppApiDocEntry entry) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int deleteByUrlConfigId(String urlConfigId) throws Exception;

    Document save(P_AppApiDocEntry entry) throws Exception;

    /**
     * Takes no filter; the implementation pages over all entries.
     */
    IBasePageBean<P_AppApiDocEntry> listByPage() throws Exception;
}
