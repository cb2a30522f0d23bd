/*
 * Declares the persistence operations for distributed transaction entries. It mirrors the async
 * queue DAO but has no cluster-server query.
 */
package cn.dornetec.framework.async.dao;

import cn.dornetec.framework.async.model.P_DistributedTransactionEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IDistributedTransactionEntryDao extends IBaseDao<P_DistributedTransactionEntry> {
	public List<P_DistributedTransactionEntry> listAllByStatus(int status) throws Exception ;

	public List<P_DistributedTransactionEntry> listByIds (String ids) throws Exception ;
	
	public P_DistributedTransactionEntry getById(String id) throws Exception ;
	
	public int delete(P_DistributedTransactionEntry vo) throws Exception;
	
	public int deleteByIds(String ids) throws Exception;

	public Document save(P_DistributedTransactionEntry vo) throws Exception;
	
	public IBasePageBean<P_DistributedTransactionEntry> listByPage(int status) throws Exception ;
	
	/**
	 * Returns how many entries were reset; the Mongo implementation sets both their status and
	 * their run count back to 0.
	 */
	public int recoveryStatus(String ids) throws Exception;
}
