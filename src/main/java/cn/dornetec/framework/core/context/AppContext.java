/*
 * Holds per-request state in a thread-local ThreadValueObject and exposes it through static
 * getters and setters: user identity, request and response, trace and span ids, input parameters,
 * transaction flags and the thread's JDBC connections. Every accessor goes through
 * getThreadValueObject, which creates the object the first time a thread asks for it.
 * getConnection reuses one connection per datasource id for the thread, while getNewConnection
 * registers an extra connection under a unique key. Both record each connection's database product
 * name by hash code. A few values are static and shared by all threads: the platform datasource id
 * and the data-location setting.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.model.P_OrgPersonContext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AppContext {
	
	/**
	 * One ThreadValueObject per thread; it is created lazily by getThreadValueObject and removed
	 * by AppThreadManager.close, so values persist from that thread's first use until close.
	 */
	private static ThreadLocal<ThreadValueObject> threadLocalContext = new ThreadLocal<ThreadValueObject>();
	/**
	 * Read once when the class loads; the three getData* methods compare it case-insensitively, so
	 * an unset value means mongo, and any value other than json, rdb or mongo makes all three
	 * return false.
	 */
	private static String dataInLocalJsonFile = ConfigUtil.getLocalConfig("platform.data.location", "mongo");
	/**
	 * Static and shared by every thread, unlike the thread-local values below.
	 */
	private static String platformConfigDataSourceId = ConfigUtil.getConfig("default.datasourceid", "default");

	public static String getPlatformConfigDataSourceId() {
		return platformConfigDataSourceId;
	}

	/**
	 * An instance method, yet it writes the static field, so the new id is seen by all threads
	 * from then on.
	 */
	public void setPlatformConfigDataSourceId(String platformConfigDataSourceId) {
		AppContext.platformConfigDataSourceId = platformConfigDataSourceId;
	}
	//连接平台数据源用这个方法，这个必须是全局值
	public static Connection getPlatformConnection() throws Exception{
		// Uses the global platform datasource id rather than any per-thread setting.
		return RdbUtil.getConnection(platformConfigDataSourceId);
	}

	public static boolean getDataInLocalJsonFile() {
		return dataInLocalJsonFile.equalsIgnoreCase("json") ? true : false;
	}

	public static boolean getDataInRdb() {
		return dataInLocalJsonFile.equalsIgnoreCase("rdb") ? true : false;
	}

	public static boolean getDataInMongo() {
		return dataInLocalJsonFile.equalsIgnoreCase("mongo") ? true : false;
	}

	public static ThreadLocal<ThreadValueObject> getThreadLocalContext() {
		return threadLocalContext;
	}

	public static String getSystemMongoDbName() {
		return SystemValueObject.getSystemMongoDbName();
	}

	public static ThreadValueObject getThreadValueObject() {
		// Lazy creation means no accessor in this class ever sees a null ThreadValueObject.
		ThreadValueObject threadValuePool = threadLocalContext.get();
		if (threadValuePool == null) {
			threadValuePool = new ThreadValueObject();
			threadLocalContext.set(threadValuePool);
		}
		return threadValuePool;
	}
	//特别说明:已经获取的如果调用close后，这里会销毁
	public static Connection getConnection(String configId) throws Exception {
		//这个是当前事务中的所有链接
		HashMap<String, Connection> connMap = getThreadValueObject().getConnMap();
		// The cache is keyed by the bare datasource id, so repeated calls in one thread share one
		// connection until it is closed.
		Connection conn = connMap.get(configId);
		// A connection closed by the caller is replaced here by a fresh one, which is then stored
		// under the same key.
		if (conn == null || conn.isClosed()) {
			//这里只会获取一个链接，即每个事务中每个数据源最多只有一个链接存在，如果需要多个链接，请使用getNewConnection
			//具有相同configId的链接应该是同一个链接
			conn = RdbDataSource.getNewConnection(configId);
			if (conn == null) {
				throw new Exception("获取数据库链接时出错" + ",获取到一个null值:" + configId);
			}
			// Only the thread's transaction flag is checked here; getNewConnection also honours
			// the service config's flag.
			if (getTransaction() == true) {
				conn.setAutoCommit(false);
				//如果有设置事务隔离级别就设置事务隔离级别，否则按链接默认的
				if (getTransactionIsolation() != 100) {
					conn.setTransactionIsolation(getTransactionIsolation());
				}
			}
			connMap.put(configId, conn);
			String dbType = RdbMetaDataUtil.getDatabaseProductName(conn);
			// Keyed by hashCode so code holding only the Connection can look up its database type
			// through getConnectionTypeMap.
			getThreadValueObject().getConnTypeMap().put(conn.hashCode(), dbType);
		}
		return conn;
	}
	//特别说明:这里返回的链接，务必close掉
	public static Connection getNewConnection(String configId) throws Exception {
		// Never reused: each call opens a separate connection, which the caller must close.
		Connection conn = RdbDataSource.getNewConnection(configId);
		//上下文参数设置连接是事务
		if ((getTransaction() == true) || ((getServiceConfig() != null) && (getServiceConfig().getTransaction() == true))) {
			conn.setAutoCommit(false);
			//如果有设置事务隔离级别就设置事务隔离级别，否则按链接默认的
			if (getTransactionIsolation() != 100) {
				conn.setTransactionIsolation(getTransactionIsolation());
			}
		}
		// Stored under a key like "default#1234" (id, '#', hash code) so it never replaces the
		// shared connection kept under "default", and AppThreadManager.close still finds it.
		getThreadValueObject().getConnMap().put(configId.concat("#").concat(String.valueOf(conn.hashCode())), conn);
		getThreadValueObject().getConnTypeMap().put(conn.hashCode(), RdbMetaDataUtil.getDatabaseProductName(conn));
		return conn;
	}
	//检查conn是哪个链接
	public static String getDatasourceConfigIdByConn(Connection conn) throws Exception {
		// Stays empty when the connection is not in this thread's map, so an unknown connection
		// yields "".
		String datasourceConfigId = "";
		HashMap<String, Connection> connMap = getThreadValueObject().getConnMap();
		for (String configId : connMap.keySet()) {
			// Reference comparison: only the very same Connection object matches.
			if (conn == connMap.get(configId)) {
				datasourceConfigId = configId;
				break;
			}
		}
		// Strips the suffix added by getNewConnection, e.g. "default#1234" gives "default"; a
		// plain key is returned unchanged.
		if (datasourceConfigId.indexOf("#") == -1)
			return datasourceConfigId;
		else
			return datasourceConfigId.substring(0, datasourceConfigId.indexOf("#"));
	}

	public static  HashMap<String,Connection> listAllConnections() {
		return getThreadValueObject().getConnMap();
	}
	
	public static String getUserId() {
		return getThreadValueObject().getUserId();
	}

	public static void setUserId(String userId) {
		getThreadValueObject().setUserId(userId);
	}

	public static String getUserName() {
		return getThreadValueObject().getUserName();
	}

	public static void setUserName(String userName) {
		getThreadValueObject().setUserName(userName);
	}
	
	public static String getOrgMongoDbName() {
		return SystemValueObject.getOrgMongoDbName();
	}
	
	public static String getSystemLogDbName() {
		return SystemValueObject.getSystemMongoLogDbName();
	}
	
	public static String getSystemFileDbName() {
		// Fixed name, not read from SystemValueObject like the other database names.
		return "RC_UploadFiles";
	}
	
	public static String getSystemPublicDbName() {
		return SystemValueObject.getSystemPublicDbName();
	}
	
	public static String getSystemMqDbName() {
		return MongoDataSource.MOGODB_CORE_MQLOGDBNAME;
	}
	public static String getApiPortalDbName() {
		return SystemValueObject.getApiProtalDbName();
	}
	public static String getSystemTesterDbName() {
		return SystemValueObject.getSystemTesterDbName();
	}
	public static String getSystemETLDbName() {
		String threadEtlLogDbName = getThreadValueObject().getEltLogDbName();
		// A non-blank thread value takes priority; otherwise the system-wide ETL database name
		// from SystemValueObject is returned.
		if(StringUtils.isBlank(threadEtlLogDbName)) {
			getThreadValueObject().setEltLogDbName(threadEtlLogDbName);
			threadEtlLogDbName = SystemValueObject.getSystemETLDbName();
		}
		return threadEtlLogDbName;
	}
	public static String getOpenApiDbName() {
		return SystemValueObject.getOpenApiDbName();
	}
	
	public static Document getContextDocument() {
		return getThreadValueObject().getContextDoc();
	}

	public static void setContextDocument(Document doc) {
		getThreadValueObject().setContextDoc(doc);
	}
	
	public static HttpServletRequest getRequest() {
		return getThreadValueObject().getRequest();
	}

	public static void setRequest(HttpServletRequest request) {
		getThreadValueObject().setRequest(request);
	}
	
	public static HttpServletResponse getResponse() {
		return getThreadValueObject().getResponse();
	}

	public static void setResponse(HttpServletResponse response) {
		getThreadValueObject().setResponse(response);
	}
	
	public static P_ActionUrlConfigEntry getServiceConfig() {
		return getThreadValueObject().getServiceConfig();
	}

	public static void setServiceConfig(P_ActionUrlConfigEntry serviceConfig) {
		getThreadValueObject().setServiceConfig(serviceConfig);
	}
	
	public static String getAppId() {
		return getThreadValueObject().getAppId();
	}

	public static void setAppId(String appId) {
		getThreadValueObject().setAppId(appId);
	}
	
	public static String getSystemId() {
		return getThreadValueObject().getSystemId();
	}

	public static void setSystemId(String systemId) {
		getThreadValueObject().setSystemId(systemId);
	}
	
	public static P_OrgPersonContext getUserContext(){
		return getThreadValueObject().getUserContext();
	}
	
	public static void setUserContext(P_OrgPersonContext userContext){
		getThreadValueObject().setUserContext(userContext);;
	}
	
	/**
	 * Instance methods, though they read and write the same thread-local map as the static
	 * accessors.
	 */
	public HashMap<String, Connection> getConnMap() {
		return getThreadValueObject().getConnMap();
	}
	
	public void setConnMap(HashMap<String, Connection> connMap) {
		getThreadValueObject().setConnMap(connMap);;
	}
	
	public static boolean getRollBack() {
		return getThreadValueObject().getRollBack();
	}

	public static void setRollBack(boolean rollBack) {
		getThreadValueObject().setRollBack(rollBack);
	}
	
	public static boolean getDebug() {
		return getThreadValueObject().getDebug();
	}

	public static void setDebug(boolean debug) {
		getThreadValueObject().setDebug(debug);
	}
	
	public static HashMap<String, Object> getContextMap() {
		return getThreadValueObject().getContextMap();
	}

	public static void setContextMap(HashMap<String, Object> contextMap) {
		getThreadValueObject().setContextMap(contextMap);
	}
	
	public static String getSpanId() {
		return getThreadValueObject().getSpanId();
	}
	
	/**
	 * Builds a child span id from the current span and a per-thread counter, then bumps the
	 * counter: with span "0" and counter 2 it returns "0.2" and stores 3, so the next call gives
	 * "0.3".
	 */
	public synchronized static String getRequestParentSpanId() {
		String spanId = getThreadValueObject().getSpanId();
		int tmpSpanIdNo = getThreadValueObject().getTmpSpanIdNo();
		spanId = spanId + "." +  String.valueOf(tmpSpanIdNo);
		tmpSpanIdNo ++;
		getThreadValueObject().setTmpSpanIdNo(tmpSpanIdNo);
		return spanId;
	}
	
	public static void setSpanId(String spanId) {
		getThreadValueObject().setSpanId(spanId);
	}
	
	public static String getTraceId() {
		return getThreadValueObject().getTraceId();
	}
	
	public static void setTraceId(String traceId) {
		getThreadValueObject().setTraceId(traceId);
	}
	
	public static String getParentSpandId() {
		return getThreadValueObject().getParentSpandId();
	}
	
	public static void setParentSpandId(String parentSpandId) {
		getThreadValueObject().setParentSpandId(parentSpandId);
	}
	
	public static Map<String, String> getInGetParamsMap() {
		return getThreadValueObject().getInGetParamsMap();
	}
	
	public static void setInGetParamsMap(HashMap<String, String> inGetParamsMap) {
		getThreadValueObject().setInGetParamsMap(inGetParamsMap);
	}
	
	public static Map<String, String> getInPostParamsMap() {
		return getThreadValueObject().getInPostParamsMap();
	}
	
	public static void setInPostParamsMap(HashMap<String, String> inPostParamsMap) {
		getThreadValueObject().setInPostParamsMap(inPostParamsMap);
	}
	
	public static HashMap<String, String> getAllInParamsMap(){
		// POST values go in first and GET values second, so on a duplicate key the GET value wins.
		HashMap<String, String> allParamsMap = new HashMap<>();
		allParamsMap.putAll(getInPostParamsMap());
		allParamsMap.putAll(getInGetParamsMap());
		return allParamsMap;
	}
	//json格式的数据会在这里
	public static String getRequestBody() {
		String requestBody = getThreadValueObject().getRequestBody();
		// Null means not yet read; the body is fetched once through RequestUtil and cached, so
		// later calls do not read the request again.
		if(requestBody == null) {
			requestBody = RequestUtil.getRequestBody();
			getThreadValueObject().setRequestBody(requestBody);
		}
		return requestBody;
	}
	
	public static void setRequestBody(String requestBody) {
		getThreadValueObject().setRequestBody(requestBody);
	}
	
	public static List<FileItem> getInFileParamsList() {
		return getThreadValueObject().getInFileParamsList();
	}
	
	public static void setInFileParamsList(List<FileItem> inFileParamsList) {
		getThreadValueObject().setInFileParamsList(inFileParamsList);
	}
	
	public static boolean getTransaction() {
		return getThreadValueObject().getTransaction();
	}
	
	public static void setTransaction(boolean transaction) {
		getThreadValueObject().setTransaction(transaction);;
	}
	
	public static List<String> getExceptionLog() {
		return getThreadValueObject().getExceptionLog();
	}

	public static void addExceptionLog(String logStr) {
		getThreadValueObject().addExceptionLog(logStr);
	}
	
	public static String getParentServiceName() {
		return getThreadValueObject().getParentServiceName();
	}
	
	public static void setParentServiceName(String parentServiceName) {
		getThreadValueObject().setParentServiceName(parentServiceName);
	}
	
	public static String getExceptionMsg() {
		return getThreadValueObject().getExceptionMsg();
	}

	public static void setExceptionMsg(String exceptionMsg) {
		getThreadValueObject().setExceptionMsg(exceptionMsg);;
	}
	
	public static HashMap<Integer, String> getConnectionTypeMap() {
		return getThreadValueObject().getConnTypeMap();
	}
	
	public static String getTip() {
		return getThreadValueObject().getTip();
	}

	public static void setTip(String tip) {
		getThreadValueObject().setTip(tip);;
	}
	
	public static List<String> getLogTags() {
		return getThreadValueObject().getLogTags();
	}

	public static void addLogTags(String tag) {
		getThreadValueObject().addLogTags(tag);
	}
	
	public static List<String> getBackendRequestUrl() {
		return getThreadValueObject().getBackendRequestUrl();
	}

	public static void setBackendRequestUrl(List<String> backendRequestUrl) {
		getThreadValueObject().setBackendRequestUrl(backendRequestUrl);
	}
	//json格式的数据会在这里
	public static byte[] getRequestBodyByte() {
		return getThreadValueObject().getRequestBodyByte();
	}
	
	public static void setRequestBodyByte(byte[] requestBodyByte) {
		getThreadValueObject().setRequestBodyByte(requestBodyByte);;
	}
	
	public static String getCharset() {
		return getThreadValueObject().getCharset();
	}

	public static void setCharset(String charset) {
		getThreadValueObject().setCharset(charset);;
	}
	
	public static String getThreadLogFileName() {
		return getThreadValueObject().getThreadLogFileName();
	}

	public static void setThreadLogFileName(String threadLogFileName) {
		getThreadValueObject().setThreadLogFileName(threadLogFileName);;
	}
	
	/**
	 * Returns 100 when no level has been chosen, which getConnection and getNewConnection treat as
	 * keep the default.
	 */
	public static int getTransactionIsolation() {
		return getThreadValueObject().getTransactionIsolation();
	}

	public static void setTransactionIsolation(int transactionIsolation) {
		getThreadValueObject().setTransactionIsolation(transactionIsolation);;
	}
	
	public static String getResponseDataKey() {
		return getThreadValueObject().getResponseDataKey();
	}
	
	public static void setResponseDataKey(String responseDataKey) {
		getThreadValueObject().setResponseDataKey(responseDataKey);;
	}
}
