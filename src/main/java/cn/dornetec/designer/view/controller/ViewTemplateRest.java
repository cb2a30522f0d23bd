/*
 * Serves REST endpoints under /rest/core/viewtemplates that read, page through, save, delete,
 * copy, export and validate view template records, and also build a selection list and a preview
 * view. Each handler reads its inputs through RequestUtil, except listTemplateBySelected, which
 * takes appId as an argument. It then calls the template DAO, and for two handlers the
 * model-config or category DAO. The result is wrapped in a DocAndView from ViewUtil. Handlers
 * share only the three DAO fields and keep no per-request state between calls.
 */
package cn.dornetec.designer.view.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.dao.IViewTemplateConfigDao;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core",beanId="ViewTemplateRest",beanName="视图模板服务",beanType="Controller", autowired=true,singleton=true,hotMode=true)
@RestConfig(url="/rest/core/viewtemplates")
public class ViewTemplateRest {
	/**
	 * Template DAO, used by every handler except preview.
	 */
	private IViewTemplateConfigDao dao;
	/**
	 * Used only by listTemplateBySelected to list view-type models.
	 */
	private IModelConfigDao modelConfigDao;
	/**
	 * Used only by listByPage to turn folder ids into display names.
	 */
	private IAppServiceCategoryDao categoryDao;
	
	@RestConfig(configName="根据id获取模板记录",method="GET",url="/ids/{id}")
	@Params(@Param(id="id",name="唯一id",required=true))
	public DocAndView getById() throws Exception{
		String id = RequestUtil.getString("id");	
		P_ViewTemplateConfigEntry obj = dao.getById(id);
		// A blank body (null, empty or whitespace) is replaced with the platform's
		// "DefaultTemplateCode" text on the returned object; no save is called here, so only the
		// response carries it.
		if(StringUtils.isBlank(obj.getBody())){
			obj.setBody(ConfigUtil.getPlatformTemplateCode("DefaultTemplateCode"));
		}
		return ViewUtil.getJsonView(obj);
	}
	
	@RestConfig(configName="根据templateId获取模板记录",method="GET",url="/templateid/{templateId}")
	@Params(@Param(id="templateId",name="模板templateId",required=true))
	public DocAndView getByTeamplateId() throws Exception{
		String templateId = RequestUtil.getString("templateId");
		P_ViewTemplateConfigEntry obj = dao.getByTemplateId(templateId);
		return ViewUtil.getJsonView(obj);
	}
	
	
	@RestConfig(configName="分页查询模板数据",method="GET",url="/listByPage")
	@Params({
		@Param(id="PageNo",name="当前页兼容page"),
		@Param(id="pageSize",name="每页显示数兼容rows"),
		@Param(id="sort",name="动态排序字段"),
		@Param(id="order",name="排序方向ASC|DESC"),
		@Param(id="filters",name="动态过滤条件",sampleValue="{\"fieldName\":\"value\"}"),
		@Param(id="searchFilters",name="动态搜索条件",sampleValue="{\"title\":\"test\",\"content\":\"test\"}")
	})
	public DocAndView listByPage() throws Exception{
		// The DAO call takes no arguments; the paging, sort and filter parameters declared above
		// are not passed from this method.
		IBasePageBean<P_ViewTemplateConfigEntry> pageBean = dao.listByPage();
		for(P_ViewTemplateConfigEntry obj : pageBean.getPageBeans()){
			String templateFolderId = obj.getTemplateFolder();
			// The category tree key is the record's appId plus ".TemplateCategory", so appId "crm"
			// looks up folder node templateFolder in "crm.TemplateCategory".
			AppServiceCategoryEntry categoryEntry=categoryDao.getByNodeId(obj.getAppId()+".TemplateCategory",templateFolderId);
			if(categoryEntry!=null) {
				String templateFolderName = categoryEntry.getNodeText();
				obj.setTemplateFolderName(templateFolderName);
			}else{
				// A folder with no matching category node shows "-", so every row on the page gets
				// a folder name.
				obj.setTemplateFolderName("-");
			}
		}
		return ViewUtil.getJsonView(pageBean.toJson());
	}
	
	@RestConfig(configName="通过表单提交Post保存模板",method="POST",url="/save")
	public DocAndView save() throws Exception{
		String msg = "";
		P_ViewTemplateConfigEntry obj = (P_ViewTemplateConfigEntry)RequestUtil.getBean(P_ViewTemplateConfigEntry.class);		
		Document doc = dao.save(obj);
		// The message is "1" when save returned a document and "0" when it returned null; both go
		// out as a success view, so callers must check the message.
		if(doc!=null){//保存成功
			msg = "1";
		}else{
			msg = "0";
		}
		return ViewUtil.getSuccessView(msg);
	}
	
	@RestConfig(configName="删除用户数据",method="POST",url="/delete")
	@Params(@Param(id="ids",name="唯一ids",required=true,tip="ids不能为空"))
	public DocAndView deleteById() throws Exception{
		String ids = RequestUtil.getString("ids");	
		// The comma-separated ids go to the DAO unchanged, and the count it returns is sent back
		// as a string.
		int r = dao.deleteByIds(ids);
		return ViewUtil.getSuccessView(String.valueOf(r));
	}
	
	@RestConfig(configName="拷贝模板",method="POST",url="/copy")
	@Params(@Param(id="ids",name="唯一id多个逗号分隔",required=true))
	public DocAndView copyTeamplateById() throws Exception{
		String ids = RequestUtil.getString("ids");	
		List<P_ViewTemplateConfigEntry> configList = dao.listByIds(ids);
		int i = 0;
		for(P_ViewTemplateConfigEntry obj :configList){
			// Each loaded entry gets an empty id before it is passed to the same dao.save used by
			// save(); every other field, templateId included, is kept as loaded.
			obj.setId("");
			dao.save(obj);
			i++;
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		// "number" counts the entries passed to save, not confirmed saves; ids "a,b" loading two
		// records gives 2, and unknown ids give 0.
		docAndView.getDoc().put("number", i);
		return docAndView;
	}
	
	@RestConfig(configName="导出视图模板",method="POST",url="/export")
	@Params(@Param(id="ids",name="唯一id多个逗号分隔",required=true))
	public DocAndView exportTeamplateById() throws Exception{
		String ids = RequestUtil.getString("ids");	
		String fileName = "";
		List<P_ViewTemplateConfigEntry> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for(P_ViewTemplateConfigEntry cfgObj :configList){
			Document outdoc = new Document();
			// The export file name comes from the first entry with a non-blank templateName and is
			// not changed afterwards; if every name is blank it stays "".
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.getTemplateName();
			}
			// Each exported element is a one-key document mapping the table name from the @Table
			// annotation to the record converted by bean2Doc.
			outdoc.put(P_ViewTemplateConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		// The path returned by the export service is sent back as the success message.
		String filePath = ExportDataService.exportDesingerData(fileName,outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
	
	@RestConfig(configName="验证teamplateId是否已经存在",method="POST",url="/validate")
	@Params({
		@Param(id="id",name=""),
		@Param(id="fieldName",name="字段名不能为空",required=true),
		@Param(id="fieldValue",name="字段值不能为空",required=true)
	})
	public DocAndView validate() throws Exception{
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		// The record id is passed along with the field name and value; the boolean result is
		// returned as "state".
		boolean isExist = dao.isExistTeamplateId(id,fieldName,fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}
	
	@RestConfig(configName="业务输出视图以及视图模板选择列表",method="GET",url="/listTemplateForSelect")
	@Params({
		@Param(id="appId",name="appId多个逗号分隔,空表示全部",required=false)
	})
	public DocAndView listTemplateBySelected(String appId) throws Exception{
		StringBuilder jsonStr = new StringBuilder();
		// View-type models ("V") are listed first and templates second, both filtered by the same
		// appId, which may be empty per its parameter note.
		List<P_ModelConfigEntry> modelConfigs = modelConfigDao.listModelsByType("V", appId);
		for(P_ModelConfigEntry modelConfig : modelConfigs){
			// A comma goes before every item except the first, across both loops.
			if(jsonStr.length()>0) jsonStr.append(",");
			// escapeJava escapes quotes, backslashes and non-ASCII characters so each value fits
			// inside a JSON string; modelId "m1" with name "Orders" gives {"text":"m1
			// (Orders_视图)","value":"m1"}.
			jsonStr.append("{\"text\":\""+StringEscapeUtils.escapeJava(modelConfig.getModelId())+" (" + StringEscapeUtils.escapeJava(modelConfig.getModelName()) + "_视图)\",\"value\":\""+StringEscapeUtils.escapeJava(modelConfig.getModelId())+"\"}");
		}
		List<P_ViewTemplateConfigEntry> configList = dao.listByAppId(appId);
		for(P_ViewTemplateConfigEntry cfgObj :configList){
			if(jsonStr.length()>0) jsonStr.append(",");
			jsonStr.append("{\"text\":\""+StringEscapeUtils.escapeJava(cfgObj.getTemplateId())+" (" + StringEscapeUtils.escapeJava(cfgObj.getTemplateName()) + "_模板)\",\"value\":\""+StringEscapeUtils.escapeJava(cfgObj.getTemplateId())+"\"}");
		}
		// The brackets are added after both loops, so no models and no templates give "[]".
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}
	
	@RestConfig(configName="预览视图模板服务",method="GET",url="/preview/{templateId}")
	public DocAndView preview() throws Exception{
		String templateId = RequestUtil.getString("templateId");
		// The HTML body is empty; only the template view id is set on the returned view.
		DocAndView docAndView = ViewUtil.getHtmlView("");
		docAndView.setTemplateViewId(templateId);
		return docAndView;
	}
	
}
