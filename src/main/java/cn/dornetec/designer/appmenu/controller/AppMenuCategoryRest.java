/*
 * Offers REST endpoints to list, read, save and delete menu categories through the category DAO.
 * It also exports categories. For each selected category, export builds one Document holding the
 * category and all of its menu items, keyed by the table names declared in their @Table
 * annotations. The list is handed to ExportDataService, and the resulting file path is returned.
 */
package cn.dornetec.designer.appmenu.controller;

import cn.dornetec.designer.appmenu.dao.IAppMenuCategoryDao;
import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuCategoryEntry;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core",beanId="AppMenuCategoryRest", beanName="应用菜单分类管理",beanType="Controller",singleton = true,autowired=true, hotMode = true)
@RestConfig(url="/rest/core/appmenu/category")
public class AppMenuCategoryRest {
	/**
	 * The DAOs come from AppMenuUtil when the controller is constructed, and the framework does
	 * not inject them.
	 */
	@NotAutowired
	private IAppMenuCategoryDao dao = AppMenuUtil.getAppMenuCategoryDao();
	@NotAutowired
	private IAppMenuItemConfigDao appMenuItemConfigDao = AppMenuUtil.getAppMenuItemConfigDao();
	
	@RestConfig(configName="分页列出所有菜单分类", method="GET", url="/page")
	@Params({
		@Param(id="appId",name="应用appId", required=true,tip="appId不能为空")
	})
	public DocAndView listByPage(String appId) throws Exception{
		return ViewUtil.getJsonView(dao.listByPage(appId));
	}
	
	@RestConfig(configName="删除菜单分类", method="POST", url="/delete")
	@Params({
		@Param(id = "ids", name = "唯一ids", required=true,tip="ids不能为空")
	})
	public DocAndView deleteById(String ids) throws Exception{
		// The count returned by deleteByIds is sent both as the success message and as the
		// separate "number" field.
		int r = dao.deleteByIds(ids);
		DocAndView dv = ViewUtil.getSuccessView(String.valueOf(r));
		dv.put("number", String.valueOf(r));
		return dv;
	}
	
	@RestConfig(configName="根据id获取分类信息", method="GET", url="/{id}")
	@Params({
		@Param(id = "id", name = "唯一id", required=true, tip="id不能为空")
	})
	public DocAndView getById(String id)throws Exception{
		return ViewUtil.getJsonView(dao.getById(id));
	}
	
	@RestConfig(configName="保存或更新分类", method="POST", url="/save")
	public DocAndView save(P_AppMenuCategoryEntry obj) throws Exception {
		String id= obj.getId();
		// A blank id means a new record, and only new records are checked for a duplicate
		// categoryId. An update keeps its categoryId unchecked.
		if (StringUtils.isBlank(id)) {
			if (dao.getByCategoryId(obj.getCategoryId()) != null)
				return ViewUtil.getErrorView(obj.getCategoryId() + "已经存在,请更换其他nodeId!");
		} 
		dao.save(obj);
		return ViewUtil.getSuccessView("保存成功!");
	}
	
	@RestConfig(configName = "根据菜单ids导出应用菜单", method = "POST", url = "/export")
	public DocAndView exportModelsById() throws Exception {
		// The export file is named after the first selected category that has a non-blank config
		// name. If none has one, the name stays empty.
		String fileName="";
		String ids = RequestUtil.getString("ids");
		List<P_AppMenuCategoryEntry> configList = dao.listByIds(ids);
		//需要导出的数据
		List<Document> outdocs = new ArrayList<Document>();
		for(P_AppMenuCategoryEntry cfgObj:configList){
			Document outdoc = new Document();
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.getConfigName();
			}			
			//导出菜单分类
			outdoc.put(P_AppMenuCategoryEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			//导出此分类下的所有菜单项
			List<P_AppMenuItemConfigEntry> cols = appMenuItemConfigDao.listAllSubMenusByCategoryId(cfgObj.getCategoryId());
			// The menu-item key is only added when the category has items, so an empty category
			// exports just its own record.
			if(cols.size()>0){
				outdoc.put(P_AppMenuItemConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.beans2Docs(cols));
			}
			outdocs.add(outdoc);
		}
		
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}

}
