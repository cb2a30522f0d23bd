/*
 * Serves the application designer's left-hand menu as a JSON tree, and offers helpers that build
 * bean-type menu entries and slash-separated menu paths. The REST entry point starts at the "root"
 * node of the "core.designer" category and calls listAllChildrenMenuData. That method walks the
 * stored menu items depth-first. It drops items the current user's permission ids do not allow,
 * recurses into non-leaf items, expands server placeholders in URLs and clears fields the client
 * does not need. getMenuPath climbs parent links through the same DAO to label each item with its
 * full path.
 */
package cn.dornetec.designer.homepage;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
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

@BeanConfig(appId = "core",beanId = "DesignerLeftMenuRest",beanName = "应用开发左则菜单",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class DesignerLeftMenuRest{
	
	/**
	 * Marked NotAutowired and set at construction from AppMenuUtil, so this DAO does not depend on
	 * the autowired bean setting.
	 */
	@NotAutowired
	private IAppMenuItemConfigDao menuItemDao = AppMenuUtil.getAppMenuItemConfigDao();
	private IAppServiceCategoryDao categoryDao;
	private IBeanConfigDao beanConfigDao;
	
	@RestConfig(configName = "获取应用开发的左则菜单",method = "GET",url = "/rest/core/apps/designer/menus")
	@Params({
		@Param(id = "appId",name = "应用appId",required = true)
	})
	public DocAndView listAllRecordJsonData(String appId) throws Exception{
		// The menu tree is always read from this fixed category and root, whatever appId is
		// passed.
		String categoryId = "core.designer";
		String rootNodeId = "root";
		List<P_AppMenuItemConfigEntry> menus = listAllChildrenMenuData(appId,categoryId,rootNodeId);
		Document doc = new Document();
		doc.put("menus", DocumentUtil.beans2Docs(menus));
		return ViewUtil.getJsonView(doc);
	}
	
	/**
	 * Returns the permitted children of nodeId, each filled with its own permitted subtree, so the
	 * call from root yields the whole visible tree.
	 */
	private List<P_AppMenuItemConfigEntry> listAllChildrenMenuData(String appId,String categoryId,String nodeId) throws Exception{
		
		List<P_AppMenuItemConfigEntry> docColl = new ArrayList<P_AppMenuItemConfigEntry>();
		// The user's permission ids are read once per level and compared with each item's
		// comma-separated permission lists.
		List<String> userPermissionId = AppContext.getUserContext().getPermissionId();
		List<P_AppMenuItemConfigEntry> objs = menuItemDao.listSubMenusByNodeId(categoryId,nodeId);
		
		for(P_AppMenuItemConfigEntry obj : objs){
			
			String subNodeId = obj.getNodeId();
			String permission = obj.getPermission();
			String excPermission = obj.getExcPermission();
			String eventCode = obj.getEventCode();
			//当有用户权限设置的时候才进入权限的判断
			if ((StringUtils.isNotBlank(excPermission) && CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(excPermission, ",")))
					|| (StringUtils.isNotBlank(permission) && !CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(permission, ",")))) {
				// An item is skipped if excPermission is set and the user holds any of its ids, or
				// if permission is set and the user holds none of them. For example, permission
				// "a,b" with user ids ["b"] is kept, and excPermission "x" with user ids ["x"] is
				// skipped.
				continue;
			}
			
			// The leaf flag is stored on the item, and children are only queried for non-leaf
			// nodes, so recursion depth follows the tree depth.
			boolean isLeaf = menuItemDao.isLeafNode(categoryId,subNodeId);
			obj.setLeafFlag(isLeaf);
			if(!isLeaf){
				obj.setChildren(listAllChildrenMenuData(appId,categoryId,subNodeId));
			}
			String url = obj.getUrl();
			if(StringUtils.isNotBlank(url)){
				url = url.replace("{host}", ServerContext.getCurrentServerHost());
				url = url.replace("{ip}",ServerContext.getCurrentServerIP());
				url = url.replace("{port}",ServerContext.getCurrentServerPort());
				obj.setUrl(url);
			}

			// label and value mirror menuName and nodeId, so the client gets the label/value pairs
			// its tree widget reads.
			obj.setLabel(obj.getMenuName());
			obj.setValue(obj.getNodeId());
			// Each item costs extra DAO lookups here, one per ancestor, to build its full path.
			obj.setMenuPath(this.getMenuPath(categoryId, obj.getNodeId()));
			// Audit, event and permission fields are blanked only after the filter above has read
			// them into locals, which keeps them out of the JSON response.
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
	 * Builds one leaf entry for each of the nine bean types, each carrying the number of beans of
	 * that type in the given app.
	 */
	public List<P_AppMenuItemConfigEntry> listJavaBeanMenus(String appId) throws Exception{
		
		List<Document> docs = new ArrayList<Document>();
		String[] beanTypes = {"Controller","Dao","Service","Model","View","Validate","Plugin","Scheduler","ControlStrategy"};
		int i = 0;
		for(String beanType : beanTypes){
			
			Document doc = new Document();
			doc.put("label", beanType);
			doc.put("text", beanType);
			doc.put("nodeId",beanType);
			doc.put("key", beanType);
			doc.put("isLeaf", true);
			doc.put("menuPath", "JavaBean管理/" + beanType);
			// Ids follow array order, from "BEAN_0" for Controller to "BEAN_8" for
			// ControlStrategy.
			doc.put("id", "BEAN_" + i);
			doc.put("props", "JavaBean");
			doc.put("count", beanConfigDao.getCountByBeanTypeAndAppId(appId,beanType));
			docs.add(doc);
			i++;
		}
		
		// The documents are mapped onto menu entry beans so callers get the same type as the menu
		// tree.
		return DocumentUtil.docs2Beans(docs, P_AppMenuItemConfigEntry.class);
	}
	
	/**
	 * Recurses up parent links until a parent id equal to "root" (case-insensitive). For example,
	 * with "Build" under "Tools" under root, the result is "Tools/Build". An unknown node yields
	 * "", so a missing parent gives "/Build".
	 */
	public String getMenuPath(String categoryId,String nodeId) throws Exception{
		
		P_AppMenuItemConfigEntry menuItem = menuItemDao.getByNodeId(categoryId,nodeId);
		if(menuItem != null){
			String menuName = menuItem.getMenuName();
			String parentNodeId = menuItem.getParentNodeId();
			if(parentNodeId.equalsIgnoreCase("root"))
				return menuName;
			menuItem = menuItemDao.getByNodeId(categoryId,parentNodeId);
			return getMenuPath(categoryId,parentNodeId) + "/" + menuName;
		}
		else return "";
	}
	
	/**
	 * Works like getMenuPath, but over service category nodes and their nodeText.
	 */
	public String getCategoryMenuPath(String categoryId,String nodeId) throws Exception{
		
		AppServiceCategoryEntry menuItem = categoryDao.getByNodeId(categoryId,nodeId);
		String menuName = menuItem.getNodeText();
		String parentNodeId = menuItem.getParentNodeId();
		if(parentNodeId.equalsIgnoreCase("root"))
			return menuName;
		menuItem = categoryDao.getByNodeId(categoryId,parentNodeId);
		return getCategoryMenuPath(categoryId,parentNodeId) + "/" + menuName;
	}
}
