/*
 * Declares storage for scheduler single-task lock entries on top of IBaseDao. It offers full and
 * paged listing, lookup and deletion by id, by a key-id string, by task id or all at once, and a
 * save that returns a BSON Document.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerSingleTaskLockEntry;

import java.util.List;

import org.bson.Document;

public interface ISchedulerSingleTaskLockDao extends IBaseDao<P_SchedulerSingleTaskLockEntry> {

	List<P_SchedulerSingleTaskLockEntry> listAll() throws Exception;

	IBasePageBean<P_SchedulerSingleTaskLockEntry> listByPage() throws Exception;

	P_SchedulerSingleTaskLockEntry getById(String id) throws Exception;

	int delete(P_SchedulerSingleTaskLockEntry entry) throws Exception;

	int deleteByIds(String keyIds) throws Exception;

	Document save(P_SchedulerSingleTaskLockEntry entry) throws Exception;

	void deleteAll() throws Exception;

	int deleteByTaskId(String taskId) throws Exception;

	/**
	 * Returns a count of lock entries for the given server id and task id.
	 */
	int getCurrentRuningTaskNum(String serverId, String taskId) throws Exception;

}
