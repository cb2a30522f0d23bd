/*
 * Declares the persistence operations for queued asynchronous API request entries. These cover
 * lookups by status, by id or id list, deletion, saving, paging by status and status recovery.
 */
package cn.dornetec.framework.async.dao;

import cn.dornetec.framework.async.model.P_AsyncRequestQueueEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAsyncQuestQueueEntryDao extends IBaseDao<P_AsyncRequestQueueEntry> {
	public List<P_AsyncRequestQueueEntry> listAllByStatus(int status) throws Exception ;
	
	/**
	 * Like listAllByStatus, but the Mongo implementation also limits results to entries carrying
	 * the current server's cluster flag.
	 */
	public List<P_AsyncRequestQueueEntry> listClusterServerQueueByStatus(int status) throws Exception;

	public List<P_AsyncRequestQueueEntry> listByIds (String ids) throws Exception ;
	
	public P_AsyncRequestQueueEntry getById(String id) throws Exception ;
	
	public int delete(P_AsyncRequestQueueEntry vo) throws Exception;
	
	public int deleteByIds(String ids) throws Exception;

	public Document save(P_AsyncRequestQueueEntry vo) throws Exception;
	
	public IBasePageBean<P_AsyncRequestQueueEntry> listByPage(int status) throws Exception ;
	
	public int recoveryStatus(String ids) throws Exception;
}
