/*
 * Implements the view template DAO on a MongoDB collection through MongoUtil helpers. Every write
 * also evicts the entry's templateId key from the view template cache, so later reads do not see
 * stale templates. save records commit history before writing, and delete copies the entry into
 * the recycle store before removing it. The id-based and template-id-based deletes look the entry
 * up first and then go through the same delete path.
 */
package cn.dornetec.framework.view.dao.impl.mongo;

import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.dao.IViewTemplateConfigDao;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ViewTemplateConfigDao", beanName = "视图模板持久类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ViewTemplateConfigDaoImpl extends MongoBaseDao<P_ViewTemplateConfigEntry> implements IViewTemplateConfigDao {

	/**
	 * Cache region used by every eviction in this class; entries in it are keyed by templateId.
	 */
	private static final String ViewTempaleCacheKey=CacheFactory.ViewTemplateCache;

	@Override
	public P_ViewTemplateConfigEntry getByTemplateId(String templateId) throws Exception {
		// Equality filter on templateId, so the lookup goes by template id rather than by document
		// id.
		Bson filter = Filters.eq("templateId", templateId);
		return MongoUtil.getBean(getCollection(), filter, P_ViewTemplateConfigEntry.class);
	}

	@Override
	public int deleteByTemplateId(String templateId) throws Exception {
		// If the lookup gives null, delete returns 0 without touching the cache or the recycle
		// store.
		return this.delete(this.getByTemplateId(templateId));
	}

	@Override
	public P_ViewTemplateConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ViewTemplateConfigEntry.class);
	}

	@Override
	public IBasePageBean<P_ViewTemplateConfigEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_ViewTemplateConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_ViewTemplateConfigEntry.class);
	}

	@Override
	public boolean isExistTeamplateId(String id, String fieldName, String fieldValue) throws Exception {
		return super.isExistFieldValue(id, fieldName, fieldValue);
	}

	@Override
	public List<P_ViewTemplateConfigEntry> listByAppId(String appIds) throws Exception {
		// A null, empty or whitespace-only argument returns every entry without any filter.
		if (StringUtils.isBlank(appIds)) {
			return MongoUtil.listAllBeans(getCollection(), P_ViewTemplateConfigEntry.class);
		} else {
			// Each comma-separated token becomes one equality filter, and the tokens are joined
			// with OR, e.g. "core,crm" matches appId = core or appId = crm; tokens are used
			// exactly as split, without trimming.
			String[] appIdArray = appIds.split(",");
			List<Bson> filters = new ArrayList<Bson>();
			for (String appId : appIdArray) {
				filters.add(Filters.eq("appId", appId));
			}
			Bson orFilters = MongoFiltersUtil.getOrBsonByBsonArray(filters);
			return MongoUtil.listBeans(getCollection(), orFilters, P_ViewTemplateConfigEntry.class);
		}

	}

	@Override
	public Document save(P_ViewTemplateConfigEntry obj) throws Exception {
		// A null entry gives null, with no cache eviction and no history record.
		if (obj == null) {
			return null;
		}
		// Evicts the cached template by templateId and records history before writing, so if the
		// write fails the only effect is that the cache is reloaded.
		CacheFactory.remove(ViewTempaleCacheKey, obj.getTemplateId());
		CommitHistoryUtil.add(obj.getId(), "body", obj);
		return MongoUtil.save(getCollection(), obj);
	}

	@Override
	public int delete(P_ViewTemplateConfigEntry obj) throws Exception {
		// A null entry gives 0, so lookups that found nothing are harmless here.
		if (obj == null) {
			return 0;
		}
		// Copies the entry to the recycle store first; if that throws, the cache is left alone and
		// nothing is deleted.
		this.moveToTrash(obj);
		CacheFactory.remove(ViewTempaleCacheKey, obj.getTemplateId());
		return super.delete(obj);
	}

	private void moveToTrash(P_ViewTemplateConfigEntry obj) throws Exception {
		Document trashDoc = DocumentUtil.bean2Doc(obj);
		// Tags the copy with the view trash type so the recycle store can tell it apart from other
		// kinds of deleted records.
		trashDoc.put(RecycleDocUtil.TRASH_TYPE, RecycleDocUtil.Type_VIEW);
		RecycleDocUtil.add(trashDoc);
	}

	@Override
	public int deleteById(String id) throws Exception {
		P_ViewTemplateConfigEntry obj = getById(id);
		return this.delete(obj);
	}

	@Override
	public int deleteByIds(String _ids) throws Exception {
		int i = 0;
		String[] idArray = _ids.split(",");
		for (String id : idArray) {
			this.deleteById(id);
			i++;
		}
		return i;
	}

	@Override
	public long getCountByAppIdAndCategoryId(String appId, String parentItemId) throws Exception {
		// The category id is compared against templateFolder, and it must match together with
		// appId.
		Bson filters = Filters.and(Filters.eq("appId", appId), Filters.eq("templateFolder", parentItemId));
		return MongoUtil.getCount(getCollection(), filters);
	}

}
