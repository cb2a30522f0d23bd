/*
 * Builds and sends one HTTP request through OkHttp in a fluent style: callers set the url, path,
 * url and form parameters, headers, cookies and files, then call get, post, put, delete or call.
 * call copies that state into a ClientRequestEntry and passes it to ClientUtil.connectionUrl. A
 * synchronous call stores the body, code and headers on the instance, where getDocument, getBean
 * and the other readers parse them. call also writes into the headers and urlParams maps, so those
 * maps, and any maps given through the setters, are shared with the request.
 */
package cn.dornetec.framework.client;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 主要功能说明: 后台通用REST客户端，使用OKHttp3
 */
public class RestClient {
	
	/** 是否自动添加请求的用户Token信息,默认为True **/
	private boolean addToken=true;
	
	/**
	 * May hold {name} placeholders that call replaces using pathParams before sending.
	 */
	private String url;
	/**请求方法，例如GET，注意一般情况下，即使为PUT和POST请求方法，参数也可以放置在url地址上，此时isRequestBody为false**/
	private String httpMethod;
	/**是否为实体请求类型,如果为false，参数放置在Url上，为true，参数放置在实体上**/
	private boolean isRequestBody = false; 
	/**用于实体请求内容，这是一个JSON数据字符串**/
	private String requestBodyStr = "";
	/**如果请求获得的响应体有误，可以在此属性设置响应体返回错误信息**/
	private String errorMsg;
	/**URL参数用户调试，如果设置为true，系统将采用参数debugService，添加查询字符串到Url中，便于容器获知这是一个调试请求**/
	private boolean debug;	
	/**服务返回的响应体，如果不是文件的输出流，而是JSON字符串等返回该属性**/
	private String responseBody;
	/**服务返回的响应头**/
	private HashMap<String,String> responseHeader;
	/**服务返回的响应码**/
	private int responseCode;
	/**当前的用户Id,当addToken为True时，那么系统将自动生成某一个用户的请求签名**/
	private String userId;
	
	/** URL地址中的替换参数，用于替换{}内的参数占位符 **/
	private LinkedHashMap<String,String> pathParams = new LinkedHashMap<String,String>();
	/** 获取请求的Url中的参数,用于通用查询字符串，或PUT/POST,如果isRequestBody 为False **/
	private Map<String,String> urlParams = new HashMap<String,String>();
	
	/** 构成Post form参数的参数集合，用于非application/json方式进行POST Form参数直接提交，isRequestBody 为空或false的情况 **/
	private Map<String,String> postParams = new HashMap<String,String>();
	/** 发送请求的头集合信息  **/
	private Map<String,String> headers = new HashMap<String,String>();
	/** 发送请求的Cookie信息  **/
	private Map<String,String> cookies = new HashMap<String,String>();
	/** 发送请求的文件参数**/
	private Map<String,List<?>> fileParamsMap= new HashMap<String,List<?>>();
	
	/** 超时参数，默认为配置文件RestClientConntionTimeOut参数，未配置时为0 **/
	private int conntionTimeOut=0;
	
	/** 客户端服务采用异步方式还是同步方式，默认为同步方式，同步方式时后续的代码要等待客户端返回响应体**/
	private boolean async = false;
	/**客户端请求后的回调方法定义，异步时生效**/
	private Callback callBack;
	
	/**客户端请求的响应实体**/
	private ClientResponseEntry responseEntry=null;	
	
	
	/**响应的是否是一个文件流，如果是，responseBody不返回数据，而是返回实体的流**/
	private boolean responseStream = false;
	
	/**从配置文件读取超时参数**/
	public RestClient() {
		// A missing or blank setting keeps the timeout at 0; a non-numeric one makes parseInt
		// throw, which is logged, and the timeout also stays 0.
		try {
			String configConntionTimeOut = ConfigUtil.getConfig("RestClientConntionTimeOut");
			if(StringUtils.isBlank(configConntionTimeOut)) {
				conntionTimeOut = 0;
			}else {
				conntionTimeOut = Integer.parseInt(configConntionTimeOut);
			}
		}catch(Exception e) {
			ExceptionUtil.log(e);
		}
	}
	
	 /**
	  * Returns a new instance each time, so parameter maps and response fields never carry over
	  * from another request.
	  */
	 public static RestClient getInstance(){
		 return new RestClient();
    }
	/**
	 * 设置Get方式调用
	 * @throws Exception
	 */
	public RestClient  get() throws Exception {
		// Overwrites any method given through setHttpMethod before sending.
		this.httpMethod="GET";		
	    return this.call();
	}
	
	/**
	 * 设置Post方式调用
	 * @throws Exception
	 */	
	public RestClient  post() throws Exception{
		this.httpMethod="POST";		
	    return this.call();
	}
	
	/**设置delete方式调用**/
	public RestClient  delete() throws Exception{
		this.httpMethod="DELETE";		
	    return this.call();
	}
	
	/**设置Put方式调用**/
    public RestClient  put() throws Exception{
    	this.httpMethod="PUT";		
	    return this.call();
	}
	
	/**设置Call方式调用**/
	public RestClient  call() throws Exception{		
		// Stays empty for a successful stream response, so responseBody becomes "" in that case.
		String responseStr = "";	
		String restUrl=this.url;
		// LinkedHashMap keeps insertion order, and replace changes every occurrence: url
		// "/user/{id}" with id=7 becomes "/user/7". Placeholders without an entry stay in the url,
		// and a null value makes replace throw.
		for(String paramName:pathParams.keySet()) {
			restUrl=restUrl.replace("{"+paramName+"}", pathParams.get(paramName));
		}
		
		// A blank userId uses the current user's token, otherwise a token is made for the given
		// user. The header goes into the headers map itself, so a map given through setHeaders
		// must be mutable and is changed.
		if(addToken) {
			String token="";
			if(StringUtils.isBlank(userId)) {
				token = JwtTokenService.getCurrentUserIdToken();
			}else {				
				token = JwtTokenService.getToken(userId);
			}						
			this.headers.put("identitytoken", token);		
		}
		
		// The flag is added to urlParams and stays there, so later calls on the same instance also
		// send it.
		if(debug) {
			this.urlParams.put("debugService", "true");
			LogUtil.info("调试:准备请求地址="+restUrl);
		}
		
	    // Only a blank method is defaulted, and in lower case; get(), post(), put() and delete()
	    // always set upper-case names first.
	    if(StringUtils.isBlank(httpMethod))httpMethod="get";		
		boolean transaction = false;
		// Without a service config the request is sent with transaction false.
		if(AppContext.getServiceConfig()!=null) {
			transaction = AppContext.getServiceConfig().getTransaction();
		}		
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(restUrl);
		clientRequestEntry.setMethod(this.httpMethod);
		clientRequestEntry.setRequestBodyFlag(this.isRequestBody);
		clientRequestEntry.setRequestBodyStr(this.requestBodyStr);
		clientRequestEntry.setHeadersMap(this.headers);
		// The configured timeout is passed as the read timeout of the request.
		clientRequestEntry.setReadTimeOut(conntionTimeOut);
		clientRequestEntry.setAddTraceId(true);
		clientRequestEntry.setUrlParamsMap(this.urlParams);
		clientRequestEntry.setPostParamsMap(this.postParams);
		clientRequestEntry.setTransaction(transaction);
		clientRequestEntry.setDebug(AppContext.getDebug());
		clientRequestEntry.setCookies(cookies);
		clientRequestEntry.setFileParamsMap(fileParamsMap); //设置文件
		clientRequestEntry.setResponseBodyStreamFlag(responseStream);
		
		// The async path returns at once and leaves responseBody, responseCode, responseHeader and
		// responseEntry as they were; results reach only callBack.
		if(this.async) {
			 ClientUtil.connectionUrl(clientRequestEntry, this.callBack);
			 
		}else {
			responseEntry = ClientUtil.connectionUrl(clientRequestEntry);			
			// On failure, a caller-set errorMsg takes precedence over the JSON form of the
			// response entry. On success with responseStream set, responseBody is "" and the body
			// must be read from getResponseEntry.
			if(!responseEntry.getSuccessful()){
				if(StringUtils.isNotBlank(this.errorMsg)) {
					responseStr=this.errorMsg;
				}else {
					responseStr = responseEntry.toJson();
				}				
			}else if(!responseStream){//如果是返回流请求,responseBody为空,而是返回responseEntry流对象
				responseStr = responseEntry.getBody();//如果不是流，即返回的是文字信息
			}
			this.responseBody = responseStr;
			// Code and headers are stored whether or not the request succeeded.
			this.responseCode = responseEntry.getResponseCode();
			this.responseHeader = responseEntry.getHeaders();			
		}	
	    return this;
	}
	
	/**如果是下载的文件流，根据头信息获取下载的文件名称**/
	public String  getHeaderDownloadFileName(){		
		// Needs a finished synchronous call, since responseHeader is null before one. The lookup
		// uses the exact key "Content-Disposition".
		String dispositionHeader=this.responseHeader.get("Content-Disposition");
		if(StringUtils.isNotBlank(dispositionHeader)) {
			dispositionHeader.replace("attachment;filename=","");
			dispositionHeader.replace("filename*=utf-8", "");
			// Only the second "; " segment is used: `attachment; filename="a.txt"` splits into two
			// parts, and the second, with "filename=" and the quotes removed, gives a.txt. A
			// header without "; " yields "".
			String[] strings=dispositionHeader.split("; ");
			if(strings.length>1) {
				dispositionHeader=strings[1].replace("filename=","");
				dispositionHeader=dispositionHeader.replace("\"","");
				return dispositionHeader;
			}else {
				return "";
			}			
		}else {
			return "";
		}			
	}
	
	/**
	 * 获取单条记录数据
	 * @throws Exception
	 */
	public Document getDocument() throws Exception{
		// Parses the stored body as one JSON object, so it needs a synchronous call that filled
		// responseBody.
		return JsonUtil.json2doc(responseBody);
	}
	
	/**
	 * 获取多条数据记录
	 */
	public List<Document> getDocuments() {
		// A body that is not a JSON array is wrapped in brackets, so a single object returns a
		// one-element list: {"a":1} becomes [{"a":1}]. A null body makes trim throw.
		String jsonStr = responseBody.trim();
		if(jsonStr.startsWith("[") && jsonStr.endsWith("]"))	{
			return JsonUtil.jsonArray2docs(responseBody);
		}else {
			return JsonUtil.jsonArray2docs("["+ jsonStr +"]");
		}		
	}
	
	
	/**
	 * 获取单条记录的Json转换为实体
	 * <T> 返回的类型
	 */
	public <T> T getBean(Class<T> clazz){
		return JsonUtil.json2Bean(responseBody, clazz);
	}
	
	/**
	 * 获取多条记录的Json转换为实体
	 */
	public <T> List<T> getBeans(Class<T> clazz){
		return JsonUtil.jsonArray2BeanArray(responseBody, clazz);
	}
	
	
	/**
	 * 设置path参数
	 * @param paramsName
	 * @param value
	 */
	public RestClient addPathParams(String paramsName,String value) {
		// A later value for the same name replaces the earlier one, while the name keeps its
		// original position in the replacement order.
		this.pathParams.put(paramsName, value);
		return this;
	}
	
	/**
	 * 设置Url通用参数
	 * @param paramsName
	 * @param value
	 */
	public RestClient addUrlParams(String paramsName,String value) {
		this.urlParams.put(paramsName, value);
		return this;
	}
	
	/**
	 * 设置Url通用参数
	 * @param paramsName
	 * @param params
	 */
	public RestClient addUrlParams(String paramsName,Map<String,String> params) {
		// Merges every entry of params into the url parameters, overwriting values for keys
		// already present.
		this.urlParams.putAll(params);
		return this;
	}
	
	/**设置Post请求的通用参数 **/
	public RestClient addPostParams(String paramsName,String value) {
		this.postParams.put(paramsName, value);
		return this;
	}
	
	/**设置Post请求的通用参数 **/
	public RestClient addPostParams(Map<String,String> params) {
		this.postParams.putAll(params);
		return this;
	}

	/**设置Post的Doc的参数**/
	public RestClient addPostDocParams(String paramsName,Document doc) throws Exception {
		// The document is sent as one form field whose value is its JSON text.
		this.postParams.put(paramsName, JsonUtil.doc2Json(doc));
		return this;
	}
	
	/**设置Post的Doc的参数**/
	public RestClient addPostDocsParams(String paramsName,List<Document> docs) throws Exception {
		this.postParams.put(paramsName, JsonUtil.docs2Json(docs));
		return this;
	}
		
	
	/**设置Post的Bean的参数**/
	public RestClient addPostBeanParams(String paramsName,Object obj) throws Exception {
		this.postParams.put(paramsName, JsonUtil.bean2Json(obj));
		return this;
	}
	
	/**设置Post的Bean的参数**/
	public RestClient addPostBeansParams(String paramsName,List<Object> objs) throws Exception {
		this.postParams.put(paramsName, JsonUtil.beans2Json(objs));
		return this;
	}


	public String getResponseBody() {
		return responseBody;
	}

	/**添加一个自定义的头**/
	public RestClient addHeaders(String headerName,String value) {
		this.headers.put(headerName, value);
		return this;
	}
	
	public RestClient setRequestBody(boolean isRequestBody) {
		this.isRequestBody = isRequestBody;
		return this;
	}
	
	public RestClient setRequestBodyStr(String requestBodyStr) {
		// Also switches on body mode, so a later setRequestBody(false) sends the parameters
		// instead of this string.
		this.isRequestBody=true;
		this.requestBodyStr = requestBodyStr;
		return this;
	}

	

	/**如果请求获得的响应体有误，请输出错误**/
	public RestClient setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public RestClient setUrl(String url) {
		this.url = url;
		return this;
	}

	public RestClient setHttpMethod(String method) {
		this.httpMethod = method;
		return this;
	}

	public RestClient setHeaders(Map<String, String> headers) {
		// The given map is used directly rather than copied, so headers added afterwards,
		// including the token, go into it.
		this.headers = headers;
		return this;
	}
	
	public RestClient setDebug() {
		this.debug = true;
		return this;
	}

	/**
	 * The iteration order of the given map decides the order in which placeholders are replaced.
	 */
	public RestClient setPathParams(LinkedHashMap<String, String> pathParams) {
		this.pathParams = pathParams;
		return this;
	}

	public RestClient setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public RestClient setConntionTimeOut(int conntionTimeOut) {
		this.conntionTimeOut = conntionTimeOut;
		return this;
	}
	
	/**设置Url通用参数**/
	public RestClient setUrlParams(Map<String, String> urlParams) {
		// The given map is used directly; the debug flag and later addUrlParams calls write into
		// it.
		this.urlParams = urlParams;
		return this;
	}

	/**设置Post请求的通用参数 **/
	public RestClient setPostParams(Map<String, String> postParams) {
		this.postParams = postParams;
		return this;
	}
	
	/**设置响应是否为文件流**/
	public RestClient setResponseStream(boolean downloadStram) {
		// When true, a successful body is not read into responseBody and stays available through
		// the response entry.
		this.responseStream = downloadStram;
		return this;
	}
	
	/**如果允许自动添加用户Token**/
	public RestClient addToken(boolean addToken) {
		this.addToken = addToken;
		return this;
	}
	
	/**如果为true将采用异步请求**/
	public RestClient setAsync(boolean async) {
		this.async = async;
		return this;
	}
	
	/**为异步请求设置一个回调事件**/
	public RestClient setCallBack(Callback callBack) {
		this.callBack=callBack;
		return this;
	}
	
	public Map<String, String> getCookies() {
		return cookies;
	}

	public RestClient setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
		return this;
	}

	/**添加一个cookie**/
	public RestClient addCookie(String cookieName,String cookieValue) {
		// After setCookies this writes into the caller's map.
		this.cookies.put(cookieName, cookieValue);
		return this;
	}
	
	public RestClient addFile(String fieldName,List<?> files) {
		// A second call with the same field name replaces the earlier list rather than appending
		// to it.
		this.fileParamsMap.put(fieldName, files);
		return this;
	}

	public Map<String, List<?>> getFileParamsMap() {
		return fileParamsMap;
	}

	public void setFileParamsMap(Map<String, List<?>> fileParamsMap) {
		this.fileParamsMap = fileParamsMap;
	}
	/**
	 * 响应码
	 */
	public int getResponseCode() {		
		// Stays 0 until a synchronous call completes; async calls never set it.
		return responseCode ;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public ClientResponseEntry getResponseEntry() {
		// Null until a synchronous call runs. With responseStream set, this is where a successful
		// body is read from.
		return responseEntry;
	}

	public void setResponseEntry(ClientResponseEntry responseEntry) {
		this.responseEntry = responseEntry;
	}

	public HashMap<String,String> getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(HashMap<String,String> responseHeader) {
		this.responseHeader = responseHeader;
	}

}
