/*
 * Declares the storage operations for login-history entries that implementations supply on top of
 * IBaseDao: fetching, per-user listing, deleting, saving and paged querying by a MongoDB BSON
 * filter. The delete and save methods return an int whose meaning is left to implementations.
 */
package cn.dornetec.framework.login.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;

import java.util.List;

import org.bson.conversions.Bson;

public abstract interface IOrgUserLoginHistoryDao extends IBaseDao<P_UserLoginHistoryEntry> {
  public abstract P_UserLoginHistoryEntry getById(String id)
    throws Exception;

  public abstract List<P_UserLoginHistoryEntry> listByUserId(String userId, String startTime, int limit)
    throws Exception;

  public abstract int deleteByIds(String ids)
    throws Exception;

  public abstract int delete(P_UserLoginHistoryEntry entry)
    throws Exception;

  public abstract int save(P_UserLoginHistoryEntry entry)
    throws Exception;

  public abstract IBasePageBean<P_UserLoginHistoryEntry> listByPage(Bson query)
    throws Exception;
}
