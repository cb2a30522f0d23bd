package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;

public interface ISchedulerHistoryLogDao extends IBaseDao<P_SchedulerHistoryLog> {

	IBasePageBean<P_SchedulerHistoryLog> listByPage(String parentId) throws Exception;

	/**
	 * Scoped to one parentId, and returns a count rather than a document.
	 */
	int clear(String parentId) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/**
	 * Unlike the other scheduler DAOs, save here returns an int instead of a BSON Document.
	 */
	int save(P_SchedulerHistoryLog entry) throws Exception;

}
