/*
 * Serves the /connect/sap endpoints for stored SAP RFC function configurations: paging, save,
 * copy, delete and export through the RFC DAO, reading a function's parameter metadata from SAP,
 * and replacing its input, table, output and crop parameter lists. createAPI turns one
 * configuration's parameter lists into a published REST API entry bound to bean SAPRFC2APIRest and
 * method execute. The entry keeps the configuration id as connecterId, and listByPage counts those
 * entries back per RFC. getStructureParamsJson is shared by every sample-building branch and turns
 * a parameter's field list into a JSON object with typed placeholder values.
 */
package cn.dornetec.connect.sap.controller;

import cn.dornetec.connect.sap.dao.IConnectSapRFCDao;
import cn.dornetec.connect.sap.model.ConnectSapRFCEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestPermissions;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * SAP连接
 */
@BeanConfig(appId="sapconnect" , beanId = "ConnectSapRFCRest" , beanName ="SAP函数列表" , beanType = "Controller" , autowired =true , singleton = true , hotMode =true)
@RestConfig(url = "/connect/sap")
@RestPermissions("core.appdesigner")
public class ConnectSapRFCRest {

	private IConnectSapRFCDao dao;
	/**
	 * Looked up from BeanFactory when this bean is built; it stores and queries the generated API
	 * entries.
	 */
	private IActionUrlConfigDao apiConfigDao= BeanFactory.getBean(IActionUrlConfigDao.class);

	/************************************  API自动开发 *********************************************/
	@RestConfig(configName = "发布API服务",method = "POST",url = "/create/api")
	public DocAndView createAPI() throws Exception {
		// Fixed app id used both as the owner of the new API entry and as the serial-number scope
		// for its configId.
		String appId="sapconnect";
		String methodType=RequestUtil.getString("methodType");
		String connecterId=RequestUtil.getString("connecterId");
		String serviceName=RequestUtil.getString("serviceName");
		String serviceUrl=RequestUtil.getString("serviceUrl");
		// Chooses between the two sample modes: "true" means one JSON request body, anything else
		// means one query parameter per RFC parameter.
		boolean	requestBodyFlag=RequestUtil.getString("requestBodyFlag").equals("true");//true:JSON,false 请求行参数

		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(connecterId);
		if(connectSapRFCEntry==null)
			return  ViewUtil.getErrorView("RFC配置不存在!");

		String requestBodySampleStr="";
		// Both lists are the ones stored earlier by saveInputParams and saveTableParams.
		List<Document> inputParamsDocs=connectSapRFCEntry.getInParamsDocs();
		List<Document> tableParamsDocs=connectSapRFCEntry.getTableParamsDocs();

		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<>();
		if(!requestBodyFlag) {	//生成API参数信息
			// Query-parameter mode: each input parameter becomes a required string field named by
			// its alias when one is set, otherwise by its paramsId.
			for (Document paramDoc : inputParamsDocs){
				String paramsId=paramDoc.getString("paramsId");
				String paramsAliasId=paramDoc.getString("paramsAliasId");
				if(StringUtils.isNotBlank(paramsAliasId))  //如果定义了别名，就采用别名
					paramsId=paramsAliasId;

				P_ActionUrlParamsConfigEntry paramsConfigEntry=new P_ActionUrlParamsConfigEntry();
				paramsConfigEntry.setFieldId(paramsId);
				paramsConfigEntry.setFieldName(paramDoc.getString("paramsName"));
				paramsConfigEntry.setFieldType("string");
				// Only structure parameters get a JSON object sample such as {"MATNR":""}; scalar
				// ones get an empty sample.
				if(paramDoc.getString("paramsType").equalsIgnoreCase("structure")){
					paramsConfigEntry.setSampleValue(getStructureParamsJson(paramDoc));
				}else {
					paramsConfigEntry.setSampleValue("");
				}
				paramsConfigEntry.setRequired(true);
				paramsConfigEntrys.add(paramsConfigEntry);
			}
			///表格参数
			for (Document paramDoc : tableParamsDocs){
				P_ActionUrlParamsConfigEntry paramsConfigEntry=new P_ActionUrlParamsConfigEntry();
				String paramsType=paramDoc.getString("paramsType");
				// Table parameters marked output are returned by SAP, not sent, so they get no API
				// field.
				if(paramsType.equalsIgnoreCase("output"))
					continue;
				// A table is a list of rows, so the one-row sample is wrapped in brackets, e.g.
				// [{"MATNR":"","MENGE":0}].
				String paramsSample="["+getStructureParamsJson(paramDoc)+"]";

				String paramsId=paramDoc.getString("paramsId");
				String paramsAliasId=paramDoc.getString("paramsAliasId");
				if(StringUtils.isNotBlank(paramsAliasId))  //如果定义了别名，就采用别名
					paramsId=paramsAliasId;

				paramsConfigEntry.setFieldId(paramsId);
				paramsConfigEntry.setFieldName(paramDoc.getString("paramsName"));
				paramsConfigEntry.setFieldType("string");
				// Table fields are optional, unlike input fields.
				paramsConfigEntry.setRequired(false);
				paramsConfigEntry.setSampleValue(paramsSample);
				paramsConfigEntrys.add(paramsConfigEntry);
			}
		}else {  //生成请求体样例
			// Body mode: all sendable parameters are collected into one document whose keys are
			// the alias or paramsId.
			Document bodyDoc=new Document();
			for (Document paramDoc : inputParamsDocs) {
				String paramsId=paramDoc.getString("paramsId");
				String paramsType=paramDoc.getString("paramsType");
				String paramsSample=getStructureParamsJson(paramDoc);
				String paramsAliasId=paramDoc.getString("paramsAliasId");//接口别名
				if(StringUtils.isNotBlank(paramsAliasId))  //如果定义了别名，就采用别名
					paramsId=paramsAliasId;

				// Structures become a nested object, tables a one-row array, and any other type an
				// empty string.
				if(paramsType.equalsIgnoreCase("structure")){
					if(StringUtils.isNotBlank(paramsSample))
						bodyDoc.put(paramsId, JsonUtil.json2doc(paramsSample));
					else
						bodyDoc.put(paramsId, new Document());
				}else if(paramsType.equalsIgnoreCase("table")){
					// The brace check turns the sample into a one-element array only when it reads
					// as a single JSON object; otherwise an empty list is used.
					if(paramsSample.startsWith("{") && paramsSample.endsWith("}"))
						bodyDoc.put(paramsId, DocumentUtil.jsonArray2docs("["+paramsSample+"]"));
					else
						bodyDoc.put(paramsId, new ArrayList<>());
				}else {
					bodyDoc.put(paramsId, "");
				}
			}
			///表格参数
			for (Document paramDoc : tableParamsDocs) {
				if(paramDoc.getString("paramsType").equals("output"))
					continue;   //输出参数，不会作为请求体中参数
				String paramsId=paramDoc.getString("paramsId");

				String paramsAliasId=paramDoc.getString("paramsAliasId");//接口别名
				String paramsSample=getStructureParamsJson(paramDoc);

				if(StringUtils.isNotBlank(paramsAliasId))  //如果定义了别名，就采用别名
					paramsId=paramsAliasId;

				if(paramsSample.startsWith("{") && paramsSample.endsWith("}"))
					bodyDoc.put(paramsId, DocumentUtil.jsonArray2docs("["+paramsSample+"]"));
				else
					bodyDoc.put(paramsId, new ArrayList<>());
			}
			// Only body mode fills this sample; query mode leaves it empty and records the fields
			// instead.
			requestBodySampleStr= JsonUtil.doc2Json(bodyDoc);
		}

		// A URL plus HTTP method pair may be registered only once; on a clash nothing is saved.
		if(apiConfigDao.isExistByMapUrlAndMethodType(serviceUrl,methodType))
	    	return  ViewUtil.getErrorView("API URL已经存在!");

		P_ActionUrlConfigEntry serviceObj=new P_ActionUrlConfigEntry();

		serviceObj.setProduces("application/json;charset=utf-8");
		serviceObj.setEffectiveUser("");
		serviceObj.setMockResponseConfigId("");
		serviceObj.setState("1");	//启用状态
		serviceObj.setRemark("");
		serviceObj.setAppId(appId);
		serviceObj.setMapUrl(serviceUrl);
		serviceObj.setConfigName(serviceName);
		serviceObj.setConfigType("REST");
		serviceObj.setMethodType(methodType);
		// Calls to the new URL are routed to this bean and method, which read the RFC through
		// connecterId.
		serviceObj.setBeanId("SAPRFC2APIRest");// 运行类型
		serviceObj.setBeanMethodName("execute");// 执行方法
		serviceObj.setTransaction(false);
		serviceObj.setLogType(1);
		serviceObj.setScsPlugConfig("");
		serviceObj.setRequestBodyFlag(requestBodyFlag);
		if(requestBodyFlag)
			serviceObj.setRequestBodyDataType("JSON");
		serviceObj.setRequestBodySampleStr(requestBodySampleStr);
		serviceObj.setConnecterId(connecterId);
		// Each generated API gets a fresh serial number under the sapconnect/API scope.
		serviceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(appId,"API"));
		// In body mode the list stays empty, so no parameter beans are attached.
		if(paramsConfigEntrys.size()>0)
			serviceObj.setParamsBeans(paramsConfigEntrys);

		apiConfigDao.save(serviceObj,"自动创建API","根据SAP RFC自动创建API配置");
		return  ViewUtil.getSuccessView("创建API成功");
	}

	/**
	 * 根据参数列表自动生成ParamsJson的对象字符串
	 * @param paramDoc
	 * @return
	 * @throws Exception
	 */
	private String getStructureParamsJson(Document paramDoc)  throws Exception{
		// Without a paramsFields list the sample is an empty object "{}".
		if(paramDoc.containsKey("paramsFields")){
			Document returnDoc=new Document();
			List<Document> fieldDocs=paramDoc.getList("paramsFields", Document.class);
			for (Document fieldDoc : fieldDocs) {
				String fieldType=fieldDoc.getString("fieldType").toLowerCase();
				// Type names are matched by substring after lowercasing, so NUMC, INT4 or BCD all
				// give 0 and types such as CHAR give "". For example, fields MATNR:CHAR and
				// MENGE:BCD give {"MATNR":"","MENGE":0}.
				if(fieldType.contains("num")||fieldType.contains("int")|| fieldType.contains("long")
						|| fieldType.contains("bcd"))
					returnDoc.put(fieldDoc.getString("fieldId"), 0);
				else
					returnDoc.put(fieldDoc.getString("fieldId"), "");
			}
			return JsonUtil.doc2Json(returnDoc);
		}
		return "{}";
	}

	/************************************  API自动开发 *********************************************/

	@RestConfig(configName = "根据id获取RFC",method = "GET",url = "/getById")
	@Params(@Param(id = "id",name = "唯一id",required = true))
	public  DocAndView getById(String id)  throws Exception{
		ConnectSapRFCEntry obj=dao.getById(id);
		return  ViewUtil.getJsonView(obj);
	}

	@RestConfig(configName = "分页RFC列表",method = "GET",url = "/list")
	@Params({
			@Param(id = "PageNo",name = "当前页兼容page"),
			@Param(id = "pageSize",name = "每页显示数兼容rows"),
			@Param(id = "sort",name = "动态排序字段"),
			@Param(id = "order",name = "排序方向ASC|DESC"),
			@Param(id = "filters",name = "动态过滤条件",sampleValue = "{\"fieldName\":\"value\"}"),
			@Param(id = "searchFilters",name = "动态搜索条件",sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
	})
	public  DocAndView listByPage()  throws Exception{
		Bson filters=null;
		// Users who are not system super admins see only the RFC entries they created; super
		// admins get an unfiltered page.
		if(!AppContext.getUserContext().isSystemSuperAdmin())
			filters= Filters.eq("creator",AppContext.getUserId());
		IBasePageBean<ConnectSapRFCEntry> pageBean= dao.listByPage(filters);

		for (ConnectSapRFCEntry obj : pageBean.getPageBeans()){
			 // The filter variable is reused to count API entries whose connecterId equals this
			 // RFC's id; the count is shown as serviceCount.
			 filters=Filters.eq("connecterId",obj.getId());
			 String count=String.valueOf(apiConfigDao.getCountByFilters(filters));
			 obj.setServiceCount(count);
		}
		return  ViewUtil.getJsonView(pageBean);
	}
	
	@RestConfig(configName = "保存或更新RFC",method = "POST",url = "/save")
	public  DocAndView save(ConnectSapRFCEntry obj)  throws Exception{
		int i=0;
		String id=obj.getId();
		// Update path: only category, function, data source, rule and creator fields are copied
		// onto the stored record. The parameter lists saved by the other endpoints therefore stay
		// untouched.
		if(StringUtils.isNotBlank(id)){
			ConnectSapRFCEntry oldobj=dao.getById(id);
			oldobj.setCategoryId(obj.getCategoryId());
			oldobj.setFunctionId(obj.getFunctionId());
			oldobj.setFunctionName(obj.getFunctionName());
			oldobj.setDataSourceId(obj.getDataSourceId());
			oldobj.setRuleId(obj.getRuleId());
			oldobj.setCreator(obj.getCreator());
			// The creator name is looked up again from the posted creator id rather than taken
			// from the request.
			oldobj.setCreatorName(PersonUtil.getUserNameByUserId(obj.getCreator()));
			i=dao.save(oldobj);
		}else {
			// Create path: the function id must be unique across all entries, and the error names
			// the creator of the existing one.
			ConnectSapRFCEntry oldobj=dao.getByFunctionId(obj.getFunctionId());
			//函数名唯一性校验
			if(oldobj!=null){
				return  ViewUtil.getErrorView("函数名已经存在("+obj.getFunctionId()+"),由"+oldobj.getCreator()+"创建!");
			}

			i=dao.save(obj);
		}
		// The DAO's save result is returned as the success message.
		return  ViewUtil.getSuccessView(String.valueOf(i));
	}

	@RestConfig(configName = "读取RFC参数",method = "POST",url = "/read/params")
	public  DocAndView readInputParamsFromRFC()  throws Exception{

		String id=RequestUtil.getString("id");

		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(id);
		if(connectSapRFCEntry==null)
			return  ViewUtil.getErrorView("RFC配置不存在!");

		// Fetches the function's parameter metadata from SAP using the stored configuration; a
		// null result means SAP has no such function.
		Document rfcDoc=dao.readRFCInfo(connectSapRFCEntry);
		if(rfcDoc==null){
			return  ViewUtil.getErrorView("RFC函数("+connectSapRFCEntry.getFunctionId()+")不存在!");
		}
		return ViewUtil.getJsonView(rfcDoc);
	}

	@RestConfig(configName = "保存或更新输入参数",method = "POST",url = "/save/inputparams")
	public  DocAndView saveInputParams()  throws Exception{
		String id=RequestUtil.getString("id");
		String inputParams=RequestUtil.getString("inputParams");
		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(id);
		// The posted JSON array replaces the whole input parameter list rather than merging into
		// it; the table, output and crop endpoints below work the same way.
		connectSapRFCEntry.setInParamsDocs( DocumentUtil.jsonArray2docs(inputParams));
		dao.save(connectSapRFCEntry);
		return ViewUtil.getSuccessView("保存成功");
	}

	@RestConfig(configName = "保存或更新表格参数",method = "POST",url = "/save/tableparams")
	public  DocAndView saveTableParams()  throws Exception{
		String id=RequestUtil.getString("id");
		String tableParams=RequestUtil.getString("tableParams");
		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(id);
		connectSapRFCEntry.setTableParamsDocs( DocumentUtil.jsonArray2docs(tableParams));
		dao.save(connectSapRFCEntry);
		return ViewUtil.getSuccessView("保存成功");
	}

	@RestConfig(configName = "保存或更新输出参数",method = "POST",url = "/save/outputparams")
	public  DocAndView saveOutputParams()  throws Exception{
		String id=RequestUtil.getString("id");
		String inputParams=RequestUtil.getString("outputParams");
		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(id);
		connectSapRFCEntry.setOutParamsDocs( DocumentUtil.jsonArray2docs(inputParams));
		dao.save(connectSapRFCEntry);
		return ViewUtil.getSuccessView("保存成功");
	}

	@RestConfig(configName = "保存或更新裁剪参数",method = "POST",url = "/save/cropparams")
	public  DocAndView saveCropParams()  throws Exception{
		String id=RequestUtil.getString("id");
		String params=RequestUtil.getString("cropParams");
		ConnectSapRFCEntry connectSapRFCEntry=dao.getById(id);
		connectSapRFCEntry.setCropParamsDocs( DocumentUtil.jsonArray2docs(params));
		dao.save(connectSapRFCEntry);
		return ViewUtil.getSuccessView("保存成功");
	}
	
	@RestConfig(configName = "删除RFC",method = "POST",url = "/delete")
	@Params(@Param(id = "ids",name = "唯一ids",required = true,tip = "ids不能为空",remark = "多个用逗号分隔"))
	public  DocAndView deleteById(String ids)  throws Exception{
		// ids is a comma-separated list; the number of removed entries is returned under "number".
		int  r=dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}

	@RestConfig(configName = "拷贝RFC",method = "POST",url = "/copy")
	@Params(@Param(id = "ids",name = "唯一ids",required = true,tip = "ids不能为空",remark = "多个用逗号分隔"))
	public  DocAndView copyById(String ids)  throws Exception{
		List<ConnectSapRFCEntry>	sapObjs=dao.listByIds(ids);
		int i=0;
		for (ConnectSapRFCEntry obj : sapObjs){
			i++;
			// A new document id makes save store a separate copy, leaving the source entry as it
			// was; i counts the copies.
			obj.setId(DocumentUtil.getNewDocumentId());
			dao.save(obj);
		}
		return  ViewUtil.getSuccessView(i);
	}

	@RestConfig(configName = "导出RFC" , method="POST" , url="/export" )
	@Params({
			@Param(id = "ids" , name = "唯一id多个逗号分隔" , required = true )
	})
	public DocAndView  exportRulesById(String ids)  throws Exception{
		String fileName="";
		List<Document>  outdocs=new ArrayList<>();
		List<ConnectSapRFCEntry> configList=dao.listByIds(ids);
		for (ConnectSapRFCEntry cfgObj : configList) {
			Document outdoc=new Document();
			// The export file is named after the first entry with a non-blank function name.
			if(StringUtils.isBlank(fileName))
				fileName=cfgObj.getFunctionName();

			// Each entry is wrapped in a document keyed by its bean table name, presumably so the
			// import side can tell which table it belongs to.
			outdoc.put(BeanUtil.getBeanTableName(ConnectSapRFCEntry.class),DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}

		String filePath=ExportDataService.exportDesingerData(fileName,outdocs);
		return  ViewUtil.getSuccessView(filePath);
	}
	
}
