/*
 * Declares data access for system notices: lookup, listing, paging, saving and deleting notices,
 * and recording which users have read a notice.
 */
package cn.dornetec.designer.notice.dao;

import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAppNoticesDao extends IBaseDao<P_AppNoticesEntry> {
    void closeNotice(String id) throws Exception;

    /**
     * Returns up to topNum notices that userId has not yet marked as read.
     */
    List<P_AppNoticesEntry> listTopNews(String userId, int topNum) throws Exception;

    List<P_AppNoticesEntry> listByIds(String ids) throws Exception;

    P_AppNoticesEntry getById(String id) throws Exception;

    int delete(P_AppNoticesEntry appNotices) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_AppNoticesEntry appNotices) throws Exception;

    IBasePageBean<P_AppNoticesEntry> listByPage() throws Exception;
}
