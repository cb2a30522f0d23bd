/*
 * Stores application menu categories in a relational table through RdbUtil, matching rows on the
 * key columns appId, id and categoryId. Saving assigns a fresh document id when none is set,
 * writes the row, and returns the bean converted to a Document so callers get the same type as
 * from the Mongo variant. Every deletion path goes through delete(obj), which clears the
 * category's menu items before removing the category row.
 */
package cn.dornetec.designer.appmenu.dao.impl.rdb;

import cn.dornetec.designer.appmenu.dao.IAppMenuCategoryDao;
import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuCategoryEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core",beanId ="Rdb.AppMenuCategoryDao", beanName = "应用菜单分类管理", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class AppMenuCategoryDaoImpl extends RdbBaseDao<P_AppMenuCategoryEntry> implements IAppMenuCategoryDao {

	//菜单项Dao不自动注入，直接从AppMenuUtil获取
	@NotAutowired
	IAppMenuItemConfigDao appMenuItemConfigDao = AppMenuUtil.getAppMenuItemConfigDao();
	
	@Override
	public List<P_AppMenuCategoryEntry> listAllCategorys(String appId) throws Exception {
		// Matches rows on the appId column through the key-id helper. No sort order is given here,
		// unlike the Mongo variant's sortNumber ordering.
		return RdbUtil.listBeansByKeyIds(getTableName(),appId, "appId", P_AppMenuCategoryEntry.class);
	}

	@Override
	public List<P_AppMenuCategoryEntry> listByIds(String ids) throws Exception {
		return RdbUtil.listBeansByKeyIds(getTableName(),ids, "id", P_AppMenuCategoryEntry.class);
	}

	@Override
	public P_AppMenuCategoryEntry getById(String id) throws Exception {
		return RdbUtil.getBeanByKeyId(getTableName(),id, "id", P_AppMenuCategoryEntry.class);
	}


    @Override
    public Document save(P_AppMenuCategoryEntry obj) throws Exception {
		// A blank id marks a new category, so one is generated first. The new id is written back
		// onto obj, where the caller can read it after the call.
		if(StringUtils.isBlank(obj.getId())) {
			obj.setId(DocumentUtil.getNewDocumentId());
		}
		RdbUtil.saveBean(getTableName(), obj);
        // Converts the saved bean so the caller gets a Document, as the interface requires.
        return DocumentUtil.bean2Doc(obj);
    }

    @Override
	public int deleteByCategoryId(String categoryId) throws Exception {
		// delete reads obj's categoryId, so nothing is deleted when no category has this categoryId.
		P_AppMenuCategoryEntry obj = RdbUtil.getBeanByKeyId(getTableName(),categoryId, "categoryId", P_AppMenuCategoryEntry.class);
		if(obj == null) {
			return 0;
		}
		return delete(obj);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// The returned count is the number of categories loaded for ids. Each delete also removes
		// that category's menu items.
		List<P_AppMenuCategoryEntry> objs = this.listByIds(ids);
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
		// Items are removed first, then the row, so if clearing the items throws, the category row
		// survives.
		appMenuItemConfigDao.deleteAll(categoryId);
		return RdbUtil.deleteByBean(getTableName(), obj);
	}

	@Override
	public IBasePageBean<P_AppMenuCategoryEntry> listByPage(String appId) throws Exception {
		// An empty where clause means no appId restriction, which is used for a blank appId or
		// "*". Otherwise the clause becomes appId='<value>', with the value passed through
		// formatSqlValue before it is placed in quotes.
		String defaultSqlWhere = "";
		if(StringUtils.isNotBlank(appId)&&!appId.equals("*")) {
			defaultSqlWhere = "appId='"+RdbUtil.formatSqlValue(appId)+"'";
		}
		// Pages over all columns, ordered by categoryId.
		return RdbPageUtil.listByPage(RdbUtil.getConnection(),this,"*", "order by categoryId", defaultSqlWhere);
	}

	@Override
	public P_AppMenuCategoryEntry getByCategoryId(String categoryId) throws Exception {
		return RdbUtil.getBeanByKeyId(getTableName(), categoryId, "categoryId", P_AppMenuCategoryEntry.class);
	}
	

}
