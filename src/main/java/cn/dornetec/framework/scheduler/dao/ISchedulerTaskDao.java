/*
 * Declares storage for scheduler task configurations on top of IBaseDao. It offers listing (all,
 * paged, by a key-id string, or for the current server), deletion, a save that returns a BSON
 * Document, and a count for a caller-built Bson filter. It also resolves a task's expression and
 * expression name, either from an entry or from a task id.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface ISchedulerTaskDao extends IBaseDao<P_SchedulerTaskConfigEntry> {

	List<P_SchedulerTaskConfigEntry> listAll() throws Exception;

	IBasePageBean<P_SchedulerTaskConfigEntry> listByPage() throws Exception;

	P_SchedulerTaskConfigEntry getById(String id) throws Exception;

	int delete(P_SchedulerTaskConfigEntry entry) throws Exception;

	int deleteByIds(String keyIds) throws Exception;

	Document save(P_SchedulerTaskConfigEntry entry) throws Exception;

	void deleteAll() throws Exception;

	String getRealExpressionName(P_SchedulerTaskConfigEntry entry) throws Exception;

	String getRealExpression(P_SchedulerTaskConfigEntry entry) throws Exception;

	/**
	 * Resolves from the id of a task config, for callers that have no entry. An id that no task has
	 * gives null.
	 */
	String getRealExpression(String id) throws Exception;

	/**
	 * Takes the same single key-id string form as deleteByIds.
	 */
	List<P_SchedulerTaskConfigEntry> listByIds(String keyIds) throws Exception;

	List<P_SchedulerTaskConfigEntry> listCurrentServerScheduler() throws Exception;

	/**
	 * The filter is built by the caller with the MongoDB Bson API and applied as given.
	 */
	int getCountByFilters(Bson filtersBson) throws Exception;

}
