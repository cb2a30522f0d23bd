/*
 * Carries every setting of one outgoing HTTP call: URL, method, header, query, form, file and
 * cookie maps, body options, timeouts, concurrency limits, tracing, credentials and call type.
 * Each map starts as an empty HashMap, so callers can add entries through the getters without
 * creating maps first. Numbers default to 0 and booleans to false. The timeout, concurrency,
 * trace, credential, call-type and cookie values line up with the parameters of
 * OkHttpClientFactory.getHttpClient.
 */
package cn.dornetec.framework.client.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类功能描述: HTTP客户端(ClientUtil)的请求参数
 * 不存储, 由ClientUtil.getClientRequestEntry()创建, 填好后交给ClientUtil.connectionUrl()执行请求;
 * 超时和并发数为0时由OkHttpClientFactory使用其默认值
 */
public class ClientRequestEntry {
	/**
	 * 属性说明: 请求的Url
	 */
	private String url;
	/**
	 * 属性说明: 请求方法,如GET、POST、PUT、DELETE
	 */
	private String method;
	/**
	 * 属性说明: 请求头
	 */
	private Map<String, String> headersMap = new HashMap<String, String>();
	/**
	 * 属性说明: 拼接到Url上的查询参数
	 */
	private Map<String, String> urlParamsMap = new HashMap<String, String>();
	/**
	 * 属性说明: Post form参数,requestBodyFlag为false时使用
	 */
	private Map<String, String> postParamsMap = new HashMap<String, String>();
	/**
	 * 属性说明: 上传的附件,值为File、FileItem或byte[]的列表
	 */
	private Map<String, List<?>> fileParamsMap = new HashMap<String, List<?>>();
	/**
	 * 属性说明: 请求的Cookie
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * 属性说明: 是否为实体(RequestBody)请求
	 */
	private boolean requestBodyFlag;
	/**
	 * 属性说明: 实体请求的内容
	 */
	private String requestBodyStr;
	/**
	 * 属性说明: 实体请求是否以字节流方式发送
	 */
	private boolean requestBodyStreamFlag;
	/**
	 * 属性说明: 字节流方式发送的实体内容,为空时取当前请求的字节流
	 */
	private byte[] requestBodyStreamByte;
	/**
	 * 属性说明: 是否以流的方式返回响应体
	 */
	private boolean responseBodyStreamFlag;
	/**
	 * 属性说明: 参数编码方式,1对Url参数编码 2对Url参数和form参数编码
	 */
	private int encodeParams;
	/**
	 * 属性说明: 连接超时时间(毫秒)
	 */
	private int conntionTimeOut;
	/**
	 * 属性说明: 读取超时时间(毫秒)
	 */
	private int readTimeOut;
	/**
	 * 属性说明: 写入超时时间(毫秒)
	 */
	private int writeTimeOut;
	/**
	 * 属性说明: 最大并发请求数
	 */
	private int maxRequests;
	/**
	 * 属性说明: 每个主机的最大并发请求数
	 */
	private int maxRequestsPerHost;
	/**
	 * 属性说明: 是否在请求头中传递调用链信息
	 */
	private boolean addTraceId;
	/**
	 * 属性说明: 是否在分布式事务中
	 */
	private boolean transaction;
	/**
	 * 属性说明: 是否输出调试信息
	 */
	private boolean debug;
	/**
	 * 属性说明: 认证用户名
	 */
	private String userId;
	/**
	 * 属性说明: 认证密码
	 */
	private String pwd;
	/**
	 * 属性说明: 调用类型
	 */
	private int redirectType;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	/**
	 * Returns the live map, so headers are added with getHeadersMap().put(...). Passing null to
	 * the setter removes the default map, and a later put through the getter then throws
	 * NullPointerException.
	 */
	public Map<String, String> getHeadersMap() {
		return headersMap;
	}
	public void setHeadersMap(Map<String, String> headersMap) {
		this.headersMap = headersMap;
	}
	public Map<String, String> getUrlParamsMap() {
		return urlParamsMap;
	}
	public void setUrlParamsMap(Map<String, String> urlParamsMap) {
		this.urlParamsMap = urlParamsMap;
	}
	/**
	 * Per the field note, form parameters only matter while requestBodyFlag is false; the map
	 * itself is kept either way.
	 */
	public Map<String, String> getPostParamsMap() {
		return postParamsMap;
	}
	public void setPostParamsMap(Map<String, String> postParamsMap) {
		this.postParamsMap = postParamsMap;
	}
	/**
	 * Each key maps to a list because one form field can carry several files. The wildcard element
	 * type lets File, FileItem and byte[] values share one map, so type checks fall to the code
	 * that reads it.
	 */
	public Map<String, List<?>> getFileParamsMap() {
		return fileParamsMap;
	}
	public void setFileParamsMap(Map<String, List<?>> fileParamsMap) {
		this.fileParamsMap = fileParamsMap;
	}
	public Map<String, String> getCookies() {
		return cookies;
	}
	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}
	/**
	 * requestBodyFlag, requestBodyStreamFlag and requestBodyStreamByte are independent fields;
	 * this class enforces no combination of them.
	 */
	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}
	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}
	public String getRequestBodyStr() {
		return requestBodyStr;
	}
	public void setRequestBodyStr(String requestBodyStr) {
		this.requestBodyStr = requestBodyStr;
	}
	public boolean getRequestBodyStreamFlag() {
		return requestBodyStreamFlag;
	}
	public void setRequestBodyStreamFlag(boolean requestBodyStreamFlag) {
		this.requestBodyStreamFlag = requestBodyStreamFlag;
	}
	/**
	 * Returns the array reference itself, not a copy. Per the field note, a null value means the
	 * current request's byte stream is sent instead.
	 */
	public byte[] getRequestBodyStreamByte() {
		return requestBodyStreamByte;
	}
	public void setRequestBodyStreamByte(byte[] requestBodyStreamByte) {
		this.requestBodyStreamByte = requestBodyStreamByte;
	}
	public boolean getResponseBodyStreamFlag() {
		return responseBodyStreamFlag;
	}
	public void setResponseBodyStreamFlag(boolean responseBodyStreamFlag) {
		this.responseBodyStreamFlag = responseBodyStreamFlag;
	}
	/**
	 * Per the field note, 0 (the default) encodes nothing, 1 encodes the URL parameters, and 2
	 * encodes both the URL and form parameters.
	 */
	public int getEncodeParams() {
		return encodeParams;
	}
	public void setEncodeParams(int encodeParams) {
		this.encodeParams = encodeParams;
	}
	/**
	 * The default of 0 is passed through unchanged, and OkHttpClientFactory then substitutes 10000
	 * ms. Read and write timeouts work the same way, with 60000 ms.
	 */
	public int getConntionTimeOut() {
		return conntionTimeOut;
	}
	public void setConntionTimeOut(int conntionTimeOut) {
		this.conntionTimeOut = conntionTimeOut;
	}
	public int getReadTimeOut() {
		return readTimeOut;
	}
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
	public int getWriteTimeOut() {
		return writeTimeOut;
	}
	public void setWriteTimeOut(int writeTimeOut) {
		this.writeTimeOut = writeTimeOut;
	}
	/**
	 * With both limits at 0, the parent client's dispatcher is used. If either limit is positive,
	 * the factory uses a cached dispatcher keyed on both values, e.g. 64 and 0 give the key 64_0.
	 */
	public int getMaxRequests() {
		return maxRequests;
	}
	public void setMaxRequests(int maxRequests) {
		this.maxRequests = maxRequests;
	}
	public int getMaxRequestsPerHost() {
		return maxRequestsPerHost;
	}
	public void setMaxRequestsPerHost(int maxRequestsPerHost) {
		this.maxRequestsPerHost = maxRequestsPerHost;
	}
	public boolean getAddTraceId() {
		return addTraceId;
	}
	public void setAddTraceId(boolean addTraceId) {
		this.addTraceId = addTraceId;
	}
	public boolean getTransaction() {
		return transaction;
	}
	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}
	public boolean getDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	/**
	 * The factory sets up Basic authentication only when both userId and pwd are non-blank; either
	 * one alone has no effect there.
	 */
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	/**
	 * In OkHttpClientFactory only the value 1 changes behaviour: it turns off automatic redirect
	 * following. 0 and every other value leave following on.
	 */
	public int getRedirectType() {
		return redirectType;
	}
	public void setRedirectType(int redirectType) {
		this.redirectType = redirectType;
	}
}
