/*
 * MongoDB-backed store for business-system access entries, reached through the IBusinessSystemsDao
 * interface. Lookups by id, saves, deletes and paging go to MongoUtil or MongoPageUtil against the
 * collection from getCollection(). The systemId lookups build Bson filters on systemId, and some
 * add the enabled state (state 1) and a password match.
 */
package cn.dornetec.framework.businesssystem.dao.impl.mongo;

import cn.dornetec.framework.businesssystem.dao.IBusinessSystemsDao;
import cn.dornetec.framework.businesssystem.model.P_BusinessSystemEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "BusinessSystemsDao", beanName = "null", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class BusinessSystemsDaoImpl extends MongoBaseDao<P_BusinessSystemEntry> implements IBusinessSystemsDao {
	
	@Override
	public P_BusinessSystemEntry getById(String id) throws Exception {
		
		return MongoUtil.getBeanById(getCollection(), id, P_BusinessSystemEntry.class);
	}

	@Override
	public Document save(P_BusinessSystemEntry obj) throws Exception {
		return MongoUtil.save(getCollection(),obj);
	}

	@Override
	public int delete(P_BusinessSystemEntry obj) throws Exception {
		return MongoUtil.deleteByBean(getCollection(),obj);
	}

	@Override
	public IBasePageBean<P_BusinessSystemEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public P_BusinessSystemEntry getBySystemId(String systemId) throws Exception {
		Bson filters = Filters.eq("systemId", systemId);
		return MongoUtil.getBean(getCollection(), filters, P_BusinessSystemEntry.class);
	}

	@Override
	public P_BusinessSystemEntry getBySystemIdAndSystemPwd(String systemId, String systemPwd) throws Exception {
		// Matches systemId, requires state 1, and accepts either the given password or a stored
		// "*". So an entry saved with systemPassword "*" matches any systemPwd, while an entry
		// with state 0 never matches.
		Bson filters = Filters.and(
				Filters.eq("systemId", systemId),
				Filters.or(Filters.eq("systemPassword", systemPwd),Filters.eq("systemPassword", "*")),
				Filters.eq("state", 1)
				);
		return MongoUtil.getBean(getCollection(), filters, P_BusinessSystemEntry.class);
	}

	@Override
	public P_BusinessSystemEntry getBySystemIdAndState(String systemId, String systemPwd) throws Exception {
		// Only systemId and state 1 are matched. The systemPwd argument does not take part in the
		// filter.
		Bson filters = Filters.and(
				Filters.eq("systemId", systemId),
				Filters.eq("state", 1)
				);
		return MongoUtil.getBean(getCollection(), filters, P_BusinessSystemEntry.class);
	}
}
