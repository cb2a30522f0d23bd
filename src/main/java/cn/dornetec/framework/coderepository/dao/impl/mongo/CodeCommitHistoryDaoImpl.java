/*
 * Stores commit history in MongoDB through the MongoBaseDao collection, one document per commit.
 * The Document save stamps config id, time, user, code field name and a new id before writing, so
 * callers may commit any document shape as long as they name the field carrying the code. getById
 * reverses this by reading the stored field name and returning that field's value under
 * commitCode.
 */
package cn.dornetec.framework.coderepository.dao.impl.mongo;

import cn.dornetec.framework.coderepository.dao.ICodeCommitHistoryDao;
import cn.dornetec.framework.coderepository.model.P_CodeCommitHistoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId="CodeCommitHistoryDao", beanName="设计元素提交的历史记录", beanType="Dao",
	hotMode=true, autowired=false, singleton=true)
public class CodeCommitHistoryDaoImpl extends MongoBaseDao<P_CodeCommitHistoryEntry> implements ICodeCommitHistoryDao{

	@Override
	public List<P_CodeCommitHistoryEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(this.getCollection(), ids, P_CodeCommitHistoryEntry.class);
	}

	
	@Override
	public IBasePageBean<Document> listByConfigId(String commitConfigId) throws Exception {
	    // Lists every commit recorded for one design element, paged by MongoPageUtil against this
	    // dao.
	    Bson filter = Filters.eq("commitConfigId", commitConfigId);
		return MongoPageUtil.listDocsByPage(this, filter );
	}

	@Override
	public Document getById(String id) throws Exception {
		Document doc = MongoUtil.getDocById(this.getCollection(), id);
		if(doc == null) {
			return null;
		}
		// Records saved through the entity form may lack commitCodeField, so the lookup falls back
		// to "code".
		String codeFieldId = doc.getString("commitCodeField");
		if(codeFieldId == null) {
			codeFieldId = "code";
		}
		// Example: a record saved with codeFieldId "code" and code "x" returns commitCode "x". If
		// the named key is absent, commitCode becomes null.
		doc.put("commitCode", doc.getString(codeFieldId));
		// Dropping the original key keeps the code from appearing twice in the returned document.
		doc.remove(codeFieldId);
		return doc;
	}

	@Override
	public int deleteByConfigId(String commitConfigId) throws Exception {
		Bson filter = Filters.eq("commitConfigId", commitConfigId);
		return MongoUtil.deleteByFilters(this.getCollection(), filter);
	}

	@Override
	public Document save(P_CodeCommitHistoryEntry obj) throws Exception {
		// This form sets only the commit time, overwriting any earlier value; every other field
		// comes from obj as given.
		obj.setCommitDateTime(DateTimeUtil.getNow());
		return MongoUtil.save(this.getCollection(), obj);
	}


	@Override
	public Document save(String commitConfigId, String codeFieldId, Document doc) throws Exception {
		// The caller's document is changed in place, and these keys overwrite any it already held,
		// including its own id.
		doc.put("commitConfigId", commitConfigId);
		doc.put("commitDateTime", DateTimeUtil.getNow());
		doc.put("commitUserId", AppContext.getUserId());
		doc.put("commitCodeField", codeFieldId);
		// A fresh id on every call gives each commit its own history record, even when doc came
		// from an entity that already had an id.
		doc.put("id", DocumentUtil.getNewDocumentId());
		return MongoUtil.save(this.getCollection(), doc);
	}

}
