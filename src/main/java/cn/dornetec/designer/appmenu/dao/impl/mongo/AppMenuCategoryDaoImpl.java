/*
 * Stores application menu categories in a MongoDB collection through the framework's MongoUtil
 * helpers, building Filters on appId and categoryId. Deletion cascades, because deleteByCategoryId
 * and deleteByIds both funnel into delete(obj). That method first removes the category's menu
 * items through the item DAO obtained from AppMenuUtil, then removes the category document. Paging
 * is handed to MongoPageUtil, with an appId filter only when a specific application is asked for.
 */
package cn.dornetec.designer.appmenu.dao.impl.mongo;

import cn.dornetec.designer.appmenu.dao.IAppMenuCategoryDao;
import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuCategoryEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId ="AppMenuCategoryDao",beanName = "应用菜单分类管理", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class AppMenuCategoryDaoImpl extends MongoBaseDao<P_AppMenuCategoryEntry> implements IAppMenuCategoryDao {

	//菜单项Dao不自动注入，直接从AppMenuUtil获取
	@NotAutowired
	IAppMenuItemConfigDao appMenuItemConfigDao = AppMenuUtil.getAppMenuItemConfigDao();
	
	@Override
	public List<P_AppMenuCategoryEntry> listAllCategorys(String appId) throws Exception {
		Bson filters = Filters.eq("appId", appId);
		// Sorts on sortNumber with direction 1, the MongoDB convention for ascending order.
		return MongoUtil.listBeans(getCollection(),filters, "sortNumber", 1, P_AppMenuCategoryEntry.class);
	}

	@Override
	public List<P_AppMenuCategoryEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_AppMenuCategoryEntry.class);
	}

	@Override
	public P_AppMenuCategoryEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_AppMenuCategoryEntry.class);
	}


    @Override
    public Document save(P_AppMenuCategoryEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
	public int deleteByCategoryId(String categoryId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		// delete reads obj's categoryId; when no category has this categoryId, nothing is deleted.
		P_AppMenuCategoryEntry obj = MongoUtil.getBean(getCollection(), filters, P_AppMenuCategoryEntry.class);
		if (obj == null) {
			return 0;
		}
		return delete(obj);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// The returned count is the number of categories found for ids, not a count reported by
		// the deletes. Each category goes through delete, so its menu items are removed too.
		List<P_AppMenuCategoryEntry> objs = MongoUtil.listBeansByIds(getCollection(), ids, P_AppMenuCategoryEntry.class);
		int i=0;
		for(P_AppMenuCategoryEntry obj:objs){
			i++;
			this.delete(obj);
		}
		return i;
	}

	@Override
	public int delete(P_AppMenuCategoryEntry obj) throws Exception {
		String categoryId = obj.getCategoryId();
		// Items are removed before the category, so if clearing the items throws, the category
		// document stays in place.
		appMenuItemConfigDao.deleteAll(categoryId);
		return MongoUtil.deleteByBean(getCollection(), obj);
	}

	@Override
	public IBasePageBean<P_AppMenuCategoryEntry> listByPage(String appId) throws Exception {
		// A blank appId or "*" leaves filters null, so no appId restriction is built and the page
		// spans all applications.
		Bson filters = null;
		if(StringUtils.isNotBlank(appId)&&!appId.equals("*")) {
			filters = Filters.eq("appId", appId);
		}
		return MongoPageUtil.listByPage(this,filters);
	}

	@Override
	public P_AppMenuCategoryEntry getByCategoryId(String categoryId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		// deleteByCategoryId treats a null result from this lookup as "no such category".
		return MongoUtil.getBean(getCollection(), filters, P_AppMenuCategoryEntry.class);
	}
	

}
