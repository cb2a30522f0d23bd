/*
 * Builds REST API configuration records from data models, stored SQL or code configs, and view
 * models, and saves them through a DAO. Each public create method reads its settings from the
 * current request through RequestUtil, or takes them as arguments. It then builds a list of
 * parameter entries with getServiceParamConfigEntry and a response sample string, and passes both
 * to creatService. creatService skips any URL and method type pair that already exists and
 * otherwise saves a new record. The create methods return 1 when a record was saved and 0
 * otherwise. All methods share the static actionDao resolved from BeanFactory when the class is
 * initialised.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class GenerateServiceUrl {

	/**
	 * Resolved once at class initialisation and shared by every method. creatService uses it both
	 * for the duplicate check and for the save.
	 */
	static private IActionUrlConfigDao actionDao =(IActionUrlConfigDao)BeanFactory.getBean(IActionUrlConfigDao.class);
	/**
	 * 生成通过ID查询记录的API
	 * @param modelId
	 * @param appId
	 * @param restBeanId
	 * @param beanMethodName
	 * @return
	 * @throws Exception
	 */
	public static int createQueryByIdServiceUrl(String modelId, String appId, String restBeanId, String beanMethodName) throws Exception{
		// Stays 0 when creatService returns null, which happens when an API with the same URL and
		// method type already exists.
		int result=0;
		String baseUrl=RequestUtil.getString("baseUrl");
		String getByIdMethodType=RequestUtil.getString("getByIdMethodType");
		// The full URL is the base prefix joined to the per-API suffix, e.g. "/api/user" +
		// "/getById" gives "/api/user/getById".
		String getByIdServiceUrl=baseUrl+RequestUtil.getString("getByIdServiceUrl");
		String getByIdServiceName=RequestUtil.getString("getByIdServiceName");
		String responseSample=ModelDaoFactory.modelColumnConfigsToParamsJson(modelId);
		// Wraps the model's column JSON as the rows value of a response envelope that also carries
		// state and errcode.
		responseSample="{\r\n"
				+ "    \"state\":true,\r\n"
				+ "    \"errcode\":0,\r\n"
				+ "    \"rows\":\r\n"
				+responseSample+"\r\n"
				+ "}";
		
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		P_ModelConfigEntry modelConfigEntry= ModelDaoFactory.getEntryModelConfig(modelId);
		String keyId=modelConfigEntry.getKeyId();
		String fieldName="传入主键的值";
		String fieldType="String";
		String defaultValue="";
		// Commons-lang split drops empty tokens, so a composite key "a,,b" yields a and b. Each
		// key column becomes its own required path parameter with a maximum length of 50.
		String[] keyIdArray=StringUtils.split(keyId, ",");
		for(String fieldId:keyIdArray) {
			P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  defaultValue,  true,  "主键不能为空",  "path",  50);
			paramsConfigEntrys.add(paramConfigEntry);
		}
		//保存API配置
		Document doc=creatService(paramsConfigEntrys, modelId, appId, getByIdMethodType, getByIdServiceUrl, getByIdServiceName, restBeanId, beanMethodName, false, false, responseSample,"","","","");
		if(doc!=null) {
			result=1;
		}
		return result;
	}
	
	/**
	 * 生成查询全部记录的API
	 * @param modelId
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public static int createListAllDataServiceUrl(String modelId, String appId, String restBeanId, String beanMethodName) throws Exception{
		int result=0;
		String baseUrl=RequestUtil.getString("baseUrl");
		String methodType=RequestUtil.getString("listAllMethodType");
		String serviceUrl=baseUrl+RequestUtil.getString("listAllServiceUrl");
		String serviceName=RequestUtil.getString("listAllServiceName");
		// Filters may contain ${name} placeholders. Each placeholder becomes a request parameter
		// further down.
		String filters=RequestUtil.getString("listAllFilters").trim();
		// Any non-blank filter replaces the caller's beanMethodName with selectList, whatever was
		// passed in.
		if(StringUtils.isNotBlank(filters))beanMethodName="selectList";
		
		String responseSample=ModelDaoFactory.modelColumnConfigsToParamsJson( modelId);
		// The sample is a JSON array holding one row template built from the model columns.
		responseSample="["+responseSample+"]";
		
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		// With filters "status='${status}' and type='${type}'", getCodeParams returns [status,
		// type]. Each name becomes a required path parameter with no length limit.
		List<String> params=getCodeParams("${", "}", filters);
		for(String fieldId:params) {
			P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldId,  "string",  "",  true,  fieldId+"不能为空",  "path",  0);
			paramsConfigEntrys.add(paramConfigEntry);
		}
		
		//保存API配置
		Document doc=creatService(paramsConfigEntrys, modelId, appId, methodType, serviceUrl, serviceName, restBeanId, beanMethodName, false, false, responseSample,"","",filters,"");
		if(doc!=null) {
			result=1;
		}
		return result;
	}
	
	/**
	 * 按过滤条件删除记录
	 * @param modelId
	 * @param appId
	 * @param restBeanId
	 * @param beanMethodName
	 * @return
	 * @throws Exception
	 */
	public static int createDeleteByConditionServiceUrl(String modelId, String appId, String restBeanId, String beanMethodName) throws Exception{
		int result=0;
		String baseUrl=RequestUtil.getString("baseUrl");
		String methodType=RequestUtil.getString("deleteByFiltersMethodType");
		String serviceUrl=baseUrl+RequestUtil.getString("deleteByFiltersServiceUrl");
		String serviceName=RequestUtil.getString("deleteByFiltersServiceName");
		// The request key is read with this exact spelling, so the client must send it spelled the
		// same way. The trimmed text is stored as the API's filters.
		String filters=RequestUtil.getString("deleteByFiltersServiceContion").trim();
		
		// A fixed sample; unlike the query APIs, it is not built from the model's columns.
		String responseSample="{state:true,total:1}";
		
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		// Same placeholder extraction as the list-all API. A name that appears twice in the
		// filters yields two parameter entries.
		List<String> params=getCodeParams("${", "}", filters);
		for(String fieldId:params) {
			P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldId,  "string",  "",  true,  fieldId+"不能为空",  "path",  0);
			paramsConfigEntrys.add(paramConfigEntry);
		}
		
		//保存API配置
		Document doc=creatService(paramsConfigEntrys, modelId, appId, methodType, serviceUrl, serviceName, restBeanId, beanMethodName, false, false, responseSample,"","",filters,"");
		if(doc!=null) {
			result=1;
		}
		return result;
	}
	
	/**
	 * 生成执行SQLAPI服务
	 * @param appId
	 * @param restBeanId
	 * @return
	 * @throws Exception
	 */
	public static int createExecuteSqlConfigServiceUrl(String appId, String restBeanId) throws Exception{
		String sqlConfigId=RequestUtil.getString("sqlConfigId");
		String executeBeanMethodName=RequestUtil.getString("executeBeanMethodName");
		// Unlike the model-based APIs, this URL is used as sent, with no baseUrl prefix.
		String url=RequestUtil.getString("getByFiltersServiceUrl");
		String serviceName=RequestUtil.getString("getByFiltersServiceName");
		String method=RequestUtil.getString("getByFiltersMethodType");
		String modelId=RequestUtil.getString("modelId");
		String codeType=RequestUtil.getString("codeType");
		// Only the text "true", in any letter case, turns on the transaction flag.
		boolean transaction=RequestUtil.getString("transaction").equalsIgnoreCase("true");
		Document apiDoc=null;
		String responseSample="";
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		// codeType decides two things: where parameter names come from and which bean method the
		// API runs. sql, js and java scan the stored config text for parameters; shell and python
		// add none.
		if(codeType.equalsIgnoreCase("sql")) {
			P_RdbSqlConfigEntry sqlConfigEntry=SqlConfigUtil.getSqlConfig(sqlConfigId);
			// For SQL, parameters come from the config's declared variables plus any
			// RequestUtil.getString("name") calls in the SQL text. No duplicate check is made, so
			// a name found in both sources is listed twice.
			List<String> paramsList=SqlConfigUtil.getSqlConfigVariant(sqlConfigId);
			List<String> paramsList2=getCodeParams("RequestUtil.getString(", ")", sqlConfigEntry.getSql());
			paramsList.addAll(paramsList2);
			for(String paramName:paramsList) {
				// These row-range and id names are left out of the generated parameter list.
				if(paramName.equalsIgnoreCase("beginRow"))continue;
				if(paramName.equalsIgnoreCase("endRow"))continue;
				if(paramName.equalsIgnoreCase("$id"))continue;
				String fieldId=paramName;
				String fieldName=paramName;
				String fieldType="String";
				String sampleValue="";
				// For paged selects, pageNo and pageSize are skipped here because the block after
				// the branches adds them once as optional parameters. Without this skip they would
				// appear twice.
				if(executeBeanMethodName.equalsIgnoreCase("selectListByPage")) {
					if(fieldName.equalsIgnoreCase("pageSize"))continue;
					if(fieldName.equalsIgnoreCase("pageNo"))continue;
				}
				P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,   true,  "",  "",  0);
				paramsConfigEntrys.add(paramConfigEntry);
			}
			
			// Variables taken from the config's where conditions are added as optional (required
			// false), unlike the required variables above.
			paramsList=SqlConfigUtil.getSqlConfigVariantByWhereCondition(sqlConfigEntry.getConditionList());
			for(String paramName:paramsList) {
				String fieldId=paramName;
				String fieldName=paramName;
				String fieldType="String";
				String sampleValue="";
				P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  0);
				paramsConfigEntrys.add(paramConfigEntry);
			}
			
		}else if(codeType.equalsIgnoreCase("js")) {
			P_RdbSqlConfigEntry sqlConfigEntry=SqlConfigUtil.getSqlConfig(sqlConfigId);
			// For script code, both getString and getInteger calls count as parameters, found in
			// the config's text.
			List<String> paramsList=getCodeParams("RequestUtil.getString(", ")", sqlConfigEntry.getSql());
			List<String> paramsList2=getCodeParams("RequestUtil.getInteger(", ")", sqlConfigEntry.getSql());
			paramsList.addAll(paramsList2);
			for(String paramName:paramsList) {
				if(paramName.equalsIgnoreCase("beginRow"))continue;
				if(paramName.equalsIgnoreCase("endRow"))continue;
				if(paramName.equalsIgnoreCase("$id"))continue;
				String fieldId=paramName;
				String fieldName=paramName;
				String fieldType="String";
				String sampleValue="";
				P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,   true,  "",  "",  0);
				paramsConfigEntrys.add(paramConfigEntry);
			}
			
			// Overrides the bean method sent in the request. As a result, the paging block below
			// never applies to js, java, shell or python configs.
			executeBeanMethodName="executeJsCode";
		}else if(codeType.equalsIgnoreCase("java")) {
			P_RdbSqlConfigEntry sqlConfigEntry=SqlConfigUtil.getSqlConfig(sqlConfigId);
			List<String> paramsList=getCodeParams("RequestUtil.getString(", ")", sqlConfigEntry.getSql());
			List<String> paramsList2=getCodeParams("RequestUtil.getInteger(", ")", sqlConfigEntry.getSql());
			paramsList.addAll(paramsList2);
			for(String paramName:paramsList) {
				if(paramName.equalsIgnoreCase("beginRow"))continue;
				if(paramName.equalsIgnoreCase("endRow"))continue;
				if(paramName.equalsIgnoreCase("$id"))continue;
				String fieldId=paramName;
				String fieldName=paramName;
				String fieldType="String";
				String sampleValue="";
				P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,   true,  "",  "",  0);
				paramsConfigEntrys.add(paramConfigEntry);
			}
			executeBeanMethodName="executeJavaCode";
		}else if(codeType.equalsIgnoreCase("shell")){
			executeBeanMethodName="executeShellCode";
		}else if(codeType.equalsIgnoreCase("python")){
			executeBeanMethodName="executePythonCode";
		}
		// Reached with this value only for sql or an unrecognised codeType whose requested method
		// was selectListByPage. It appends optional pageNo and pageSize, each with a maximum
		// length of 10.
		if(executeBeanMethodName.equalsIgnoreCase("selectListByPage")) {
			String fieldId="pageNo";
			String fieldName="当前页兼容page";
			String fieldType="String";
			String sampleValue="";
			P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  10);
			paramsConfigEntrys.add(paramConfigEntry);
			fieldId="pageSize";
			fieldName="每页显示数兼容rows";
			sampleValue="";
			paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  10);
			paramsConfigEntrys.add(paramConfigEntry);
		}
		// The sqlConfigId is stored on the record so the executed API is tied to its SQL or code
		// config. The response sample is left empty.
		apiDoc=creatService(paramsConfigEntrys, modelId, appId, method, url, serviceName, restBeanId, executeBeanMethodName, false, transaction, responseSample,sqlConfigId,"","","");
		if(apiDoc!=null) {
			
			return 1;
		}
		return 0;
	}
	/**
	 * Scans text for every startCode…endCode pair and collects the name between them, in order and
	 * with repeats. For example, startCode "RequestUtil.getString(" on
	 * `RequestUtil.getString("userId")` cuts out `"userId"`; the leading quote is dropped and the
	 * text is cut before the next quote, giving userId. Blank text, or text without startCode,
	 * gives an empty list.
	 */
	private static List<String> getCodeParams(String startCode,String endCode,String jsCode) throws Exception{
		List<String> paramsList=new ArrayList<String>();
		if(StringUtils.isBlank(jsCode))return paramsList;
		int spos=jsCode.indexOf(startCode);
		if(spos==-1)return paramsList;
		StringBuilder reString = new StringBuilder(jsCode.length());
		while(spos!=-1){ 
			int epos=jsCode.indexOf(endCode,spos);
			String fdName=jsCode.substring(spos+startCode.length(),epos);
			// Placeholders like ${status} have no quotes, and substringBefore then returns the
			// whole name unchanged.
			if(fdName.startsWith("\""))fdName=fdName.substring(1, fdName.length());
			fdName=StringUtils.substringBefore(fdName, "\"");
			paramsList.add(fdName);
			String lStr=jsCode.substring(0,spos);
			// Drops everything up to the end marker so the next indexOf finds the following
			// occurrence. Without this, the loop would match the same spot forever.
			jsCode=jsCode.substring(epos+1,jsCode.length());
			reString.append(lStr);
			reString.append("?");
			spos=jsCode.indexOf(startCode); 
		} 
		reString.append(jsCode);
		return paramsList;
	}
	
	/**
	 * Builds an API with no parameters and no model id. The bean method is always showView,
	 * whatever methodName is passed. The view model id is stored as the record's viewId.
	 */
	public static int createViewServiceUrl(String viewModelId, String appId, String methodType, String serviceUrl, String serviceName,String beanId,String methodName) throws Exception{
		
		
		Document apiDoc=creatService(null, "", appId, methodType, serviceUrl, serviceName, beanId, "showView", false, false, "","",viewModelId,"","");
		if(apiDoc!=null) {
			
			return 1;
		}
		return 0;
	}
	
	/**
	 * 创建删除记录API
	 * @param modelId
	 * @param appId
	 * @param restBeanId
	 * @param beanMethodName
	 * @return
	 * @throws Exception 
	 */
	public static int createDeleteServiceUrl(String modelId, String appId, String restBeanId, String beanMethodName) throws Exception{
		String baseUrl=RequestUtil.getString("baseUrl");
		String deleteMethodType=RequestUtil.getString("deleteMethodType");
		String deleteServiceUrl=baseUrl+RequestUtil.getString("deleteServiceUrl");
		String deleteServiceName=RequestUtil.getString("deleteServiceName");
		String responseSample="{state:true,msg:\"\"}";
		P_ModelConfigEntry modelConfigEntry= ModelDaoFactory.getEntryModelConfig(modelId);
		String keyId=modelConfigEntry.getKeyId();
		String[] keyIdArray=StringUtils.split(keyId, ",");
		// Only the first key column becomes the parameter. As its field name says, several key
		// values are sent as one comma-separated value.
		if(keyIdArray.length>0)keyId=keyIdArray[0];
		String fieldId=keyId;
		String fieldName="主键值多个用逗号分隔";
		String defaultValue="";
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  "String",  defaultValue,  true,  "主键值不能为空",  "",  0);
		paramsConfigEntrys.add(paramConfigEntry);
		
		// Delete APIs are saved with the transaction flag on.
		Document apiDoc=creatService(paramsConfigEntrys, modelId, appId, deleteMethodType, deleteServiceUrl, deleteServiceName, restBeanId, beanMethodName, false, true, responseSample,"","","","");
		if(apiDoc!=null) {
			
			return 1;
		}
		return 0;
	}
	
	/**
	 * 创建执行保存API
	 * @param modelId
	 * @param appId
	 * @return
	 * @throws Exception 
	 */
	public static int createSaveServiceUrl(String modelId, String appId, String restBeanId) throws Exception{
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelId);
		String baseUrl=RequestUtil.getString("baseUrl");
		String saveMethodType=RequestUtil.getString("saveMethodType");
		String saveServiceUrl=baseUrl+RequestUtil.getString("saveServiceUrl");
		String saveServiceName=RequestUtil.getString("saveServiceName");
		String isRequestBodyParams=RequestUtil.getString("requestBodyParams");
		String saveCreatFlag=RequestUtil.getString("saveCreatFlag");
		// Only the exact text "false" stops creation; the method then returns 0 before anything is
		// built or saved.
		if(saveCreatFlag.equals("false"))return 0;
		String beanMethodName="saveFormData";
		// Request-body mode picks saveRequestBody and also sets requestBodyFlag, which makes
		// creatService mark the body type as JSON.
		if(isRequestBodyParams.equals("true"))beanMethodName="saveRequestBody";
		String responseSample="{state:true,msg:\"\"}";
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		for(P_ModelColumnConfigEntry columnConfig:modelColumnConfigs) {
			String fieldId=columnConfig.getColId();
			// A non-blank alias takes precedence over the column id as the parameter name.
			if(StringUtils.isNotBlank(columnConfig.getAliasId()))fieldId=columnConfig.getAliasId();
			String fieldName=columnConfig.getColName();
			String fieldType=columnConfig.getColType();
			String length=columnConfig.getColLength();
			// The column's no-null setting becomes the parameter's required flag.
			boolean isNull=columnConfig.getNoNull();
			String colDefaultValue=columnConfig.getDefaultValue();
			int maxLength=0;
			// A length of "255" gives 255, and a blank length gives 0. A non-numeric length throws
			// NumberFormatException, and no API is saved.
			if(StringUtils.isNotBlank(length))maxLength=Integer.parseInt(length);
			
			// A null type or VARCHAR maps to "string"; other types pass through unchanged. For
			// timestamp, getServiceParamConfigEntry later forces the maximum length to 20.
			if(fieldType==null)fieldType="string";
			else if(fieldType.equalsIgnoreCase("VARCHAR")){
				fieldType="string";
			}
			P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  colDefaultValue,  isNull,  "",  "",  maxLength);
			paramsConfigEntrys.add(paramConfigEntry);
		}
		Document apiDoc=creatService(paramsConfigEntrys, modelId, appId, saveMethodType, saveServiceUrl, saveServiceName, restBeanId, beanMethodName, isRequestBodyParams.equalsIgnoreCase("true"), true, responseSample,"","","","");
		if(apiDoc!=null) {
			
			return 1;
		}
		return 0;
	}
	
	/**
	 * 生成分页数据列表API
	 * @param modelId
	 * @param appId
	 * @param listMethodType
	 * @param listServiceUrl
	 * @param listServiceName
	 * @return
	 * @throws Exception
	 */
	public static  int createListByPageService(String modelId, String appId,String listMethodType,String listServiceUrl, String listServiceName, String restBeanId, String beanMethodName ) throws Exception {
		// Adds six optional query parameters: pageNo, pageSize, sort, order, filters and
		// searchFilters. The empty location defaults to query, and the URL is used as passed in.
		List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<P_ActionUrlParamsConfigEntry>();
		String fieldId="pageNo";
		String fieldName="当前页兼容page";
		String fieldType="String";
		String sampleValue="";
		P_ActionUrlParamsConfigEntry paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  10);
		paramsConfigEntrys.add(paramConfigEntry);
		
		fieldId="pageSize";
		fieldName="每页显示数兼容rows";
		sampleValue="";
		paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  10);
		paramsConfigEntrys.add(paramConfigEntry);
		
		fieldId="sort";
		fieldName="动态排序字段";
		sampleValue="";
		paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  0);
		paramsConfigEntrys.add(paramConfigEntry);
		fieldId="order";
		fieldName="排序方向ASC|DESC";
		sampleValue="";
		paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  0);
		paramsConfigEntrys.add(paramConfigEntry);
		fieldId="filters";
		fieldName="动态过滤条件例:{fieldName:value}";
		sampleValue="";
		paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  0);
		paramsConfigEntrys.add(paramConfigEntry);
		fieldId="searchFilters";
		fieldName="动态搜索条件例:{title:value,content:value}";
		sampleValue="";
		paramConfigEntry=getServiceParamConfigEntry( fieldId,  fieldName,  fieldType,  sampleValue,  false,  "",  "",  0);
		paramsConfigEntrys.add(paramConfigEntry);
		
		String responseJsonStr=ModelDaoFactory.modelColumnConfigsToParamsJson( modelId);
		// The sample shows the paging envelope, with the model's row template inside rows.
		responseJsonStr="{pageNo:1,totalPages:1,pageSize:20,total:0,isHavePrePage:false,isHaveNextPage:false,customArgs:\"\",rows:["+responseJsonStr+"]}";
		Document apiDoc=creatService(paramsConfigEntrys, modelId, appId, listMethodType, listServiceUrl, listServiceName,restBeanId, beanMethodName, false, false, responseJsonStr,"","","","");
		if(apiDoc!=null) {
			
			return 1;
		}
		return 0;
	}
	
	
	/**
	 * Stores one API record for a URL and method type pair, and returns null without saving if
	 * that pair is already registered. Fixed settings are applied here: JSON UTF-8 output, REST
	 * type, state "1" and log type 1. The config id comes from SerialNumberUtil, keyed by appId.
	 * The return value is whatever actionDao.save returns, and the callers test it only for null.
	 */
	static private Document creatService(List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys,String modelId,String appId,String methodType,String url,String configName,String beanId,String beanMethodName,boolean requestBodyFlag,boolean transaction,String responseSample,String sqlConfigId,String viewId,String filters,String extAttribute) throws Exception {
		if(actionDao.isExistByMapUrlAndMethodType( url, methodType)){
			return null;
		}
		
		P_ActionUrlConfigEntry serviceObj=new P_ActionUrlConfigEntry();
		serviceObj.setProduces("application/json;charset=utf-8");
		serviceObj.setEffectiveUser("");
		serviceObj.setModelId(modelId);
		serviceObj.setMockResponseConfigId("");
		serviceObj.setState("1");
		serviceObj.setRemark("");
		serviceObj.setAppId(appId);
		serviceObj.setMapUrl(url);//'URL地址'
		serviceObj.setConfigName(configName);//'服务名称'
		serviceObj.setConfigType("REST");
		serviceObj.setMethodType(methodType);//'请求方式'
		serviceObj.setBeanId(beanId);//'服务Bean'
		serviceObj.setBeanMethodName(beanMethodName);//'服务方法来自 Bean方法'
		
		serviceObj.setTransaction(transaction);//'启用事务'
		serviceObj.setLogType(1);//'日志类型'
		serviceObj.setScsPlugConfig("");//'认证插件设置'
		serviceObj.setRequestBodyFlag(requestBodyFlag);
		// The body data type is set only in request-body mode; otherwise it is left at the entry's
		// default.
		if(requestBodyFlag)serviceObj.setRequestBodyDataType("JSON");
		serviceObj.setResponseSample(responseSample);
		serviceObj.setSqlConfigId(sqlConfigId);
		serviceObj.setViewId(viewId);
		serviceObj.setFilters(filters);
		serviceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(appId, "API"));    //'配置标识'
		serviceObj.setExtAttribute(extAttribute);
		// View APIs pass null here, so their records get no parameter beans at all.
		if(paramsConfigEntrys!=null)serviceObj.setParamsBeans(paramsConfigEntrys);
		
		return actionDao.save(serviceObj,"自动创建API","根据数据模型或SQL自动创建API配置");
	}
	
	/**
	 * Builds one parameter description. A blank location becomes query, so a parameter without a
	 * location is read from the query string. breakFlag is always true, and the validation bean is
	 * left empty.
	 */
	static private P_ActionUrlParamsConfigEntry getServiceParamConfigEntry(String fieldId,String fieldName,String fieldType,String sampleValue,boolean required,String tip,String location,int maxLength ) throws Exception {
		if(StringUtils.isBlank(location))location="query";
		P_ActionUrlParamsConfigEntry paramsConfigObj=new P_ActionUrlParamsConfigEntry();
		paramsConfigObj.setFieldId(fieldId);
		paramsConfigObj.setFieldName(fieldName);
		paramsConfigObj.setFieldType(fieldType);
		paramsConfigObj.setSampleValue(sampleValue);
		paramsConfigObj.setValidateBeanId("");
		paramsConfigObj.setValidateBeanId("");
		paramsConfigObj.setTip(tip);
		paramsConfigObj.setBreakFlag(true);
		paramsConfigObj.setRequired(required);
		paramsConfigObj.setIn(location);
		
		// A timestamp type always gets a maximum length of 20, replacing the maxLength argument;
		// every other type keeps the value passed in.
		if(fieldType.equalsIgnoreCase("timestamp"))maxLength=20;
		
		paramsConfigObj.setMaxLength(maxLength);
		return paramsConfigObj;
	}
}
