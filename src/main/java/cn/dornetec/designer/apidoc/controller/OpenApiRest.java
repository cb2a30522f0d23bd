/*
 * Turns an OpenAPI or Swagger document, posted as JSON or YAML, into service configuration
 * entries, and stores entries posted to a second endpoint into MongoDB. analysisApiDoc converts
 * YAML to JSON. analysisService then picks a server URL and base path, and analysisPaths walks
 * every path and HTTP method, reusing an entry found through serviceDao by mapped URL and method
 * or creating one with a new serial number. For each operation, helper methods fill in success and
 * failure samples, response entries and parameter entries. The analysis endpoint returns the
 * entries as a JSON view, while the import endpoint deletes by configId and saves each posted
 * document.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.BeanInfo;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.YamlUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "OpenApiRest", beanName = "OpenAPI3.0标准文档导入服务", beanType = "Controller",autowired=true,singleton=true,hotMode=true)
@BeanInfo
@RestConfig(url = "/rest/core/v2/openapi")
public class OpenApiRest {
	/**
	 * Looks up existing service entries by mapped URL and upper-case method; analysisPaths calls
	 * it once per operation, so it must be set before /analysis is used.
	 */
	private IActionUrlConfigDao serviceDao;
	/**
	 * Reads appId as a request parameter and the document from the raw body, then returns the
	 * built entries; any exception from parsing, conversion or a failed cast becomes an error view
	 * holding the exception text.
	 */
	@RestRequestBody
	@RestConfig(configName = "解析OpenApi3.0标准文档", method = "POST", url = "/analysis", props = "requestBodyDataType:STRING")
	public DocAndView analysisApiDoc() {
		// appId应用目录ID 
		String appId = RequestUtil.getString("appId");
		// 没有指定应用目录ID则默认为系统默认服务目录
		if (StringUtils.isBlank(appId)) {
			appId = "gateway";
		}
		String jsonStr = AppContext.getRequestBody();
		// Trimming lets a JSON body with surrounding whitespace, such as " {...}\n", pass the
		// brace test below instead of being sent to the YAML converter.
		jsonStr = jsonStr.trim();
		try {
			// Only text that both starts with "{" and ends with "}" counts as JSON; anything else,
			// for example "openapi: 3.0.0 ...", is converted from YAML first.
			if(!(jsonStr.startsWith("{") && jsonStr.endsWith("}"))){//非JSON数据。
				jsonStr = YamlUtil.yaml2json(jsonStr);
			}
			List<P_ActionUrlConfigEntry> updateService = this.analysisService(appId, jsonStr);
			return ViewUtil.getJsonView(updateService);
		}catch(Exception e) {
			e.printStackTrace();
			return ViewUtil.getErrorView(e.toString());
		}
	}
	/**
	 * Each element of the posted array is saved as one document in P_ActionUrlConfig, stamped with
	 * the current user as creater; the response is the count saved, so posting three entries
	 * returns 3. Exceptions propagate instead of becoming an error view.
	 */
	@RestRequestBody
	@RestConfig(configName = "导入OpenApi", method = "POST", url = "/import", props = "requestBodyDataType:ARRAY")
	public DocAndView importApiDoc(String jsonStr) throws Exception{
		String userId = AppContext.getUserId();
		String apiPortalDbName = AppContext.getApiPortalDbName();
		int sum = 0;
		List<Document> jsonArray2docs = JsonUtil.jsonArray2docs(jsonStr);
		for(Document doc : jsonArray2docs) {
			String configId = doc.getString("configId");
			// 没有configId时(如已存在的API)按id保存,不按空configId删除其它API
			if (StringUtils.isNotBlank(configId)) {
				// Deleting by configId before saving makes the save replace any stored entry with
				// the same configId rather than add a second one.
				MongoUtil.deleteByFilters(apiPortalDbName, "P_ActionUrlConfig", Filters.eq("configId", configId));
			}
			doc.put("creater", userId);
			MongoUtil.save(apiPortalDbName, "P_ActionUrlConfig", doc);
			sum++;
		}
		return ViewUtil.getJsonView(sum);
	}
	/**
	 * @param appId 所属应用室ID
	 * @param jsonStr 导入的接口文档JSON内容。
	 * @return 服务配置数据对象列表。
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private List<P_ActionUrlConfigEntry> analysisService(String appId, String jsonStr) throws Exception {
		Document apiDoc = JsonUtil.json2doc(jsonStr);
		String basePath = apiDoc.getString("basePath");
		if (basePath == null) {
			basePath = "";
		}
		String serverUrl = "";
		// 读取服务器地址。
		if (apiDoc.containsKey("servers")) {
			List<Document> serversDocs = apiDoc.getList("servers", Document.class);
			// Keeps the first non-blank url: with servers [{url:""},{url:"/v1"}] the blank first
			// value leaves serverUrl blank, so the second sets "/v1" and the next pass breaks.
			for (Document doc : serversDocs) {
				if (StringUtils.isBlank(serverUrl)) {
					serverUrl = doc.getString("url");
				} else {
					break;
				}
			}
		} else if (apiDoc.containsKey("host")) {
			serverUrl = "http://" + apiDoc.getString("host");
		}
		if (StringUtils.isBlank(serverUrl)) {
			serverUrl = "${$openapi.server}";
		}
		// 读取方法地址列表；
		Document pathsDoc = (Document) apiDoc.get("paths");
		return this.analysisPaths(appId, serverUrl, basePath, pathsDoc, apiDoc);
	}

	/**
	 * 解析paths列表对象。
	 * 
	 * @param appId
	 * @param serverUrl
	 * @param basePath
	 * @param pathsDoc
	 * @return
	 * @throws Exception
	 */
	private List<P_ActionUrlConfigEntry> analysisPaths(String appId, String serverUrl, String basePath,
			Document pathsDoc, Document apiDoc) throws Exception {
		List<P_ActionUrlConfigEntry> returnList = new ArrayList<P_ActionUrlConfigEntry>();
		// 读取接口url，如/cwxt/hkflow/config
		@SuppressWarnings("unchecked")
		Set<String> pathKeySet = pathsDoc.keySet();
		for (String path : pathKeySet) {
			// 读取调用方式：get/post等等方式：
			Document pathMethodDoc = (Document) pathsDoc.get(path);
			// 遍历方法类型列表
			@SuppressWarnings("unchecked") // get /post/ delete/ put等方式
			Set<String> methodSet = pathMethodDoc.keySet();
			for (String method : methodSet) {
				// Skips non-document values under a path, such as a path-level "parameters" list
				// or a string field, so only operation objects are processed.
				if (!(pathMethodDoc.get(method) instanceof Document)) {
					continue;
				}
				Document serviceDoc = (Document) pathMethodDoc.get(method);
				// Upper-casing happens after the lookup by the original key; the stored method
				// type and the DAO lookup both use the upper-case form.
				method = method.toUpperCase();
				// 处理:【路径】
				String mapUrl = basePath + path; // 为了唯一建mapUrl用，basePath还是要加上的。与serverUrl无关。

				P_ActionUrlConfigEntry serviceObj = serviceDao.getByMapUrlAndMethodType(mapUrl, method);
				// A new entry gets state "1" and a serial number scoped to appId; an existing one
				// keeps its configId and appId and is marked "exist" so callers can tell updates
				// from inserts.
				if (serviceObj == null) { // 插入动作：
					// 不存在的数据。重新生成
					serviceObj = new P_ActionUrlConfigEntry();
					serviceObj.setAppId(appId);
					serviceObj.setState("1"); // 启用状态，设置为public
					String newSerialNumber = SerialNumberUtil.getNewSerialNumber(appId, "API");
					serviceObj.setConfigId(newSerialNumber);
				} else { //兼容更新。
					serviceObj.setState("exist");
				}
				serviceObj.setMethodType(method); // get/post/delete/put等等方式调用服务。
				String tagNames =""; // 服务分组名称
				//处理：【服务分组名称】
				if(serviceDoc.get("tags")!=null) {
					List<String> tags = (List<String>) serviceDoc.get("tags");
					// Each pass overwrites tagNames, so tags ["user","admin"] store "admin".
					for(String tagName: tags) {//思考:这里如何优化,可以用|来分隔。
						tagNames = tagName;
					}
					serviceObj.setTags(tagNames);
				}
				// 处理summary标题显示名称。
				// 处理：【服务名称】configName/removeResourceVo
				String summary = serviceDoc.getString("summary");
				String configName = serviceDoc.getString("operationId");
				String remark = serviceDoc.getString("description");
				// operationId is preferred as the name; summary is used only when operationId is
				// blank and summary is not.
				if (StringUtils.isBlank( configName) && StringUtils.isNotBlank(summary)) {// 兼容swagger老版本生成的服务。
					configName = summary;
				}
				serviceObj.setRemark(summary);
				serviceObj.setConfigName(configName);
				// This final assignment wins, so remark is the description when non-blank and
				// otherwise the summary.
				serviceObj.setRemark(StringUtils.isNotBlank(remark) ? remark : summary);
				
				// 处理 请求接口格式，如application/json  application/json-patch+json
				List<String> consumeList = (List<String>) serviceDoc.get("consumes");
				// Missing consumes gives a null list, and commons-lang join returns null for it;
				// ["application/json","text/xml"] gives "application/json,text/xml".
				String consumes = StringUtils.join(consumeList, ",");
				serviceObj.setConsumes(consumes);
				
				// 处理 响应接口格式,如application/octet-stream  application/json 等。
				List<String> producesList = (List<String>) serviceDoc.get("produces");
				String produces = StringUtils.join(producesList, ",");
				serviceObj.setProduces(produces);
				
				// 处理：【deprecated】 是否废弃 false
				serviceObj.setDeprecated(serviceDoc.getBoolean("deprecated", false));
				// responseExample
				Document responseDoc = (Document) serviceDoc.get("responses");
				serviceObj.setResponseSample(this.getResponseSample(responseDoc));
				// failResponseSample
				serviceObj.setFailResponseSample(this.getFailResponseSample(responseDoc));
				// 最终后端服务url地址。
				// 处理：【后端Url地址】
				// 路径参数{xxx}转换为转发时替换的变量${xxx}
				String backendPath = serverUrl + StringUtils.replace(mapUrl, "{", "${");
				serviceObj.setMapUrl(mapUrl); // 映射出口URL,逻辑上更复杂，目前保持不变。
				serviceObj.setBackendUrl(backendPath); // 后端地址，直接拼接和path地址。
				// 等等方式都调用。
				serviceObj.setBackendMethod("*"); // GET POST等等方式都调用。
				// 参数传递方式,默认  是json格式；其它一般都需要改造的。
				serviceObj.setBackendParamType(1);
				// 默认策略为随机的。
				serviceObj.setLoadBalanceId("WeightRandomServer");
				// 服务注册类型设置成reg 。
				serviceObj.setConfigType("REG"); //服务类型:REG,HANDLER
				// 调用服务的bean对象；
				serviceObj.setBeanId("ServiceRegisterRest");
				// 调用Bean方法：
				serviceObj.setBeanMethodName("redirectUrl");
				//获取返回值的参数列表。
				List<P_ServiceResponseConfigEntry> responseConfigEntrys = this.getResponses(responseDoc, serviceObj, appId);
				serviceObj.setResponseBeans(responseConfigEntrys);
				// 获取请求方的参数列表。
				List<Document> parameterDocs = (List<Document>) serviceDoc.get("parameters");
				// Without "parameters" the paramsBeans of the entry are left untouched, keeping
				// those of an existing entry.
				if (parameterDocs != null) {
					List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys = this.getParamsDocs(parameterDocs, apiDoc);
					serviceObj.setParamsBeans(paramsConfigEntrys);
				}
				returnList.add(serviceObj);
			}
		}
		return returnList;
	}

	/**
	 * Returns the JSON of responses."200".examples.default.value, or "" when any step of that
	 * chain is missing; the loop breaks at the first match.
	 */
	private String getResponseSample(Document responseDoc) throws Exception {
		String value = "";
		for (String code : responseDoc.keySet()) {
			Document codeDoc = (Document) responseDoc.get(code);
			if (code.equalsIgnoreCase("200") && codeDoc.get("examples") != null) {
				Document exampleDoc = (Document) codeDoc.get("examples");
				if (exampleDoc.get("default") != null) {
					Document defaultDoc = (Document) exampleDoc.get("default");
					Document valueDoc = (Document) defaultDoc.get("value");
					if (defaultDoc.get("value") != null) {
						value = JsonUtil.doc2Json(valueDoc);
						break;
					}
				}
			}
		}
		return value;
	}

	/**
	 * Produces one entry per response code, including "default", with its description; schema type
	 * and items $ref are copied when present, e.g. {type:"array",
	 * items:{$ref:"#/definitions/User"}} gives type "array" and ref "#/definitions/User". A schema
	 * holding only $ref sets neither.
	 */
	@SuppressWarnings("unchecked")
	private List<P_ServiceResponseConfigEntry> getResponses(Document responseDoc, P_ActionUrlConfigEntry serviceObj,
			String appId) throws Exception {
		List<P_ServiceResponseConfigEntry> responseConfigEntrys = new ArrayList<P_ServiceResponseConfigEntry>();
		for (String code : responseDoc.keySet()) {
			Document codeDoc = (Document) responseDoc.get(code);
			String description = codeDoc.getString("description");
			P_ServiceResponseConfigEntry serviceResponseConfigEntry = new P_ServiceResponseConfigEntry();
			serviceResponseConfigEntry.setDescription(description);
			serviceResponseConfigEntry.setCode(code);
			if (codeDoc.get("schema") != null) {
				Document schemaDoc = (Document) codeDoc.get("schema");
				String type = schemaDoc.getString("type");
				// array
				if (type != null) {
					serviceResponseConfigEntry.setContentDataType(type);
					if (schemaDoc.get("items") != null) {
						Document itemDoc = (Document) schemaDoc.get("items");
						String refUrl = itemDoc.getString("$ref");
						if (refUrl != null) {
							serviceResponseConfigEntry.setContentModelRef(refUrl);
						}
					}
				}
			}
			responseConfigEntrys.add(serviceResponseConfigEntry);
		}
		return responseConfigEntrys;
	}

	// 参数传递列表；
	@SuppressWarnings("unchecked")
	private List<P_ActionUrlParamsConfigEntry> getParamsDocs(List<Document> parameterDocs, Document apiDoc) throws Exception {
		int i =0;
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys = new ArrayList<P_ActionUrlParamsConfigEntry>();
		List<String> fieldList = new ArrayList<String>();
		for (Document paramDoc : parameterDocs) {
			// 处理：【fno】/。swagger老版本的name 和fieldName 是一致的
			String fieldId = paramDoc.getString("name");
			String in = paramDoc.getString("in");
			String fieldName = paramDoc.getString("description");
			
			// 是否必填参数
			boolean required = paramDoc.getBoolean("required", false);
			// 参数类型，修改扩展的。
			String fieldType = paramDoc.getString("type");
			
			Document schemaDoc = paramDoc.get("schema", Document.class);
			
			if(schemaDoc!=null) {//存在复合数据对象。
				// Definitions come from Swagger 2 "definitions" or, failing that, from OpenAPI 3
				// components.schemas.
				Document definitionsDoc  = apiDoc.get("definitions", Document.class);
				if (definitionsDoc == null && apiDoc.get("components", Document.class) != null) {
					definitionsDoc = apiDoc.get("components", Document.class).get("schemas", Document.class);
				}
				String refObj = schemaDoc.getString("$ref");
				if(StringUtils.isNotBlank(refObj)) {
					// The last path segment names the definition, e.g. "#/components/schemas/User"
					// gives "User".
					String javaBeanId = StringUtils.substringAfterLast(refObj, "/");
					Document javaBeanDoc = definitionsDoc == null ? null : definitionsDoc.get(javaBeanId, Document.class);
					String objectType = javaBeanDoc == null ? null : javaBeanDoc.getString("type");
					if("object".equals(objectType)) {
						Document propsDoc = javaBeanDoc.get("properties", Document.class);
						if(propsDoc!=null) {
							for(String fdkey:propsDoc.keySet()) {
								Document fdItemDoc = propsDoc.get(fdkey, Document.class);
								P_ActionUrlParamsConfigEntry paramsConfigObj = new P_ActionUrlParamsConfigEntry();
								paramsConfigObj.setFieldId(fdkey);
								paramsConfigObj.setFieldName(fdItemDoc.getString("description"));
								paramsConfigObj.setFieldType(fdItemDoc.getString("type"));
								paramsConfigObj.setRequired(false);
								paramsConfigObj.setIn(in);
								paramsConfigEntrys.add(paramsConfigObj);
								fieldList.add(fieldId);
							}
						}
					}
				}
			}else{//简单数据对象
				P_ActionUrlParamsConfigEntry paramsConfigObj = new P_ActionUrlParamsConfigEntry();
				paramsConfigObj.setFieldId(fieldId);
				paramsConfigObj.setFieldName(fieldName);
				paramsConfigObj.setFieldType(fieldType);
				paramsConfigObj.setRequired(required);
				paramsConfigObj.setIn(in);
				paramsConfigEntrys.add(paramsConfigObj);
				fieldList.add(fieldId);
				i++;
			}
		}
		return paramsConfigEntrys;
	}

	/**
	 * Same lookup as getResponseSample but under the "default" response, giving the sample shown
	 * for failed calls, or "" when absent.
	 */
	private String getFailResponseSample(Document responseDoc) throws Exception {
		String value = "";
		for (String code : responseDoc.keySet()) {
			Document codeDoc = (Document) responseDoc.get(code);
			if (code.equalsIgnoreCase("default") && codeDoc.get("examples") != null) {
				Document exampleDoc = (Document) codeDoc.get("examples");
				if (exampleDoc.get("default") != null) {
					Document defaultDoc = (Document) exampleDoc.get("default");
					if (defaultDoc.get("value") != null) {
						Document valueDoc = (Document) defaultDoc.get("value");
						value = JsonUtil.doc2Json(valueDoc);
						break;
					}
				}
			}
		}
		return value;
	}

}
