/*
 * Builds the menu tree that the current user may see, for one or several menu categories.
 * listAllRecordJsonData calls listAllChildrenMenuData from the "root" node of each category. That
 * method walks the tree through the DAO, one call level per tree level. It drops items the user's
 * permission ids exclude or fail to grant, fills server placeholders in URLs, and builds each
 * item's slash-separated path with getMenuPath. It then blanks the audit and permission fields
 * before the items are returned as JSON.
 */
package cn.dornetec.designer.appmenu.controller;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId="base",beanId="AppBaseMenuRest",beanName="应用菜单读取服务", beanType="Controller", hotMode = true, singleton = true, autowired = true)
@RestConfig(url = "/rest/base/menu")
public class AppBaseMenuRest {
	@NotAutowired
	private IAppMenuItemConfigDao menuItemDao = AppMenuUtil.getAppMenuItemConfigDao();
	
	@RestConfig(configName="获取菜单的JSON",method="GET",url="/tree")
	@Params({
		@Param(id="categoryId",name="菜单分类的Id(多个逗号分隔)",required=true)
	})
	public DocAndView listAllRecordJsonData(String categoryId) throws Exception {
		// With no comma the reply is a bare JSON array for that one category. With a comma it is
		// an object that maps each category id to its array.
		if(categoryId.indexOf(",")==-1) {
			List<P_AppMenuItemConfigEntry> objs = listAllChildrenMenuData(categoryId,"root");
			return ViewUtil.getJsonView(objs);
		}else {
			Document returnDoc = new Document();
			String[] categoryIds = categoryId.split(",");
			for(String categoryIdItem:categoryIds) {
				List<P_AppMenuItemConfigEntry> objs = listAllChildrenMenuData(categoryIdItem,"root");
				// Dots in the id become underscores only in the reply key, so "a.b,c" gives the
				// keys "a_b" and "c". The DAO lookup just above still uses the original "a.b".
				categoryIdItem = categoryIdItem.replace(".", "_");
				returnDoc.put(categoryIdItem, DocumentUtil.beans2Docs(objs));
			}
			return ViewUtil.getJsonView(returnDoc);
		}
	}

	private List<P_AppMenuItemConfigEntry> listAllChildrenMenuData(String categoryId, String nodeId) throws Exception {
		List<P_AppMenuItemConfigEntry> docColl = new ArrayList<P_AppMenuItemConfigEntry>();
		// The permission list is fetched once for each call, so once for each level the recursion
		// reaches.
		List<String> userPermissionId = AppContext.getUserContext().getPermissionId();
		List<P_AppMenuItemConfigEntry> objs = menuItemDao.listSubMenusByNodeId(categoryId, nodeId);
		for (P_AppMenuItemConfigEntry obj : objs) {
			String subNodeId = obj.getNodeId();
			String permission = obj.getPermission();
			String excPermission = obj.getExcPermission();
			obj.getEventCode();
			// Exclusion is checked before inclusion, so a user whose ids match both excPermission
			// and permission is still dropped. A blank permission leaves the item visible to
			// everyone who is not excluded.
			if(StringUtils.isNotBlank(excPermission)) {
				if(CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(excPermission, ","))) {
					continue;
				}
			}
			if(StringUtils.isNotBlank(permission)) {
				if(!CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(permission, ","))) {
					continue;
				}
			}
			// Only non-leaf items recurse. A leaf keeps whatever children value the entry already
			// had.
			boolean isLeaf = menuItemDao.isLeafNode(categoryId, subNodeId);
			obj.setLeafFlag(isLeaf);
			if (!isLeaf) {
				obj.setChildren(listAllChildrenMenuData(categoryId, subNodeId));
			}
			String url = obj.getUrl();
			if(StringUtils.isNotBlank(url)) {
				url = url.replace("{host}", ServerContext.getCurrentServerHost());
				url = url.replace("{ip}", ServerContext.getCurrentServerIP());
				url = url.replace("{port}", ServerContext.getCurrentServerPort());
				obj.setUrl(url);
			}
			obj.setLabel(obj.getMenuName());
			obj.setValue(obj.getNodeId());
			// The id joins category and node, so category "main" and node "users" give
			// "main#users". Node ids are only unique within a category.
			obj.setId(categoryId+"#"+obj.getNodeId());
			// This issues one extra DAO lookup for each ancestor of every returned item.
			obj.setMenuPath(getMenuPath(categoryId,obj.getNodeId()));
			// The permission fields were already read above, so blanking them here only changes
			// what the client receives.
			obj.setCreateTime(null);
			obj.setEditTime(null);
			obj.setCreator(null);
			obj.setCreatorName(null);
			obj.setEditorName(null);
			obj.setEditor(null);
			obj.setEventCode(null);
			obj.setRemark(null);
			obj.setPermission(null);
			obj.setExcPermission(null);
			docColl.add(obj);
		}
		return docColl;
	}
	
	/**
	 * Walks up through parentNodeId until it reaches "root", then joins the names downward. For
	 * node "b" named "B", whose parent "a" is named "A" and sits under "root", the result is
	 * "A/B". Every node on the chain must exist and have a non-null parentNodeId.
	 */
	public String getMenuPath(String categoryId,String nodeId) throws Exception {
		P_AppMenuItemConfigEntry menuItem = menuItemDao.getByNodeId(categoryId, nodeId);
		String menuName = menuItem.getMenuName();
		String parentNodeId = menuItem.getParentNodeId();
		if(parentNodeId.equalsIgnoreCase("root")) {
			return menuName;
		}else {
			menuItem = menuItemDao.getByNodeId(categoryId, parentNodeId);
			return getMenuPath(categoryId,parentNodeId)+"/"+menuName;
		}
	}
}
