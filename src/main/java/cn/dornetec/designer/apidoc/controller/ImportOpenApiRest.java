/*
 * Imports an OpenAPI 3 or Swagger 2 document, posted as JSON or YAML, into the platform's service
 * configuration store. The POST handler turns the body into JSON. updateService takes the base
 * path and the first server url, then importPaths walks every path and HTTP method. For each one
 * it finds an existing entry by mapped url and method, or creates a new one, then fills in
 * categories, text, media types, samples, responses and parameters before saving it. For appId
 * "gateway" an entry becomes a forwarding registration to a backend url; for any other appId it
 * becomes a REST entry.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.BeanInfo;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.YamlUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Declared as a singleton, so one instance serves every request; its only fields are the two DAOs,
 * which this class reads and never assigns.
 */
@BeanConfig(appId="core",beanId="ImportOpenApiRest",beanName="OpenAPI3.0标准文档导入服务"
,beanType="Controller",autowired=true,singleton=true,hotMode=true)
@BeanInfo
@RestConfig(url="/rest/core/openapi")
public class ImportOpenApiRest {
	
	/**
	 * Looks up entries by mapped url and method type and saves the filled entries.
	 */
	private IActionUrlConfigDao serviceDao;
	
	/**
	 * Resolves a tag name to a category node id within one app.
	 */
	private IAppServiceCategoryDao categoryDao;
	
	@RestRequestBody
	@RestConfig(configName="导入OpenApi3.0标准文档",method="POST",url="/import/{appId}")
	@Params(@Param(id="appId",name="指定要导入的AppId",required=true,in="path"))
	public DocAndView importApiDoc() throws Exception{
		// The appId path segment also selects the mode: "gateway", in any case, switches
		// importPaths to gateway mapping.
		String appId =RequestUtil.getString("appId");
		
		String jsonStr=AppContext.getRequestBody().trim();
		// A YAML body such as "openapi: 3.0.0" does not start with "{" and is converted; a JSON
		// object passes unchanged, but a JSON array is also sent to YAML conversion.
		if(!jsonStr.startsWith("{") || !jsonStr.endsWith("}")) {
			jsonStr=YamlUtil.yaml2json(jsonStr);
		}
		
		// The count includes both newly created and updated operations.
		int r=updateService(appId,jsonStr);
		
		return ViewUtil.getSuccessView("共成功导入或更新("+String.valueOf(r)+")个服务!");
	}

	@SuppressWarnings("unchecked")
	private int updateService(String appId, String jsonStr) throws Exception {
		Document apiDoc=JsonUtil.json2doc(jsonStr);
		// basePath is a Swagger 2 field; when it is absent it becomes "" and adds nothing to urls.
		String basePath=apiDoc.getString("basePath");
		if(basePath==null) {basePath="";}
		String serverUrl="";
		if(apiDoc.containsKey("servers")) {
			List<Document> serversDocs=apiDoc.getList("servers", Document.class);
			for(Document doc:serversDocs) {
				// The first non-blank url in servers is used; with no servers the prefix stays
				// empty.
				if(StringUtils.isBlank(serverUrl)) {serverUrl=doc.getString("url");}
			}
		}
		
		// When the paths key is missing, pathsDoc is null and importPaths throws on keySet.
		Document pathsDoc=(Document)apiDoc.get("paths");
	
		int r=importPaths(appId,serverUrl,basePath,pathsDoc);
		
		return r;
	}

	@SuppressWarnings("unchecked")
	private int importPaths(String appId,String serverUrl, String basePath, Document pathsDoc) throws Exception {
		int serviceNum=0;
		for(String docPath:pathsDoc.keySet()) {
			Document pathMethodDoc=(Document)pathsDoc.get(docPath);
			for(String method:pathMethodDoc.keySet()) {
				// Values that are not objects, such as a path-level parameters list or a summary
				// string, are not operations and are skipped.
				if(!(pathMethodDoc.get(method) instanceof Document)) {continue;}
				String path=docPath;
				Document serviceDoc=(Document)pathMethodDoc.get(method);
				method=method.toUpperCase();
				
				// The lookup uses the mapped url as it is saved below, with basePath and, outside the
				// gateway, the server url prefixed, and the method already uppercased.
				String lookupUrl=basePath.equals("/")?path:basePath+path;
				if(!appId.equalsIgnoreCase("gateway")) {lookupUrl=serverUrl+lookupUrl;}
				P_ActionUrlConfigEntry serviceObj=serviceDao.getByMapUrlAndMethodType(lookupUrl, method);
				// The lookup ignores appId, so an entry that already exists keeps the appId it was
				// saved with.
				if(serviceObj==null) {
					serviceObj=new P_ActionUrlConfigEntry();
					serviceObj.setAppId(appId);
					LogUtil.info("OpenAPI导入提示:导入服务配置=>" + method+"=>"+path);
				}else {
					LogUtil.info("OpenAPI导入提示:更新服务配置=>" + method+"=>"+path);
				}
				serviceObj.setMethodType(method);
				String categoryIds="";
				String tagNames="";
				
				if(serviceDoc.get("tags")!=null) {
					//思路：如果都能在平台中找到相应的分类,就设置分类，如果找不到，就在设分组
					List<String> tags=(List<String>)serviceDoc.get("tags");
					// Example: tags ["user","misc"] where only "user" resolves to node "n1" gives
					// categoryIds "n1," and tags "misc,"; each non-empty list gets a trailing
					// comma.
					for(String tagName:tags) {
						String nodeId=categoryDao.getNodeIdByNodeText(appId, tagName);
						if(StringUtils.isNotBlank(nodeId)) {
							if(StringUtils.isBlank(categoryIds)) {categoryIds=nodeId;}else {categoryIds=categoryIds+","+nodeId;}
						}else {
							if(StringUtils.isBlank(tagNames)) {tagNames=tagName;}else {tagNames=tagNames+","+tagName;}
						}
					}
					if(StringUtils.isNotBlank(tagNames)) {tagNames=tagNames+",";}
					if(StringUtils.isNotBlank(categoryIds)) {categoryIds=categoryIds+",";}
					// Tags are only overwritten when the operation has tags; otherwise an existing
					// entry keeps its old tags, while its category still falls back to "all".
					serviceObj.setTags(tagNames);
					serviceObj.setCategoryId(categoryIds);
				}
				
				//如果没有分类服务，就设置为所有
				if(StringUtils.isBlank(categoryIds)) {
					serviceObj.setCategoryId("all");
				}
				
				String summary=serviceDoc.getString("summary");
				
				String configName=serviceDoc.getString("description");
				// The config name falls back to the summary only when the description is blank;
				// the remark is always the summary, which may be null.
				if(StringUtils.isBlank(configName) && StringUtils.isNotBlank(summary)) {configName=summary;}
				
				serviceObj.setRemark(summary);
				serviceObj.setConfigName(configName);
				
				List<String> consumeList=(List<String>)serviceDoc.get("consumes");
				// consumes and produces are Swagger 2 operation fields; joining a missing list
				// yields null.
				String consumes=StringUtils.join(consumeList, ",");
				serviceObj.setConsumes(consumes);
				
				List<String> producesList=(List<String>)serviceDoc.get("produces");
				String produces=StringUtils.join(producesList, ",");
				serviceObj.setProduces(produces);
				
				serviceObj.setDeprecated(serviceDoc.getBoolean("deprecated", false));
				
				// Each operation must have responses, because all three helpers below call keySet
				// on this document.
				Document responseDoc=(Document)serviceDoc.get("responses");
				serviceObj.setResponseSample(getResponseSample(responseDoc));
				serviceObj.setFailResponseSample(getFailResponseSample(responseDoc));
				
			 if(appId.equalsIgnoreCase("gateway")) {
				//网关的处理
				if(! basePath.equals("/")) {
					path=basePath+path;
				}
				//路径参数{xxx}转换为转发时替换的变量${xxx}
				String backendPath=serverUrl+StringUtils.replace(path, "{", "${");
				
				serviceObj.setMapUrl(path);
				serviceObj.setBackendUrl(backendPath);
				serviceObj.setBackendMethod("*");
				serviceObj.setBackendParamType(1);//默认参数传递

				//负载平衡默认设置为权重轮循
				serviceObj.setLoadBalanceId("WeightRandomServer");
				//登记注册Rest
				serviceObj.setConfigType("REG");
				serviceObj.setBeanId("ServiceRegisterRest");
				serviceObj.setBeanMethodName("redirectUrl");
			  }else {
				//服务的处理
				serviceObj.setConfigType("REST");
				if(! basePath.equals("/")) {
					path=basePath+path;
				}
				
				// Outside the gateway the mapped url includes the server url, matching the key
				// used for the lookup above.
				path=serverUrl+path;
				serviceObj.setMapUrl(path);
			  }
			  // The response entries built from this document replace whatever the entry held
			  // before.
			  List<P_ServiceResponseConfigEntry> responseConfigEntrys=getResponses(responseDoc,serviceObj,appId);
			  serviceObj.setResponseBeans(responseConfigEntrys);
			  
			  List<Document> parameterDocs=(List<Document>)serviceDoc.get("parameters");
			  // Parameters are replaced only when the operation lists some; otherwise an existing
			  // entry keeps its parameters.
			  if(parameterDocs!=null) {
				 List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=getParamsDocs(parameterDocs);
				 serviceObj.setParamsBeans(paramsConfigEntrys);
			  }
			  
			  // Each operation is saved on its own; an exception propagates out and the operations
			  // after it are not processed.
			  serviceDao.save(serviceObj,"从OpenAPI中导入","从OpenAPI中导入的API");
			  
			  ++serviceNum;
			}
		}
		
		return serviceNum;
	}

	@SuppressWarnings("unchecked")
	private String getFailResponseSample(Document responseDoc) throws Exception {
		String value="";
		// Only the "default" code is used, and the sample comes from examples.default.value; a
		// value that is not an object fails the cast, and "" is returned when no sample is found.
		for(String code:responseDoc.keySet()) {
			Document codeDoc=(Document)responseDoc.get(code);
			//只接受default返回
			if(code.equalsIgnoreCase("default")) {
				if(codeDoc.get("examples")!=null) {
					Document exampleDoc=(Document)codeDoc.get("examples");
					if(exampleDoc.get("default")!=null) {
						Document defaultDoc=(Document)exampleDoc.get("default");
						if(defaultDoc.get("value")!=null) {
							Document valueDoc=(Document)defaultDoc.get("value");
							value=JsonUtil.doc2Json(valueDoc);
							break;
						}
					}
				}
			 }
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private String getResponseSample(Document responseDoc) throws Exception{
		String value="";
		// Same search as the fail sample, but for code "200"; the first value found ends the loop.
		for(String code:responseDoc.keySet()) {
			Document codeDoc=(Document)responseDoc.get(code);
			//只接受200返回
			if(code.equalsIgnoreCase("200")) {
				if(codeDoc.get("examples")!=null) {
					Document exampleDoc=(Document)codeDoc.get("examples");
					
					if(exampleDoc.get("default")!=null) {
						Document defaultDoc=(Document)exampleDoc.get("default");
						Document valueDoc=(Document)defaultDoc.get("value");
						if(defaultDoc.get("value")!=null) {
							value=JsonUtil.doc2Json(valueDoc);
							break;
						}
					}
				}
			 }
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private List<P_ServiceResponseConfigEntry> getResponses(Document responseDoc,P_ActionUrlConfigEntry serviceObj,String appId)throws Exception {
		List<P_ServiceResponseConfigEntry> responseConfigEntrys=new ArrayList<>();
	
		// One entry is built per response code, in document order. Example: schema {type:"array",
		// items:{$ref:"#/definitions/User"}} sets type "array" and model ref "#/definitions/User";
		// a schema without a type records neither.
		for(String code:responseDoc.keySet()) {
			Document codeDoc=(Document)responseDoc.get(code);
			String description=codeDoc.getString("description");
			P_ServiceResponseConfigEntry serviceResponseConfigEntry=new P_ServiceResponseConfigEntry();
			serviceResponseConfigEntry.setDescription(description);
			serviceResponseConfigEntry.setCode(code);
		
			if(codeDoc.get("schema")!=null) {
				Document schemaDoc=(Document)codeDoc.get("schema");
				String type=schemaDoc.getString("type");
				if(type!=null) {
					serviceResponseConfigEntry.setContentDataType(type);
					if(schemaDoc.get("items")!=null){
						Document itemDoc=(Document)schemaDoc.get("items");
						String refUrl=itemDoc.getString("$ref");
						if(refUrl!=null) {
							serviceResponseConfigEntry.setContentModelRef(refUrl);
						}
					}
				}
			}
			responseConfigEntrys.add(serviceResponseConfigEntry);
		}
		return responseConfigEntrys;
	}

	/**
	 * One entry per parameter, in document order; type is read from the parameter itself (Swagger 2)
	 * or else from its schema (OpenAPI 3).
	 */
	private List<P_ActionUrlParamsConfigEntry> getParamsDocs(List<Document> parameterDocs) throws Exception {
		int i=0;
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<>();
		
		List<String> fieldList = new ArrayList<>();
		for(Document paramDoc:parameterDocs) {
			 String fieldId=paramDoc.getString("name");
			 String in=paramDoc.getString("in");//参数传递的方式
			 String fieldName=paramDoc.getString("description");
			 boolean required=paramDoc.getBoolean("required",false);
			 String fieldType=paramDoc.getString("type");
			 // The type from the schema is used only when the parameter has no type of its own and
			 // its schema is an object.
			 if(fieldType==null && paramDoc.get("schema") instanceof Document) fieldType=paramDoc.get("schema", Document.class).getString("type");
			 
			 P_ActionUrlParamsConfigEntry paramsConfigObj = new P_ActionUrlParamsConfigEntry();
			 paramsConfigObj.setFieldId(fieldId);
			 paramsConfigObj.setFieldName(fieldName);
			 paramsConfigObj.setFieldType(fieldType);
			 paramsConfigObj.setRequired(required);
			 paramsConfigObj.setIn(in);
			
			 paramsConfigEntrys.add(paramsConfigObj);
			 fieldList.add(fieldId);
			 
			 ++i;
		 }
		 return paramsConfigEntrys;
	}
}
