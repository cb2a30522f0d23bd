/*
 * Serves the REST endpoints for saved API test cases: it pages them along with the names of the
 * test plans each belongs to, and it saves, deletes, copies and exports them. It also builds a
 * prefilled test form for a registered REST service. To build that form, it reads the service's
 * registration and finds which cluster node runs the service's app, which gives a full URL. It
 * then turns the service's input-parameter settings into both a parameter list and a JSON request
 * body. The DAO fields are only read by the handlers and are never assigned in this class.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.params.ServiceParamsConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.dao.ITestServiceLogDao;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;
import cn.dornetec.tester.model.P_TestPlanConfig;
import cn.dornetec.tester.model.P_TestServiceConfig;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "apitest",beanId = "TestServiceConfigRest", beanName = "测试服务Rest提供类", beanType = "Controller",autowired = true,singleton = true, hotMode = true)
public class TestServiceConfigRest {
	/**
	 * Stores the test case configurations and is used by most handlers, including the one that
	 * resolves an id by checking the test-case store first.
	 */
	private ITestServiceConfigDao dao;
	
	private IActionUrlConfigDao restDao;
	
	/**
	 * Links test cases to test plans and is read only to build the plan names in listByPage.
	 */
	private ITestCaseMapTestPlanDao caseMapPlanDao;
	
	private ITestPlanConfigDao testPlanDao;
	
	/**
	 * Lists the cluster nodes together with the app ids each one runs, so that a service URL can
	 * point at a node that actually hosts the service.
	 */
	private IClusterServerStatusDao clusterServerStatusDao;
	
	private ITestServiceLogDao testServiceLogDao;
	
	@RestConfig(configName="分页列出测试服务配置", method="GET",url="/rest/apitest/testService/listByPage")
	public DocAndView listByPage() throws Exception {
		// Takes no arguments, so the DAO decides which page is returned.
		IBasePageBean<P_TestServiceConfig> pageBean=dao.listByPage();
		List<org.bson.Document> docs=new ArrayList<>();
		for(P_TestServiceConfig obj:pageBean.getPageBeans()){
			// Plan names are joined with commas, and links whose plan lookup returns null are
			// skipped: a case linked to plan A and to a deleted plan yields just "A".
			String planName="";
			org.bson.Document doc=DocumentUtil.bean2Doc(obj);
			List<P_TestCaseMapTestPlan> testCaseMapObjs=caseMapPlanDao.listByTestCaseId(obj.getId());
			for(P_TestCaseMapTestPlan testCaseMapObj:testCaseMapObjs){
				String planId=testCaseMapObj.getTestPlanId();
				P_TestPlanConfig planConfigObj=testPlanDao.getById(planId);
				if(planConfigObj!=null){
					if(StringUtils.isBlank(planName)){
						planName=planConfigObj.getConfigName();
					}else{
						planName=planName+","+planConfigObj.getConfigName();
					}
				}
			}
			// A case with no resolvable plan gets a fixed placeholder instead of an empty string.
			if(StringUtils.isBlank(planName)){
				planName="无";
			}
			doc.put("planName", planName);
			docs.add(doc);
		}
		// The page carries the enriched documents instead of the beans, so the view is built from
		// records that hold planName.
		pageBean.setPageBeans(null);
		pageBean.setPageDocs(docs);
		return ViewUtil.getJsonView(pageBean);
	}
	
	
	
	@RestConfig(configName="删除测试服务配置", method="POST",url="/rest/apitest/testService/delete")
	public DocAndView deleteById() throws Exception {
		String ids=RequestUtil.getString("ids");
		// The ids string is passed to the DAO as received, and r is the count returned to the
		// client as number.
		int r=dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	
	
	
	public DocAndView getById(
   		 @GetParam(value= "id") String id) throws Exception {
		P_TestServiceConfig actionConfig=dao.getById(id);
		DocAndView dv=null;
		if(actionConfig==null){
			dv=ViewUtil.getErrorView("Can't found config by "+id);
		}else{
			dv=ViewUtil.getJsonView(actionConfig.toJson());
		}
		
		return dv;
	}
	
	/**
	 * Wraps both the node's app id list and the target in commas so that only whole entries match.
	 * For appId "api" and the list "apitest,api", ",apitest,api," contains ",api,", while the list
	 * "apitest" alone would not. The first matching node wins, and with no match the current
	 * server's host is used.
	 */
	private String getTestServiceHost(String appId) throws Exception{
		List<P_ClusterServerStatusEntry> allServerList=clusterServerStatusDao.listAll();
		for(P_ClusterServerStatusEntry serverObj:allServerList){
			String appIds=","+serverObj.getCurrentServerRunAppId()+",";
			if(appIds.indexOf(","+appId+",")!=-1){
				return serverObj.getServiceBaseUrl();
			}
		}
		
		return ServerContext.getCurrentServerHost();
	}
	
	
	@RestConfig(configName="获得测试服务配置", method="GET",url="/rest/apitest/testService/getConfig")
	public DocAndView getTestServiceConfigInfo() throws Exception {
		// Works in two modes: an id loads a saved test case as stored, otherwise a serviceId
		// builds a new form from the service registration. With neither, an empty document is
		// returned.
		String testServiceId=RequestUtil.getString("id");
		String serviceId=RequestUtil.getString("serviceId");
		org.bson.Document doc=new org.bson.Document();
		if(StringUtils.isNotBlank(testServiceId)){
			P_TestServiceConfig actionConfig=dao.getById(testServiceId);
			doc=DocumentUtil.bean2Doc(actionConfig);
			
		}else if(StringUtils.isNotBlank(serviceId)){
			P_ActionUrlConfigEntry restServiceConfig=restDao.getRestById(serviceId);
			if(restServiceConfig==null){
				return ViewUtil.getErrorView("服务配置("+serviceId+")不存在!");
			}
			String appId=restServiceConfig.getAppId();
			String mapUrl=restServiceConfig.getMapUrl();
			// mapUrl is a path; prefixing the host of a node that runs the service's app gives an
			// absolute URL, and the bare path is still kept separately under mapUrl.
			mapUrl=getTestServiceHost(appId)+mapUrl;
			doc.put("url", mapUrl);
			doc.put("mapUrl", restServiceConfig.getMapUrl());
			doc.put("title", restServiceConfig.getConfigName());
			doc.put("methodType", restServiceConfig.getMethodType());
			String consumes=restServiceConfig.getConsumes();
			// A missing or wildcard consumes type falls back to the produces type for the
			// Content-Type header, which is sent to the client as a JSON string.
			if(StringUtils.isBlank(consumes)||consumes.equals("*/*")){
				consumes=restServiceConfig.getProduces();
			}
			doc.put("requestProperty", "{\"Content-Type\":\""+consumes+"\"}");
			doc.put("appId", restServiceConfig.getAppId());
			
			// A value of 1 marks key/value input and 2 marks a request-body input, chosen by the
			// service's request-body flag.
			String inParamsType="1";
			if(restServiceConfig.getRequestBodyFlag()){
				inParamsType="2";
			}
			
			String inParamsJson="";
			String requestBody="";
			List<P_ActionUrlParamsConfigEntry> inParamsList=restServiceConfig.getParamsBeans();
			LinkedHashMap<String,org.bson.Document> docAllInParamsConfigMap = ServiceParamsConfigUtil.getServiceAllInParamsConfig(inParamsList,restServiceConfig);
			//判断是否构建json字符串的输入形式还是key:value形式
			org.bson.Document jsonArrayDoc=docAllInParamsConfigMap.get(ServiceParamsConfigUtil.LISTJSONARRAYKEY);
			// Without the JSON-array entry, the body is a flat JSON object built by hand from each
			// parameter's id and value; with that entry, its stored string becomes the whole body.
			if(jsonArrayDoc==null){
				for(String key:docAllInParamsConfigMap.keySet()){
					if(key==null||key.equals(ServiceParamsConfigUtil.LISTJSONARRAYKEY)){
						continue;
					}
					if(StringUtils.isNotBlank(requestBody)){
						requestBody=requestBody+",";
					}
					org.bson.Document itemdoc=docAllInParamsConfigMap.get(key);
					String fdName=itemdoc.getString("paramsId");
					Object fdValue=itemdoc.get("paramsValue");
					// A null value is written as an empty string so that the key still appears in
					// the body.
					if(fdValue==null){
						requestBody=requestBody+"\""+StringEscapeUtils.escapeJava(fdName)+"\":"+"\"\"";
						continue;
					}
					// Only Integer, Long, Double, Boolean and Float values, matched by class
					// simple name, are written bare; anything else is escaped and quoted. For
					// example, id=5 as an Integer and name=a"b give {"id":5,"name":"a\"b"}.
					String fdValueType=fdValue.getClass().getSimpleName();
					if(fdValueType.equalsIgnoreCase("integer")||fdValueType.equalsIgnoreCase("long")||fdValueType.equalsIgnoreCase("double")||fdValueType.equalsIgnoreCase("boolean")||fdValueType.equalsIgnoreCase("float")){
						requestBody=requestBody+"\""+StringEscapeUtils.escapeJava(fdName)+"\":"+fdValue.toString();
					}else{
						requestBody=requestBody+"\""+StringEscapeUtils.escapeJava(fdName)+"\":"+"\""+StringEscapeUtils.escapeJava(fdValue.toString())+"\"";
					}
				}
				requestBody="{"+requestBody+"}";
			}else{
				requestBody=jsonArrayDoc.getString(ServiceParamsConfigUtil.LISTJSONARRAYKEY);
			}
			// The parameter list shown to the tester skips the JSON-array entry, just as the body
			// loop does.
			List<org.bson.Document> inParamsDocs=new ArrayList<>();
			for(String key:docAllInParamsConfigMap.keySet()){
				if(key==null||key.equals(ServiceParamsConfigUtil.LISTJSONARRAYKEY)){
					continue;
				}
				org.bson.Document paramDoc=docAllInParamsConfigMap.get(key);
				//处理sql和javascript
				String defaultValue=paramDoc.getString("paramsDefaultValue");
				// A brace-wrapped default value that mentions sql or javascript, in any case, is
				// replaced by a fixed label instead of being shown as text. This edits the
				// document held in the map, after the body has already been built.
				if(StringUtils.isNotBlank(defaultValue)&&defaultValue.trim().startsWith("{")&&defaultValue.trim().endsWith("}")){
					if(defaultValue.toLowerCase().indexOf("sql")!=-1||defaultValue.toLowerCase().indexOf("javascript")!=-1){
						paramDoc.put("paramsDefaultValue", "计算值");
					}
				}
				inParamsDocs.add(paramDoc);
			}
			
			// inParams is stored as a JSON string inside the outer document, not as a nested
			// array.
			inParamsJson=JsonUtil.docs2Json(inParamsDocs);
			doc.put("inParams", inParamsJson);
			doc.put("inParamsType", inParamsType);
			doc.put("requestBody", requestBody);
			doc.put("testerId", AppContext.getUserId());
		}
		
		return ViewUtil.getJsonView(JsonUtil.doc2Json(doc));
	}
	
	@RestConfig(configName="保存测试服务配置", method="POST",url="/rest/apitest/testService/save")
	public DocAndView save() throws Exception {
		// Binds the request fields onto a new bean; save returns the stored document, whose id is
		// needed to link uploaded attachments to it.
		P_TestServiceConfig obj=(P_TestServiceConfig)RequestUtil.getBean(P_TestServiceConfig.class);
		org.bson.Document doc=dao.save(obj);
		String parentDocId=DocumentUtil.getDocumentId(doc);
		String fileList=RequestUtil.getString("fileList");
		// fileList names the uploaded attachments to re-parent onto the saved case, and the reply
		// always carries state true.
		if(StringUtils.isNotBlank(fileList)){
			AttachmentUtil.updateParentDocId(fileList,parentDocId);
		}
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	@RestConfig(configName = "获取服务已经存在的测试用例列表(选择用)", method = "GET", url = "/rest/apitest/testService/cases")
	@Params(value= {
		@Param(id = "serviceId",name="服务唯一id",type="String",required=true),
		@Param(id = "id",name="当前测试用例的唯一id",type="String",required=false)
	})
	public DocAndView listTestCases(String serviceId,String id) throws Exception {
		//查询测试用例数据
		List<P_TestServiceConfig> configList = dao.listTestCasesByServiceId(serviceId);
		List<org.bson.Document> docs = new ArrayList<org.bson.Document>();
		for (P_TestServiceConfig obj : configList) {
			// Skips the case currently being edited; when id is null nothing is skipped, because
			// equalsIgnoreCase(null) returns false.
			if(obj.getId().equalsIgnoreCase(id))
				continue;
			org.bson.Document doc = new org.bson.Document();
			doc.put("text", "测试用例: "+obj.getTitle()+"("+obj.getEditorName()+" at "+obj.getEditTime()+")");
			doc.put("value", obj.getId());
			// Inserting at index 0 reverses the DAO's order for test cases, while the log entries
			// below are appended, so test cases always come first.
			docs.add(0,doc);
		}
		
		//查询测试记录数据
		List<P_TestServiceLogEntry> testCaseList=testServiceLogDao.listByServiceId(serviceId,10);
		for(P_TestServiceLogEntry testServiceLogEntry:testCaseList){
			org.bson.Document doc = new org.bson.Document();
			doc.put("text", "测试记录: "+testServiceLogEntry.getTitle()+"("+testServiceLogEntry.getEditorName()+" at "+testServiceLogEntry.getEditTime()+")");
			doc.put("value", testServiceLogEntry.getId());
			docs.add(doc);
		}
		return ViewUtil.getJsonView(docs);
	}
	
	@RestConfig(configName = "根据id获取测试用例详细信息", method = "GET", url = "/rest/apitest/testService/cases/{id}")
	@Params(
			@Param(id = "id",name="测试用例的唯一id",type="String",required=true)
	)
	public DocAndView getTestCasesById(String id) throws Exception {
		//根据id查询测试用例
		P_TestServiceConfig testCaseObj = dao.getById(id);
		// Case ids and log ids share one endpoint: a miss in the case store falls back to the log
		// store, and whatever that lookup returns is passed to the view.
		if(testCaseObj==null) {
			P_TestServiceLogEntry testServiceLogEntry=testServiceLogDao.getById(id);
			return ViewUtil.getJsonView(testServiceLogEntry);
		}else {
			return ViewUtil.getJsonView(testCaseObj);
		}
	}
	
	@RestConfig(configName="拷贝测试服务配置", method="POST",url="/rest/apitest/testService/copy")
	public DocAndView copyById() throws Exception {
		String ids=RequestUtil.getString("ids");
		List<P_TestServiceConfig> configList=dao.listByIds(ids);
		int i=0;
		for(P_TestServiceConfig cfgObj:configList){
			// Clearing the id before save is what makes each pass add a copy instead of
			// overwriting the source; i counts the copies.
			cfgObj.setId("");
			dao.save(cfgObj);
			i=i+1;
		}
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", i);
		return docAndView;
	}
	
	@RestConfig(configName="导出测试用例", method="POST",url="/rest/apitest/testService/export")
	@Params(@Param(id = "ids", name = "根据id导出测试用例配置多个用逗号分隔", required = true))
	public DocAndView exportById(String ids) throws Exception {
		String fileName="";
		List<P_TestServiceConfig> configList=dao.listByIds(ids);
		List<org.bson.Document> outdocs=new ArrayList<>();
		for(P_TestServiceConfig cfgObj:configList){
			org.bson.Document outdoc=new org.bson.Document();
			// The export file is named after the first case's title.
			if(StringUtils.isBlank(fileName)){
				fileName=cfgObj.getTitle();
			}
			// Each exported entry is keyed by the table name taken from the model's Table
			// annotation.
			outdoc.put(P_TestServiceConfig.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		String filePath=ExportDataService.exportDesingerData(fileName,outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
}
