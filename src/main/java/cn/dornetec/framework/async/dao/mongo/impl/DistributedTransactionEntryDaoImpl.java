/*
 * Stores distributed transaction entries in the DAO's MongoDB collection through MongoUtil,
 * passing getCollection() on each call. listByPage hands its status filter to MongoPageUtil
 * together with this DAO instead of building page parameters itself. recoveryStatus loads entries
 * by id, saves each with status 0 and run count 0, and returns how many it saved.
 */
package cn.dornetec.framework.async.dao.mongo.impl;

import cn.dornetec.framework.async.dao.IDistributedTransactionEntryDao;
import cn.dornetec.framework.async.model.P_DistributedTransactionEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>Title: DistributedTransactionEntryDaoImpl</p>
 * <p>Description: 分布式事务协调器数据层</p>
 */
@BeanConfig(appId="core",
beanId = "DistributedTransactionEntryDao",
beanName = "分布式事务协调器Dao",
beanType = "Dao",
autowired = false,
singleton = true,
hotMode = true)
public class DistributedTransactionEntryDaoImpl extends MongoBaseDao<P_DistributedTransactionEntry> implements IDistributedTransactionEntryDao {
	
	@Override
	public List<P_DistributedTransactionEntry> listByIds (String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_DistributedTransactionEntry.class);
	}

	@Override
	public P_DistributedTransactionEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_DistributedTransactionEntry.class);
	}

	@Override
	public int delete(P_DistributedTransactionEntry vo) throws Exception {
		return MongoUtil.deleteByBean(getCollection(), vo);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(getCollection(), ids);
	}

	@Override
	public Document save(P_DistributedTransactionEntry vo) throws Exception {
		return MongoUtil.save(getCollection(), vo);
	}
	
	@Override
	public IBasePageBean<P_DistributedTransactionEntry> listByPage(int status) throws Exception {
		Bson filters=Filters.eq("status", status);
		// Page size, page number and ordering are not chosen here; MongoPageUtil receives only
		// this DAO and the status filter.
		return MongoPageUtil.listByPage(this, filters);
	}

	
	@Override
	public List<P_DistributedTransactionEntry> listAllByStatus(int status) throws Exception {
		Bson filters=Filters.eq("status", status);
		return MongoUtil.listBeans(getCollection(), filters, P_DistributedTransactionEntry.class);
	}
	

	@Override
	public int recoveryStatus(String ids) throws Exception {
		int count=0;
		
		List<P_DistributedTransactionEntry> objs= this.listByIds(ids);
		for(P_DistributedTransactionEntry obj:objs) {
			// Unlike queue entries, status is always reset to 0 rather than to a stored earlier
			// status, and no error message is cleared. Saves happen one at a time, so an exception
			// leaves earlier entries already reset.
			obj.setStatus(0);
			obj.setRunNum(0);
			MongoUtil.save(getCollection(), obj);
			count++;
		}
		
		return count;
	}
	
}
