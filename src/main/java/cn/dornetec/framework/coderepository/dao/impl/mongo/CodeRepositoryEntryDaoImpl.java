/*
 * Stores Java bean source code in MongoDB, one entry per beanId. save treats beanId as a unique
 * key by reusing the id of any existing entry, and logs each save to the commit history before
 * writing the entry. The other methods delegate to MongoUtil or the MongoBaseDao superclass.
 */
package cn.dornetec.framework.coderepository.dao.impl.mongo;

import cn.dornetec.framework.coderepository.dao.ICodeRepositoryEntryDao;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId="CodeRepositoryEntryDao", beanName="JavaBean代码维护Dao", beanType="Dao",
	hotMode=true, autowired=false, singleton=true)
public class CodeRepositoryEntryDaoImpl extends MongoBaseDao<P_CodeRepositoryEntry> implements ICodeRepositoryEntryDao{

	@Override
	public List<P_CodeRepositoryEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(this.getCollection(), ids, P_CodeRepositoryEntry.class);
	}
	
	@Override
	public P_CodeRepositoryEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(this.getCollection(), id, P_CodeRepositoryEntry.class);
	}

	@Override
	public int delete(P_CodeRepositoryEntry obj) throws Exception {
		return super.delete(obj);
	}

	@Override
	public int deleteByBeanId(String beanId) throws Exception {
		
		Bson filters = Filters.eq("beanId", beanId);
		return MongoUtil.deleteByFilters(this.getCollection(), filters);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		return super.deleteByIds(ids);
	}



	@Override
	public Document save(P_CodeRepositoryEntry obj) throws Exception {
		// Looking up by beanId first means that saving bean "X" a second time hands obj the first
		// record's id, so the write targets that record.
		P_CodeRepositoryEntry codeRepositoryEntry = this.getByBeanId(obj.getBeanId());
		if (codeRepositoryEntry != null) {
			obj.setId(codeRepositoryEntry.getId());
		}
		// History is written first, with beanId as commitConfigId and "code" as the code field; if
		// that write throws, the entry itself is not saved.
		CommitHistoryUtil.add(obj.getBeanId(), "code", obj);
		return MongoUtil.save(this.getCollection(), obj);
		
	}
	

	@Override
	public P_CodeRepositoryEntry getByBeanId(String beanId) throws Exception {
		// save depends on this filter to find an existing entry for the bean.
		Bson filters = Filters.eq("beanId", beanId);
		return MongoUtil.getBean(this.getCollection(), filters, P_CodeRepositoryEntry.class);
	}
	
}
