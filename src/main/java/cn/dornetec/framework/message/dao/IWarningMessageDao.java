/*
 * Declares data access for warning messages kept per recipient: unread lookup, reads by id,
 * deletes, a save that returns the stored BSON Document, and paged listing. Neither clear nor
 * listByPage takes a user argument, so the implementation has to find the current user itself.
 */
package cn.dornetec.framework.message.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;

import java.util.List;

import org.bson.Document;

public interface IWarningMessageDao extends IBaseDao<P_WarningMessageEntry> {
    List<P_WarningMessageEntry> listUnReadMessage(String sendToUserId) throws Exception; //列出用户的未读信息

    List<P_WarningMessageEntry> listByIds(String ids) throws Exception;

    P_WarningMessageEntry getById(String id) throws Exception;

    int clear() throws Exception; //清除当前用户的预警信息

    int delete(P_WarningMessageEntry obj) throws Exception;

    /**
     * In the implementation, ids is a comma-separated list, and the result adds up the per-id
     * delete counts.
     */
    int deleteByIds(String ids) throws Exception;

    Document save(P_WarningMessageEntry obj) throws Exception;

    IBasePageBean<P_WarningMessageEntry> listByPage() throws Exception;
}
