/*
 * Stores async API request queue entries in the DAO's MongoDB collection, passing getCollection()
 * to MongoUtil for single-entry and id-list operations. Status queries build a Filters.eq on
 * status, in one case combined with the current server's cluster flag. listByPage takes page size
 * and page number from request parameters. recoveryStatus reloads entries by id and saves each one
 * back with its stored reStatus, a zero run count and an empty error message.
 */
package cn.dornetec.framework.async.dao.mongo.impl;

import cn.dornetec.framework.async.dao.IAsyncQuestQueueEntryDao;
import cn.dornetec.framework.async.model.P_AsyncRequestQueueEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>Title: AsyncQuestQueueEntryDaoImpl</p>
 * <p>Description: 异步API请求队列数据层</p>
 */
@BeanConfig(appId="core",
beanId = "AsyncQuestQueueEntryDao",
beanName = "异步API调用协调器",
beanType = "Dao",
autowired = false,
singleton = true,
hotMode = true)
public class AsyncQuestQueueEntryDaoImpl extends MongoBaseDao<P_AsyncRequestQueueEntry> implements IAsyncQuestQueueEntryDao {
	
	@Override
	public List<P_AsyncRequestQueueEntry> listByIds (String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_AsyncRequestQueueEntry.class);
	}

	@Override
	public P_AsyncRequestQueueEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_AsyncRequestQueueEntry.class);
	}

	@Override
	public int delete(P_AsyncRequestQueueEntry vo) throws Exception {
		return MongoUtil.deleteByBean(getCollection(), vo);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(getCollection(), ids);
	}

	@Override
	public Document save(P_AsyncRequestQueueEntry vo) throws Exception {
		return MongoUtil.save(getCollection(), vo);
	}
	
	@Override
	public IBasePageBean<P_AsyncRequestQueueEntry> listByPage(int status) throws Exception {
		Bson filters=Filters.eq("status", status);
		MongoPageParams pageParams=new MongoPageParams();
		pageParams.setCollection(getCollection());
		pageParams.setFilters(filters);
		pageParams.setOrderBy("id");
		// pageSize and pageNo come from the request parameters of those names; a missing or
		// non-numeric value makes Integer.parseInt throw NumberFormatException. Results are
		// ordered by id, ascending.
		pageParams.setPageSize(Integer.parseInt(RequestUtil.getString("pageSize")));
		pageParams.setPageNo(Integer.parseInt(RequestUtil.getString("pageNo")));
		pageParams.setSortDirection("ASC");
		return super.listByPage(pageParams,P_AsyncRequestQueueEntry.class);
	}

	
	@Override
	public List<P_AsyncRequestQueueEntry> listAllByStatus(int status) throws Exception {
		Bson filters=Filters.eq("status", status);
		return MongoUtil.listBeans(getCollection(), filters, P_AsyncRequestQueueEntry.class);
	}
	

	@Override
	public List<P_AsyncRequestQueueEntry> listClusterServerQueueByStatus(int status) throws Exception {
		// Both conditions must match, so each server sees only entries whose serverClusterFlag
		// equals its own.
		Bson filters=Filters.and(Filters.eq("status",status),Filters.eq("serverClusterFlag", ServerContext.getCurrentServerClusterFlag()));
		return MongoUtil.listBeans(getCollection(), filters, P_AsyncRequestQueueEntry.class);
	}

	@Override
	public int recoveryStatus(String ids) throws Exception {
		int count=0;
		
		List<P_AsyncRequestQueueEntry> objs= this.listByIds(ids);
		for(P_AsyncRequestQueueEntry obj:objs) {
			// Each entry returns to the status recorded in reStatus, with a fresh run count and no
			// error message. Entries are saved one at a time, so an exception partway through
			// leaves earlier entries already recovered. The returned count is how many were saved.
			obj.setStatus(obj.getReStatus());
			obj.setRunNum(0);
			obj.setErrorMsg("");
			MongoUtil.save(getCollection(), obj);
			count++;
		}
		
		return count;
	}
	
}
