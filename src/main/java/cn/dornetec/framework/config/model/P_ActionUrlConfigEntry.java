/*
 * Holds one action-URL configuration record as a plain mutable bean. It covers the mapped path,
 * HTTP method and media types, and the bean and method to call. It also carries backend forwarding
 * settings, web service and dubbo settings, API documentation fields and catalogue fields such as
 * price and score. The class annotations name the SYSDB database and the P_ActionUrlConfig table,
 * and the class extends BaseEntry. Every accessor reads or writes exactly one field with no
 * validation or conversion, so any rule about allowed values is up to the callers.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A new instance takes the field initializers below. String fields without one start as null, and
 * boolean fields without one start as false, so callers must tell null and "" apart field by
 * field.
 */
@DBName(name = "SYSDB")
@Table(name = "P_ActionUrlConfig")
public class P_ActionUrlConfigEntry extends BaseEntry {
	/**
	 * configName through methodType have no initializer and stay null until set. methodType is
	 * free text, and nothing here limits it to the four verbs named in its comment.
	 */
	private String configName;	//服务名称
	private String configId;	//ID
	private String mapUrl;		//映射路径
	private String beanId;		//bean的id
	private String modelId;		//模板ID
	private String beanMethodName;	//方法名称
	private String methodType;	//请求类型  GET POST DELETE PUT
	/**
	 * produces and consumes are kept as whole media-type strings. A caller that replaces produces
	 * must give the full value, charset included, because nothing here adds one back.
	 */
	private String produces = "application/json;charset=utf-8";
	private String consumes = "*/*";

	private String extAttribute; //扩展属性
	/**
	 * The state is a String, so a check against it must compare with the text "1" or "0", not the
	 * numbers. setState stores any other value unchanged.
	 */
	private String state = "1";	//  1表示启用   0表示停用
	private String effectiveUser; //使用用户权限
	private String mockResponseConfigId;	//服务是否需要mock功能
	/**
	 * Defaults to "" rather than null, unlike the ID fields around it, so an unset registered URL
	 * shows as empty text.
	 */
	private String regServiceUrl = "";
	/**
	 * Primitive boolean with no initializer, so it is false until setTransaction(true) is called.
	 * It is read through getTransaction, not isTransaction.
	 */
	private boolean transaction;
	private String joinRestId;	//关联RESTAPI
	private String  configType;
	private boolean requestBodyFlag = false; //是否有requestbody请求对象
	private String viewId; //视图模板ID
	/**
	 * logType is an int code. Values outside 0 to 2 are stored as given.
	 */
	private int logType = 1; //0-无 1-简单 2-完整
	private boolean syncFlag = true; //是否需要同步至API管理系统
	private String scsPlugConfig; //服务治理配置
	private String regServerId; //注册服务器ID
	/**
	 * Both response samples start as "", so they are non-null on a new instance unless a setter
	 * passes null.
	 */
	private String responseSample = ""; //返回响应示例
	private String failResponseSample = ""; //失败返回响应示例
	private boolean syncAnnotation = true; //重新同步注解

	//API管理属性-Start,swagger 文档使用信息
	private String remark = ""; //描述
	private String tags = ""; //标签
	private String categoryId = ""; //分类
	private String businessClassIds = ""; //业务服务分类
	private String version = "1.0"; // 版本
	private String parentId = ""; //父级节点
	private boolean deprecated = false; //是否已弃用
	private boolean requestBodyRequired = false; //是否必填
	/**
	 * The data type is held as a String even though its codes are numbers, so compare it with "1",
	 * not 1. The default "" matches none of the three codes.
	 */
	private String requestBodyDataType = ""; //数据类型 1-json 2-form-data 3-others
	private String requestBodySchemaRef = ""; //schema ref
	private String requestBodySampleStr = ""; //示例
	private String sqlConfigId; //sql表达式ID
	private String filters; //filters信息
	/**
	 * retryNum and retrySleep both start at 0. Their setters accept any int, negatives included.
	 */
	private int retryNum = 0; //重试次数
	private int retrySleep = 0; //重试间隔时间
	private String  loadBalanceId; //负载均衡规则ID
	/**
	 * A new record starts with authType 1, the strict level. Any other int is stored as given.
	 */
	private int  authType = 1; //认证类型 1-严格认证 2-简单认证 3-无认证
	private boolean serializeNull = false ; //序列化Null
	private String visibleUserIds; //可见用户列表
	private String ownerUserId; //拥有者ID
	private String connecterId; //连接器ID
	private int requestCompatibleFlag = 1; //请求类型兼容模式 1-兼容 2-不兼容

    //后端接口信息
	private String backendMethod = "*"; //后台方法
	private String backendUrl =""; //后台路径
	private String backendServerId=""; //后台服务ID
	/**
	 * This flag uses 1 for yes and 2 for no, not 1 and 0. A test that treats any non-zero value as
	 * "on" would read both settings as enabled.
	 */
	private int backendHaderTransparent = 1; //HEADER透传 1-是 2-否
	private String backendHeaderParams=""; //HEADER参数
	/**
	 * Per the comment, 6000 is six seconds, which makes the unit milliseconds (6000 / 1000 = 6). A
	 * new value must be given in the same unit.
	 */
	private int backendConnectTimeout = 6000; //超时时间 默认6秒
	/**
	 * backendParamType defaults to 1, which keeps the backend parameters the same as the service's
	 * own. Codes 2 to 4 pick a single location instead.
	 */
	private int backendParamType = 1; //后台参数类型1-与服务同 2-param 3-body 4-URI
	private boolean backendResponseBodyStreamFlag = false; //后台是否是字节流
    private String backendRequestBodyTemplate = ""; //请求体模板
    private boolean webServiceRequestXmlFlag = true; //webservice请求体Xml标志
    private boolean webServiceResponseXmlFlag = true; //webservice响应体Xml标志
    private String  webServiceRequestBody = ""; //webservice请求体
    private String webServiceXmlSubNode = "";  //webservice子节点
    /**
     * The request and response fill types are separate ints that both start at 1. Setting one does
     * not change the other.
     */
    private int webServiceRequestXmlFillType = 1; //webservice请求自动填充类型 1-无需填充 2-模板数据自动填充
    private String webServiceWsdlUrl = ""; //webservice地址
    private  String webServiceWsdlDocument = ""; //webservice地址文档
    /**
     * Defaults to true, so a new record assumes the web service call has a request body until it
     * is set otherwise.
     */
    private boolean webServiceRequestBodyFlag = true; //webservice是否具有请求体，同步时，可以设置此参数自动处理
    private String webServiceResponseBody = ""; //webservice响应体
    private int webServiceResponseXmlFillType = 1 ; //webservice响应自动填充类型 1-无需填充 2-模板数据自动填充
    private String dubboApplicationName=""; //dubbo应用名称
    /**
     * Holds an ID that refers to a Zookeeper entry, not an address itself.
     */
    private String dubboZookeeper=""; //dubbo Zookeeper 对应的ID
    private String dubboInterface=""; //dubbo接口名称
    private String dubboMethodName=""; //dubbo方法名称
    private String dubboParamsType=""; //dubbo参数类型
    private String dubboVersion ="";    //dubbo版本号
    private String processId; //处理类ID
	private String procedureId; //存储过程配置ID

	//视图所需要的属性
    private String bindServicesConfigId = ""; //绑定主服务，不需要?_id=xxxx

	private int hotFlag = 0; //热门服务
	private int recommendFlag = 0; //推荐服务
	/**
	 * clickNum is a long, while hotFlag and recommendFlag are int codes starting at 0.
	 */
	private long clickNum = 0; //点击数量
	private String iconUrl = ""; //图标URL
	/**
	 * The price is a String counted in the smallest currency unit. For example, "1999" stands for
	 * 19.99 in the whole unit, and the default "0" means free.
	 */
	private String price = "0"; //单位：分
	/**
	 * The score starts at 80. setScore does not clamp values to the 1 to 100 range in the comment.
	 */
	private int score = 80; //评分1-100分
	private String describeBody = ""; //详细描述
	/**
	 * The publish status is text, so "2" (submitted by a developer) must be compared as a String.
	 */
	private String publishStatus = "0"; //服务发布状态 0-未发布 1-已经发布 2-开发者已经提交


	/**
	 * These accessors come before their field further down. Java allows that, and the ""
	 * initializer still applies when an instance is built.
	 */
	public String getBusinessDataTagConfigs() {
		return businessDataTagConfigs;
	}

	public void setBusinessDataTagConfigs(String businessDataTagConfigs) {
		this.businessDataTagConfigs = businessDataTagConfigs;
	}

	/**
	 * Defaults to "" so the getter never returns null on a new instance.
	 */
	private String businessDataTagConfigs = ""; //业务数据处理规则设置

	public String getPublishStatus() {
		return publishStatus;
	}

	public void setPublishStatus(String publishStatus) {
		this.publishStatus = publishStatus;
	}

	public String getBusinessClassIds() {
		return businessClassIds;
	}

	public void setBusinessClassIds(String businessClassIds) {
		this.businessClassIds = businessClassIds;
	}

	public int getWebServiceResponseXmlFillType() {
		return webServiceResponseXmlFillType;
	}

	public void setWebServiceResponseXmlFillType(int webServiceResponseXmlFillType) {
		this.webServiceResponseXmlFillType = webServiceResponseXmlFillType;
	}

	public String getWebServiceWsdlDocument() {
		return webServiceWsdlDocument;
	}

	public void setWebServiceWsdlDocument(String webServiceWsdlDocument) {
		this.webServiceWsdlDocument = webServiceWsdlDocument;
	}

	public boolean getWebServiceRequestBodyFlag() {
		return webServiceRequestBodyFlag;
	}

	public void setWebServiceRequestBodyFlag(boolean webServiceRequestBodyFlag) {
		this.webServiceRequestBodyFlag = webServiceRequestBodyFlag;
	}

	public String getWebServiceResponseBody() {
		return webServiceResponseBody;
	}

	public void setWebServiceResponseBody(String webServiceResponseBody) {
		this.webServiceResponseBody = webServiceResponseBody;
	}

	public String getBindServicesConfigId() {
		return bindServicesConfigId;
	}

	public void setBindServicesConfigId(String bindServicesConfigId) {
		this.bindServicesConfigId = bindServicesConfigId;
	}

	public String getWebServiceWsdlUrl() {
		return webServiceWsdlUrl;
	}

	public void setWebServiceWsdlUrl(String webServiceWsdlUrl) {
		this.webServiceWsdlUrl = webServiceWsdlUrl;
	}

	public String getBackendRequestBodyTemplate() {
		return backendRequestBodyTemplate;
	}

	public void setBackendRequestBodyTemplate(String backendRequestBodyTemplate) {
		this.backendRequestBodyTemplate = backendRequestBodyTemplate;
	}

	/**
	 * Returns the stored list itself, so a caller that adds to it changes this record.
	 */
	public List<Document> getOutputParamsDocs() {
		return outputParamsDocs;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list show through this record.
	 * Passing null replaces the default empty list.
	 */
	public void setOutputParamsDocs(List<Document> outputParamsDocs) {
		this.outputParamsDocs = outputParamsDocs;
	}

	public int getWebServiceRequestXmlFillType() {
		return webServiceRequestXmlFillType;
	}

	public void setWebServiceRequestXmlFillType(int webServiceRequestXmlFillType) {
		this.webServiceRequestXmlFillType = webServiceRequestXmlFillType;
	}

	public int getRequestCompatibleFlag() {
		return requestCompatibleFlag;
	}

	public void setRequestCompatibleFlag(int requestCompatibleFlag) {
		this.requestCompatibleFlag = requestCompatibleFlag;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public String getDescribeBody() {
		return describeBody;
	}

	public void setDescribeBody(String describeBody) {
		this.describeBody = describeBody;
	}

	public String getConnecterId() {
		return connecterId;
	}

	public void setConnecterId(String connecterId) {
		this.connecterId = connecterId;
	}

	public String getDubboVersion() {
		return dubboVersion;
	}

	public void setDubboVersion(String dubboVersion) {
		this.dubboVersion = dubboVersion;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}


	public String getVisibleUserIds() {
		return visibleUserIds;
	}

	public void setVisibleUserIds(String visibleUserIds) {
		this.visibleUserIds = visibleUserIds;
	}

	public String getDubboApplicationName() {
		return dubboApplicationName;
	}

	public void setDubboApplicationName(String dubboApplicationName) {
		this.dubboApplicationName = dubboApplicationName;
	}

	public String getDubboZookeeper() {
		return dubboZookeeper;
	}

	public void setDubboZookeeper(String dubboZookeeper) {
		this.dubboZookeeper = dubboZookeeper;
	}

	public String getDubboInterface() {
		return dubboInterface;
	}

	public void setDubboInterface(String dubboInterface) {
		this.dubboInterface = dubboInterface;
	}

	public String getDubboMethodName() {
		return dubboMethodName;
	}

	public void setDubboMethodName(String dubboMethodName) {
		this.dubboMethodName = dubboMethodName;
	}

	public String getDubboParamsType() {
		return dubboParamsType;
	}

	public void setDubboParamsType(String dubboParamsType) {
		this.dubboParamsType = dubboParamsType;
	}

	public boolean getWebServiceRequestXmlFlag() {
		return webServiceRequestXmlFlag;
	}

	public void setWebServiceRequestXmlFlag(boolean webServiceRequestXmlFlag) {
		this.webServiceRequestXmlFlag = webServiceRequestXmlFlag;
	}

	public boolean getWebServiceResponseXmlFlag() {
		return webServiceResponseXmlFlag;
	}

	public void setWebServiceResponseXmlFlag(boolean webServiceResponseXmlFlag) {
		this.webServiceResponseXmlFlag = webServiceResponseXmlFlag;
	}

	public String getWebServiceRequestBody() {
		return webServiceRequestBody;
	}

	public void setWebServiceRequestBody(String webServiceRequestBody) {
		this.webServiceRequestBody = webServiceRequestBody;
	}

	public String getWebServiceXmlSubNode() {
		return webServiceXmlSubNode;
	}

	public void setWebServiceXmlSubNode(String webServiceXmlSubNode) {
		this.webServiceXmlSubNode = webServiceXmlSubNode;
	}


	public String getBackendMethod() {
		return backendMethod;
	}

	public void setBackendMethod(String backendMethod) {
		this.backendMethod = backendMethod;
	}

	public String getBackendUrl() {
		return backendUrl;
	}

	public void setBackendUrl(String backendUrl) {
		this.backendUrl = backendUrl;
	}

	public String getBackendServerId() {
		return backendServerId;
	}

	public void setBackendServerId(String backendServerId) {
		this.backendServerId = backendServerId;
	}

	public int getBackendHaderTransparent() {
		return backendHaderTransparent;
	}

	public void setBackendHaderTransparent(int backendHaderTransparent) {
		this.backendHaderTransparent = backendHaderTransparent;
	}

	public String getBackendHeaderParams() {
		return backendHeaderParams;
	}

	public void setBackendHeaderParams(String backendHeaderParams) {
		this.backendHeaderParams = backendHeaderParams;
	}

	public int getBackendConnectTimeout() {
		return backendConnectTimeout;
	}

	public void setBackendConnectTimeout(int backendConnectTimeout) {
		this.backendConnectTimeout = backendConnectTimeout;
	}

	public int getBackendParamType() {
		return backendParamType;
	}

	public void setBackendParamType(int backendParamType) {
		this.backendParamType = backendParamType;
	}

	public boolean getBackendResponseBodyStreamFlag() {
		return backendResponseBodyStreamFlag;
	}

	public void setBackendResponseBodyStreamFlag(boolean backendResponseBodyStreamFlag) {
		this.backendResponseBodyStreamFlag = backendResponseBodyStreamFlag;
	}

	public int getHotFlag() {
		return hotFlag;
	}

	public void setHotFlag(int hotFlag) {
		this.hotFlag = hotFlag;
	}

	public int getRecommendFlag() {
		return recommendFlag;
	}

	public void setRecommendFlag(int recommendFlag) {
		this.recommendFlag = recommendFlag;
	}

	public long getClickNum() {
		return clickNum;
	}

	public void setClickNum(long clickNum) {
		this.clickNum = clickNum;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getProcedureId() {
		return procedureId;
	}

	public void setProcedureId(String procedureId) {
		this.procedureId = procedureId;
	}

	public boolean getSerializeNull() {
		return serializeNull;
	}

	public void setSerializeNull(boolean serializeNull) {
		this.serializeNull = serializeNull;
	}

	/**
	 * Returns the same paramsDocs list as getParamsDocs. It declares the checked Exception, so
	 * callers must catch or rethrow it, which getParamsDocs does not require.
	 */
	public List<P_ActionUrlParamsConfigEntry> getParamsBeans() throws Exception {
		return paramsDocs;
	}

	/**
	 * Writes the same paramsDocs field as setParamsDocs, so whichever setter runs last decides the
	 * stored list.
	 */
	public void setParamsBeans(List<P_ActionUrlParamsConfigEntry> paramsBeans) throws Exception {
		this.paramsDocs = paramsBeans;
	}

	/**
	 * Returns the same responseDocs list as getResponseDocs, but declares the checked Exception.
	 */
	public List<P_ServiceResponseConfigEntry> getResponseBeans() throws Exception {
		return responseDocs;
	}

	/**
	 * Shares the responseDocs field with setResponseDocs, so the last call wins.
	 */
	public void setResponseBeans(List<P_ServiceResponseConfigEntry> responseBeans) throws Exception {
		this.responseDocs = responseBeans;
	}

	/**
	 * The three lists have package access, so classes in this package can read or replace them
	 * without the accessors. Each starts as an empty ArrayList, so a new instance never yields a
	 * null list unless a setter stores null.
	 */
	List<P_ActionUrlParamsConfigEntry> paramsDocs = new ArrayList<>();
	List<P_ServiceResponseConfigEntry> responseDocs = new ArrayList<>();
	List<Document> outputParamsDocs = new ArrayList<>();


	/**
	 * Returns the live list shared with getParamsBeans.
	 */
	public List<P_ActionUrlParamsConfigEntry> getParamsDocs() {
		return paramsDocs;
	}

	public void setParamsDocs(List<P_ActionUrlParamsConfigEntry> paramsDocs) {
		this.paramsDocs = paramsDocs;
	}

	/**
	 * Returns the live list shared with getResponseBeans.
	 */
	public List<P_ServiceResponseConfigEntry> getResponseDocs() {
		return responseDocs;
	}

	public void setResponseDocs(List<P_ServiceResponseConfigEntry> responseDocs) {
		this.responseDocs = responseDocs;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getLoadBalanceId() {
		return loadBalanceId;
	}

	public void setLoadBalanceId(String loadBalanceId) {
		this.loadBalanceId = loadBalanceId;
	}

	public int getRetrySleep() {
		return retrySleep;
	}

	public void setRetrySleep(int retrySleep) {
		this.retrySleep = retrySleep;
	}

	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getRequestBodySampleStr() {
		return requestBodySampleStr;
	}

	public void setRequestBodySampleStr(String requestBodySampleStr) {
		this.requestBodySampleStr = requestBodySampleStr;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getSqlConfigId() {
		return sqlConfigId;
	}

	public void setSqlConfigId(String sqlConfigId) {
		this.sqlConfigId = sqlConfigId;
	}

	public String getRequestBodySchemaRef() {
		return requestBodySchemaRef;
	}

	public void setRequestBodySchemaRef(String requestBodySchemaRef) {
		this.requestBodySchemaRef = requestBodySchemaRef;
	}

	/**
	 * Boolean getters in this class use the get prefix, while P_ActionUrlParamsConfigEntry uses
	 * isDeprecated for the same kind of field.
	 */
	public boolean getDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public boolean getRequestBodyRequired() {
		return requestBodyRequired;
	}

	public void setRequestBodyRequired(boolean requestBodyRequired) {
		this.requestBodyRequired = requestBodyRequired;
	}

	public String getRequestBodyDataType() {
		return requestBodyDataType;
	}

	public void setRequestBodyDataType(String requestBodyDataType) {
		this.requestBodyDataType = requestBodyDataType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean getSyncAnnotation() {
		return syncAnnotation;
	}

	public void setSyncAnnotation(boolean syncAnnotation) {
		this.syncAnnotation = syncAnnotation;
	}

	public String getResponseSample() {
		return responseSample;
	}

	public void setResponseSample(String responseSample) {
		this.responseSample = responseSample;
	}

	public String getFailResponseSample() {
		return failResponseSample;
	}

	public void setFailResponseSample(String failResponseSample) {
		this.failResponseSample = failResponseSample;
	}
	
	public String getConsumes() {
		return consumes;
	}

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	public String getRegServerId() {
		return regServerId;
	}

	public void setRegServerId(String regServerId) {
		this.regServerId = regServerId;
	}

	public String getScsPlugConfig() {
		return scsPlugConfig;
	}

	public void setScsPlugConfig(String scsPlugConfig) {
		this.scsPlugConfig = scsPlugConfig;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public boolean getSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(boolean syncFlag) {
		this.syncFlag = syncFlag;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}

	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public String getJoinRestId() {
		return joinRestId;
	}

	public void setJoinRestId(String joinRestId) {
		this.joinRestId = joinRestId;
	}

	/**
	 * configId has no initializer, so it is null until set.
	 */
	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public boolean getTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	public String getRegServiceUrl() {
		return regServiceUrl;
	}

	public void setRegServiceUrl(String regServiceUrl) {
		this.regServiceUrl = regServiceUrl;
	}

	public String getMockResponseConfigId() {
		return mockResponseConfigId;
	}

	public void setMockResponseConfigId(String mockResponseConfigId) {
		this.mockResponseConfigId = mockResponseConfigId;
	}

	/**
	 * Returns the raw state text, either "1" by default or whatever was last stored.
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getEffectiveUser() {
		return effectiveUser;
	}

	public void setEffectiveUser(String effectiveUser) {
		this.effectiveUser = effectiveUser;
	}

	public String getModelId() {
		return modelId;
	}


	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getExtAttribute() {
		return extAttribute;
	}

	public void setExtAttribute(String extAttribute) {
		this.extAttribute = extAttribute;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	public String getBeanMethodName() {
		return beanMethodName;
	}

	public void setBeanMethodName(String beanMethodName) {
		this.beanMethodName = beanMethodName;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	/**
	 * Returns the mapped path as stored, with no normalisation of slashes or case.
	 */
	public String getMapUrl() {
		return mapUrl;
	}


	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}
	public String getBeanId() {
		return beanId;
	}


	/**
	 * beanId is null on a new instance until this setter runs.
	 */
	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	
}
