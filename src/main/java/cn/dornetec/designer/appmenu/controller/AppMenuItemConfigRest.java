/*
 * Offers REST endpoints to manage menu items within a category. It lists the full tree, reads one
 * item, and deletes only leaf items. Save rejects a duplicate nodeId and repoints children when a
 * nodeId changes. A separate endpoint checks nodeId uniqueness. The tree here comes from this
 * class's own recursive listAllChildrenMenuData, which returns every item with no permission
 * filtering and keeps all stored fields.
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
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core",beanId="AppMenuItemConfigRest", beanName="应用菜单管理服务",beanType="Controller",singleton = true,autowired=true, hotMode = true)
@RestConfig(url = "/rest/core/appmenu/item")
public class AppMenuItemConfigRest {
	@NotAutowired
	private IAppMenuItemConfigDao menuItemDao = AppMenuUtil.getAppMenuItemConfigDao();
	
	@RestConfig(configName="获取分类下的所有数据(管理菜单用)",method="GET",url="/page")
	@Params({
		@Param(id="categoryId",name="数据分类的ID",required=true)
	})
	public DocAndView listMenus(String categoryId) throws Exception {
		List<P_AppMenuItemConfigEntry> menus = listAllChildrenMenuData(categoryId,"root");
		Document pageDoc = new Document();
		// totalRecords counts only the top-level items, because children are nested inside their
		// parents' children lists.
		pageDoc.put("totalRecords", menus.size());
		pageDoc.put("rows", DocumentUtil.beans2Docs(menus));
		return ViewUtil.getJsonView(pageDoc);
	}
	
	@RestConfig(configName="获取分类下的所有数据(权型菜单选择用) ",method="GET",url="/tree")
	@Params({
		@Param(id="categoryId",name="菜单分类的Id",required=true)
	})
	public DocAndView listAllRecordJsonData(String categoryId) throws Exception {
		List<P_AppMenuItemConfigEntry> docs = listAllChildrenMenuData(categoryId,"root");
		return ViewUtil.getJsonView(docs);
	}
	
	@RestConfig(configName="删除菜单",method="POST",url="/delete")
	@Params({
		@Param(id="ids",name="数据的唯一id多个用逗号分隔",required=true)
	})
	public DocAndView deleteById(String ids) throws Exception{
		// Items that still have children are skipped, and any skip replaces the success message.
		// With ids A, B and C where only B has children, A and C are deleted, but the reply is the
		// failure text without the count of 2.
		List<P_AppMenuItemConfigEntry> menus = menuItemDao.listByIds(ids);
		int i=0;
		String msg="";
		for(P_AppMenuItemConfigEntry menu:menus) {
			String categoryId = menu.getCategoryId();
			String nodeId = menu.getNodeId();
			boolean isLeaf = menuItemDao.isLeafNode(categoryId, nodeId);
			if (!isLeaf){
				msg="此菜单还有子节点菜单删除失败!";
				continue;
			}else{
				i++;
				menuItemDao.delete(menu);
			}
		}
		if(StringUtils.isBlank(msg))
			msg = "成功删除("+i+")个菜单!";
		return ViewUtil.getSuccessView(msg);
	}
	
	@RestConfig(configName="获取菜单详细信息",method="GET",url="/details/{id}")
	@Params({
		@Param(id="id",name="数据的唯一id",required=true)
	})
	public DocAndView getById(String id) throws Exception {
		P_AppMenuItemConfigEntry menu = menuItemDao.getById(id);
		DocAndView dv;
		if(menu==null) {
			dv = ViewUtil.getErrorView(new StringBuilder("Can't found the data by ").append(id).toString());
		}else {
			dv = ViewUtil.getJsonView(menu);
		}
		return dv;
	}
	
	@RestConfig(configName ="保存或更新菜单",method="POST",url = "/save")
	@Params(value = {
	        @Param(id = "categoryId", name = "所属菜单类别Id", required = true),
	        @Param(id = "parentNodeId", name = "父节点的id", required = true,defaultValue="root"),
	        @Param(id = "appId", name = "所属应用ID", required = true),
	        @Param(id = "menuName", name = "菜单名称", required = true),
	        @Param(id = "nodeId", name = "菜单Id", required = true),
	        @Param(id = "sort", name = "排序号", required = true, defaultValue = "1001")
	})
	public DocAndView save(P_AppMenuItemConfigEntry menu) throws Exception {
		// "root" is the parentNodeId of top-level items, so no item may use it, in any letter
		// case, as its own nodeId.
		if(menu.getNodeId().equalsIgnoreCase("root"))
			return ViewUtil.getErrorView("唯一id不能为root!");
		
		String id=menu.getId();
		// For a new item the nodeId must not already exist in the category.
		if (StringUtils.isBlank(id)) { 
			P_AppMenuItemConfigEntry ism=menuItemDao.getByNodeId(menu.getCategoryId(), menu.getNodeId());
	        if(ism!=null)
	           return ViewUtil.getErrorView(menu.getNodeId() + "已经存在,请更换其他nodeId!");
	    }else{
	    	
	    	P_AppMenuItemConfigEntry oldMenu = menuItemDao.getById(id);
	    	if(oldMenu==null)
	    		return ViewUtil.getErrorView(new StringBuilder("Can't found the data by ").append(id).toString());
	    	// For an update, a match is only a conflict when it belongs to a different record, so
	    	// saving an item under its own nodeId passes.
	    	P_AppMenuItemConfigEntry ism=menuItemDao.getByNodeId(menu.getCategoryId(), menu.getNodeId());
	    	if(ism!=null && !ism.getId().equalsIgnoreCase(id))
	    		return ViewUtil.getErrorView(menu.getNodeId() + "已经存在,请更换其他nodeId!");
	    	String oldNodeId = oldMenu.getNodeId();
	    	//修改了nodeId那么所有子节点的父节点id也需修改
	    	if(!oldNodeId.equals(menu.getNodeId())) {
	    		List<P_AppMenuItemConfigEntry> subNodes = menuItemDao.listSubMenusByNodeId(oldMenu.getCategoryId(), oldNodeId);
	    		for(P_AppMenuItemConfigEntry subNode:subNodes) {
	    			subNode.setParentNodeId(menu.getNodeId());
	    			menuItemDao.save(subNode);
	    		}
	    	}
	    }
		
		menuItemDao.save(menu);

		return ViewUtil.getSuccessView("1");
	}
	
	@RestConfig(configName="验证nodeId是否已经存在",method="GET",url="/validate")
	@Params({ 
		@Param(id="categoryId",name="菜单类别Id",required=true),
		@Param(id="nodeId",name="菜单Id",required=true),
		@Param(id="id",name="唯一id",required=false)
	})
	public DocAndView validateExistNodeid(String categoryId,String nodeId,String id) throws Exception {
		P_AppMenuItemConfigEntry menu = menuItemDao.getByNodeId(categoryId,nodeId);
		// When id is omitted, equalsIgnoreCase(null) is false, so any existing item with that
		// nodeId is reported as a duplicate.
		if(menu!=null && !menu.getId().equalsIgnoreCase(id)) {
			return ViewUtil.getErrorView("Nodeid重复");
		}
		return ViewUtil.getSuccessView("1");
	}

	/**
	 * The recursion returns every item, with no permission checks. Only leafFlag, children, label
	 * and value are set.
	 */
	private List<P_AppMenuItemConfigEntry> listAllChildrenMenuData(String categoryId, String nodeId) throws Exception {
		List<P_AppMenuItemConfigEntry> docColl = new ArrayList<P_AppMenuItemConfigEntry>();
		List<P_AppMenuItemConfigEntry> objs = menuItemDao.listSubMenusByNodeId(categoryId, nodeId);
		for (P_AppMenuItemConfigEntry obj : objs) {
			String subNodeId = obj.getNodeId();
			boolean isLeaf = menuItemDao.isLeafNode(categoryId, subNodeId);
			obj.setLeafFlag(isLeaf);
			if (!isLeaf) {
				obj.setChildren(listAllChildrenMenuData(categoryId, subNodeId));
			}
			obj.setLabel(obj.getMenuName());
			obj.setValue(obj.getNodeId());
			docColl.add(obj);
		}
		return docColl;
	}
}
