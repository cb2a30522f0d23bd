/*
 * Holds the working state of one service call in a single mutable object. That state covers the
 * caller's identity, the servlet request and response with its parsed GET, POST and file
 * parameters, open JDBC connections, trace and span identifiers, transaction and debug flags, and
 * collected log and exception text. It only stores values and has no logic of its own. Almost
 * every accessor is protected, so only this package or subclasses can reach it, and the backend
 * URL pair is the one public exception. Collection getters return the stored instances themselves,
 * so adding to a returned list or map changes this object, while setters swap in the caller's
 * instance.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.org.model.P_OrgPersonContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.bson.Document;

public class ThreadValueObject{
	private String appId;
	private String userId ;
	private String systemId ;
	private String userName ;
	/**
	 * Connections are looked up by a string key. Nothing in this class opens, commits or closes
	 * them, so whoever puts a connection here must release it.
	 */
	private HashMap<String,Connection> connMap  = new HashMap<String,Connection>();
	private HashMap<Integer,String> connTypeMap = new HashMap<Integer,String>();
	private Document contextDoc;
	private Document requestDoc;
	private HashMap<String,Object>  contextMap  = new HashMap<String,Object>();
	private HttpServletRequest request ;
	private HttpServletResponse response ;
	private P_ActionUrlConfigEntry serviceConfig;
	private P_OrgPersonContext userContext;
	/**
	 * The rollback, debug and transaction flags all start false and change only through their
	 * setters.
	 */
	private boolean rollBack = false;
	private boolean debug = false;
    private boolean transaction = false;
    /**
     * Starts at 100 and is returned unchanged until setTransactionIsolation replaces it.
     */
    private int transactionIsolation = 100;
    private String spanId;
    private String traceId;
    private String parentSpandId;
    /**
     * Starts at 1. This class never increments it, so a caller that needs the next number must
     * read it, add to it and write it back through setTmpSpanIdNo.
     */
    private int tmpSpanIdNo = 1;
    private String parentServiceName;
    /**
     * A LinkedHashMap keeps GET parameters in the order they were put. After setInGetParamsMap,
     * though, iteration follows the HashMap the caller passed in, so that order is no longer
     * guaranteed.
     */
    private Map<String,String> inGetParamsMap = new LinkedHashMap<String,String>();
    /**
     * POST parameters sit in a plain HashMap, so iterating them gives no particular order.
     */
    private Map<String,String> inPostParamsMap = new HashMap<String,String>();
    private List<FileItem> inFileParamsList = new ArrayList<FileItem>();
    private String requestBody;
    private byte[] requestBodyByte;
    private List<String> exceptionLog = new ArrayList<String>();
    private String exceptionMsg;
    private String tip;
    private List<String> logTags = new ArrayList<String>();
    private List<String> backendRequestUrl = new ArrayList<String>();
    /**
     * Used as-is until setCharset is called, so the object starts with "utf-8" rather than null.
     */
    private String charset = "utf-8";
    private String eltLogDbName = "";
    private String esbLogDbName = "";
    private String threadLogFileName = "";
    /**
     * Starts as "rows" until setResponseDataKey changes it.
     */
    private String responseDataKey = "rows";
	
	protected String getResponseDataKey() {
		return responseDataKey;
	}
	protected void setResponseDataKey(String responseDataKey) {
		this.responseDataKey = responseDataKey;
	}
	protected int getTransactionIsolation() {
		return transactionIsolation;
	}
	protected void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}
	protected String getThreadLogFileName() {
		return threadLogFileName;
	}
	protected void setThreadLogFileName(String threadLogFileName) {
		this.threadLogFileName = threadLogFileName;
	}
	protected String getEltLogDbName() {
		return eltLogDbName;
	}
	protected void setEltLogDbName(String eltLogDbName) {
		this.eltLogDbName = eltLogDbName;
	}
	protected String getEsbLogDbName() {
		return esbLogDbName;
	}
	protected void setEsbLogDbName(String esbLogDbName) {
		this.esbLogDbName = esbLogDbName;
	}
	protected byte[] getRequestBodyByte() {
		return requestBodyByte;
	}
	protected void setRequestBodyByte(byte[] requestBodyByte) {
		this.requestBodyByte = requestBodyByte;
	}
	protected List<String> getLogTags() {
		return logTags;
	}
	/**
	 * Skips tags already present by scanning the list, so each tag is kept once in first-seen
	 * order. For example, adding "a", "b" and then "a" again leaves [a, b].
	 */
	protected void addLogTags(String tag) {
		if(!this.logTags.contains(tag))
		    this.logTags.add(tag);
	}
	/**
	 * Public, unlike the other accessors. It returns the live list, so callers can append URLs to
	 * it directly.
	 */
	public List<String> getBackendRequestUrl() {
		return backendRequestUrl;
	}
	public void setBackendRequestUrl(List<String> backendRequestUrl) {
		this.backendRequestUrl = backendRequestUrl;
	}
	protected String getTip() {
		return tip;
	}
	protected void setTip(String tip) {
		this.tip = tip;
	}
	protected String getExceptionMsg() {
		return exceptionMsg;
	}
	protected void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}
	protected int getTmpSpanIdNo() {
		return tmpSpanIdNo;
	}
	protected void setTmpSpanIdNo(int tmpSpanIdNo) {
		this.tmpSpanIdNo = tmpSpanIdNo;
	}
	protected String getParentServiceName() {
		return parentServiceName;
	}
	protected void setParentServiceName(String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}
	protected List<String> getExceptionLog() {
		return exceptionLog;
	}
	/**
	 * Appends every entry, duplicates included, which differs from addLogTags.
	 */
	protected void addExceptionLog(String logStr) {
		this.exceptionLog.add(logStr);
	}
	/**
	 * A boolean getter named with "get" rather than "is", like getDebug and getRollBack.
	 */
	protected boolean getTransaction() {
		return transaction;
	}
	protected void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}
	protected List<FileItem> getInFileParamsList() {
		return inFileParamsList;
	}
	protected void setInFileParamsList(List<FileItem> inFileParamsList) {
		this.inFileParamsList = inFileParamsList;
	}
	protected Map<String, String> getInGetParamsMap() {
		return inGetParamsMap;
	}
	/**
	 * The parameter is typed HashMap even though the field and the getter use Map.
	 */
	protected void setInGetParamsMap(HashMap<String, String> inGetParamsMap) {
		this.inGetParamsMap = inGetParamsMap;
	}
	protected Map<String, String> getInPostParamsMap() {
		return inPostParamsMap;
	}
	protected void setInPostParamsMap(HashMap<String, String> inPostParamsMap) {
		this.inPostParamsMap = inPostParamsMap;
	}
	protected String getRequestBody() {
		return requestBody;
	}
	protected void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}
	protected String getParentSpandId() {
		return parentSpandId;
	}
	protected void setParentSpandId(String parentSpandId) {
		this.parentSpandId = parentSpandId;
	}
	protected String getSpanId() {
		return spanId;
	}
	protected void setSpanId(String spanId) {
		this.spanId = spanId;
	}
	protected String getTraceId() {
		return traceId;
	}
	protected void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	protected boolean getDebug() {
		return debug;
	}
	protected void setDebug(boolean debug) {
		this.debug = debug;
	}
	protected boolean getRollBack() {
		return rollBack;
	}
	protected void setRollBack(boolean rollBack) {
		this.rollBack = rollBack;
	}
	/**
	 * Returns the live map, so removing an entry only forgets the connection and does not close
	 * it.
	 */
	protected HashMap<String, Connection> getConnMap() {
		return connMap;
	}
	protected void setConnMap(HashMap<String, Connection> connMap) {
		this.connMap = connMap;
	}
	protected P_OrgPersonContext getUserContext() {
		return userContext;
	}
	protected void setUserContext(P_OrgPersonContext userContext) {
		this.userContext = userContext;
	}
	protected String getSystemId() {
		return systemId;
	}
	protected void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	protected Document getContextDoc() {
		return contextDoc;
	}
	protected void setContextDoc(Document contextDoc) {
		this.contextDoc = contextDoc;
	}
	protected Document getRequestDoc() {
		return requestDoc;
	}
	protected void setRequestDoc(Document requestDoc) {
		this.requestDoc = requestDoc;
	}
	protected String getUserId() {
		return userId;
	}
	protected void setUserId(String userId) {
		this.userId = userId;
	}
	protected String getUserName() {
		return userName;
	}
	protected void setUserName(String userName) {
		this.userName = userName;
	}
	protected HttpServletRequest getRequest() {
		return request;
	}
	protected void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	protected HttpServletResponse getResponse() {
		return response;
	}
	protected void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	protected P_ActionUrlConfigEntry getServiceConfig() {
		return serviceConfig;
	}
	protected void setServiceConfig(P_ActionUrlConfigEntry serviceConfig) {
		this.serviceConfig = serviceConfig;
	}
	protected String getAppId() {
		return appId;
	}
	protected void setAppId(String appId) {
		this.appId = appId;
	}
	/**
	 * Returns the live map shared by everything that reads the context, so a put here is seen by
	 * every later getContextMap call.
	 */
	protected HashMap<String, Object> getContextMap() {
		return contextMap;
	}
	protected void setContextMap(HashMap<String, Object> contextMap) {
		this.contextMap = contextMap;
	}
	protected HashMap<Integer, String> getConnTypeMap() {
		return connTypeMap;
	}
	protected void setConnTypeMap(HashMap<Integer, String> connTypeMap) {
		this.connTypeMap = connTypeMap;
	}
	protected String getCharset() {
		return charset;
	}
	protected void setCharset(String charset) {
		this.charset = charset;
	}
}
