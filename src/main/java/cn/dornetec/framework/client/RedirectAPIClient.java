/*
 * Proxies the current inbound request to a backend URL taken from a P_ActionUrlConfigEntry and
 * turns the backend reply into a DocAndView. forward resolves the URL, method, body mode, timeout
 * and headers from the config. redirectApiToUrl then reads the request's query, form, raw body and
 * uploaded files from AppContext, renames parameters, and fills a ClientRequestEntry. It calls
 * ClientUtil with retries and always deletes the uploaded file items afterwards. The two
 * error-message strings are static, so the setters change them for every later call.
 */
package cn.dornetec.framework.client;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 注册类API接口调用封装
 *
 */
public class RedirectAPIClient {
 
	private static String notFoundAPIUrlMsg = "后端API的URL地址不能为空!";
	private static String notFoundSerivcesConfig = "绑定的后端服务配置不存在!";
	/**
	 * 转发到原始目标API
	 * @param actionUrlConfigEntry 配置信息 <br>
	 * @param addHeader 是否增加外部header记录到转发的header中<br>
	 * @return 返回调用结果
	 * @throws Exception
	 */
	public static DocAndView forward(P_ActionUrlConfigEntry actionUrlConfigEntry,boolean addHeader) throws Exception {
		String regUrl = "";
		String method = "";  
		String loadBalanceId = actionUrlConfigEntry.getLoadBalanceId();
		boolean isRequestBody = actionUrlConfigEntry.getRequestBodyFlag();
		boolean requestBodyStreamFlag = false;
		int connectionTimeOut = 0;
		HashMap<String, String> headersMap = RequestUtil.getHeaders();
		// Clearing here drops all inbound headers. addHttpHeader can still clear the map again, or
		// add configured headers.
		if(!addHeader) headersMap.clear();
		int redirectType =1 ;
			regUrl = actionUrlConfigEntry.getBackendUrl().trim();
			if(StringUtils.isBlank(regUrl)) return ViewUtil.getErrorView(notFoundAPIUrlMsg);
			// Placeholders in the configured URL are filled from the request context document
			// before the load-balance step sees the URL.
			regUrl = DocumentUtil.replaceParams(regUrl, RequestUtil.getContextDocument());
			regUrl = getUrlByBalanceId(regUrl,loadBalanceId);
			method = actionUrlConfigEntry.getBackendMethod();
			// A null or "*" backend method means the inbound HTTP method is reused.
			if(method == null || method.equals("*")) method = RequestUtil.getRequestMethod();
			// backendParamType picks the body mode. 2 sends form parameters; 1 keeps the entry's
			// requestBodyFlag; 3 sends a raw body, optionally built from a template; 4 sends a raw
			// body as a byte stream. Any other value keeps the entry's default.
			int requestBodyFlag = actionUrlConfigEntry.getBackendParamType();
			if(requestBodyFlag==2) {
				isRequestBody = false;
			}else if(requestBodyFlag==1) {
				//保持默认设置
			}else if(requestBodyFlag==3) {
				isRequestBody = true;
			}else if(requestBodyFlag==4) {
				isRequestBody = true;
				requestBodyStreamFlag = true;
			}
			connectionTimeOut  = actionUrlConfigEntry.getBackendConnectTimeout();
			//处理新的Header内容
			addHttpHeader(actionUrlConfigEntry,headersMap);
		
		// Empty userId and password are passed, and redirectType is always 1 here.
		return redirectApiToUrl(actionUrlConfigEntry, regUrl, method, isRequestBody,headersMap,connectionTimeOut,"","",redirectType,requestBodyStreamFlag);
	}
	/**
	 * 根据请求参数调用重定向
	 * @param actionUrlConfigEntry 接口配置信息
	 * @param redirectUrl 重定向真实URL
	 * @param method 请求方法
	 * @param isRequestBody 是否作为rawString系列提交到后端
	 * @param headersMap 扩展的头文件
	 * @param connectionTimeOut 超时时间
	 * @param userId 认证用户名
	 * @param password 认证密码
	 * @param redirectType 调用类型
	 * @param requestBodyStreamFlag 是否以字节流方式提交请求体
	 * @return 返回调用结果
	 * @throws Exception
	 */
	private  static  DocAndView redirectApiToUrl(P_ActionUrlConfigEntry actionUrlConfigEntry,String redirectUrl, String method,
			boolean isRequestBody,Map<String,String> headersMap, int connectionTimeOut,
			String userId, String password, int redirectType,boolean requestBodyStreamFlag) throws Exception {
		
		Map<String,String> urlParamsMap = AppContext.getInGetParamsMap();//获取URL中参数内容
		Map<String,String> postParamsMap = AppContext.getInPostParamsMap();//获取Post请求提交的参数内容
		List<FileItem> fileItems = AppContext.getInFileParamsList();
		String requestBody  = "";
		// A template is used only for param type 3 with a non-blank template. ${requestBody} is
		// replaced by the inbound body, then the other placeholders come from the context
		// document. For example, template {"data":${requestBody}} with body {"a":1} gives
		// {"data":{"a":1}}.
		if(isRequestBody) {
			if(actionUrlConfigEntry.getBackendParamType()==3 
					&& StringUtils.isNotBlank(actionUrlConfigEntry.getBackendRequestBodyTemplate())) {
				 requestBody = actionUrlConfigEntry.getBackendRequestBodyTemplate();
				 if(requestBody.contains("${requestBody}"))  requestBody = requestBody.replace("${requestBody}", AppContext.getRequestBody());
				 requestBody = SystemVarintUtil.replaceDocumentParams(requestBody, AppContext.getContextDocument());
			 }else {
				 requestBody = AppContext.getRequestBody();
			}
		}
		List<P_ActionUrlParamsConfigEntry> paramConfigs = actionUrlConfigEntry.getParamsBeans();
		for(P_ActionUrlParamsConfigEntry paramConfig:paramConfigs) {
			String mapFieldId = paramConfig.getMapFieldId();
			String fieldId = paramConfig.getFieldId();
			// Renames a parameter when mapFieldId is set and differs from fieldId. For example,
			// fieldId "uid" and mapFieldId "userId" turn ?uid=5 into userId=5. Query and form maps
			// are renamed always; headers only when the config's "in" is "head". The old key is
			// removed after copying.
			if(StringUtils.isNotBlank(mapFieldId) && !mapFieldId.equals(fieldId)) {
				//将URL中参数内容的参数名进行转换
				if(urlParamsMap.containsKey(fieldId)) {
					urlParamsMap.put(mapFieldId, urlParamsMap.get(fieldId));
					urlParamsMap.remove(fieldId);
				}
				if(postParamsMap.containsKey(fieldId)) {
					postParamsMap.put(mapFieldId, postParamsMap.get(fieldId));
					postParamsMap.remove(fieldId);
				}
				if(headersMap.containsKey(fieldId) && paramConfig.getIn().equalsIgnoreCase("head")) {
					headersMap.put(mapFieldId, headersMap.get(fieldId));
					headersMap.remove(fieldId);
				}
				
			}
		}
		ClientRequestEntry clientRequestEntry =  ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(redirectUrl);
		clientRequestEntry.setMethod(method);
		clientRequestEntry.setRequestBodyFlag(isRequestBody);
		clientRequestEntry.setHeadersMap(headersMap);
		clientRequestEntry.setReadTimeOut(connectionTimeOut);
		clientRequestEntry.setWriteTimeOut(connectionTimeOut);
		clientRequestEntry.setUrlParamsMap(urlParamsMap);
		clientRequestEntry.setPostParamsMap(postParamsMap);
		clientRequestEntry.setRequestBodyStr(requestBody);
		clientRequestEntry.setAddTraceId(false);
		// Config state "2" turns on per-request debug logging, independent of the global
		// AppContext debug flag.
		clientRequestEntry.setDebug(actionUrlConfigEntry.getState().equals("2"));
		clientRequestEntry.setUserId(userId);
		clientRequestEntry.setPwd(password);
		clientRequestEntry.setRedirectType(redirectType);
		clientRequestEntry.setRequestBodyStreamFlag(requestBodyStreamFlag);
		clientRequestEntry.setResponseBodyStreamFlag(actionUrlConfigEntry.getBackendResponseBodyStreamFlag());
		// Uploaded files are grouped by form field name. Two files under "files" become one list
		// of two under that key.
		if(fileItems.size()>0) {
			String fileNames = "";
			// 处理附件参数
			HashMap<String, List<?>> fileMap = new HashMap<String, List<?>>();
			List<FileItem> fileLists;
			for (FileItem fileItem : fileItems) {
				String fieldName = fileItem.getFieldName();
				fileLists = (List<FileItem>) fileMap.get(fieldName);
				if (fileLists == null) {
					fileLists = new ArrayList<FileItem>();
					fileLists.add(fileItem);
					fileMap.put(fieldName, fileLists);
				} else {
					fileLists.add(fileItem);
				}
				fileNames += fileItem.getName()+" ";
			}
			if(AppContext.getDebug()) LogUtil.debug("转发附件到后端:"+fileNames);
			clientRequestEntry.setFileParamsMap(fileMap);
		}
		
		//如果采用的是put或delete方式,则需对变量进行加工处理
		if((method.equalsIgnoreCase("put") || method.equalsIgnoreCase("delete")) && !isRequestBody) {
			Map<String,String> newPostParamsMap = new HashMap<String,String>();
			String[] params = StringUtils.split(AppContext.getRequestBody(), "&");
			for (String postItemStr:params) {
				int spos = postItemStr.indexOf("=");
				if(spos<0) {
					newPostParamsMap.put(URLDecoder.decode(postItemStr, "UTF-8"), "");
					continue;
				}
				String fdName  = URLDecoder.decode(postItemStr.substring(0, spos), "UTF-8");
				String fdValue = URLDecoder.decode(postItemStr.substring(spos+1, postItemStr.length()), "UTF-8");
				newPostParamsMap.put(fdName, fdValue);
			}
			clientRequestEntry.setPostParamsMap(newPostParamsMap);
		}
		int retryNum = actionUrlConfigEntry.getRetryNum();	
		int retrySleep = actionUrlConfigEntry.getRetrySleep();	
		boolean connectionSuccessFlag = true;
		// The outer try exists so the finally block deletes uploaded file items whether the call
		// succeeds, fails, or throws after retries.
		ClientResponseEntry responseEntry = null;
		try {
		try {
			responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
			if(!responseEntry.getState()) connectionSuccessFlag = false;
		}catch(Exception e) {
			// With no retries configured, the first exception propagates at once. Otherwise it is
			// logged and the retry loop takes over.
			if(retryNum==0) {
				throw e;
			}else {
				connectionSuccessFlag = false;
				ExceptionUtil.log(e);
			}
		}
		
		// Retries run only while the last attempt failed, either by exception or by a false
		// response state, and stop at the first success. With retryNum 2 there are at most three
		// calls in all. An exception on the final retry is rethrown. A false state on the final
		// retry leaves that failed response to be returned.
		for(int r=0;!connectionSuccessFlag && retryNum>0 && r<retryNum;r++) {
			if(retrySleep>0) {
				Thread.sleep(retrySleep);
			}
			// The flag is reset before each attempt, so only this attempt's outcome decides
			// whether the loop continues.
			connectionSuccessFlag = true;
			try {
				LogUtil.info("准备重试链接:"+clientRequestEntry.getUrl()+",当前第("+(r+1)+")次重试!");
				responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
				if(!responseEntry.getState()) connectionSuccessFlag = false;
			}catch(Exception e) {
				if(r==retryNum-1) {
					LogUtil.info(clientRequestEntry.getUrl()+"重试链接失败,已达最大重试次数!");
					throw e;
				}else {
					connectionSuccessFlag = false;
					ExceptionUtil.log(e);
				}
			}
		}
		} finally {
		//删除附件
		for(FileItem fileItem:fileItems){
			fileItem.delete();
		}
		}
		
		// Success and failure differ only in the debug output. Both paths go on to build a view
		// from the backend response.
		if(responseEntry.getState()) {
			if(AppContext.getDebug() || clientRequestEntry.getDebug()) {
				LogUtil.debug("注册API-转发结果状态码="+responseEntry.getResponseCode());
				LogUtil.debug("注册API-转发成功返回Header结果="+responseEntry.getHeaders());
				if(responseEntry.getBodyClosed()) {
					LogUtil.debug("注册API-转发成功返回Body结果="+responseEntry.getBody());
				}else {
					LogUtil.debug("注册API-转发成功返回Body为字节流数据");
				}
			}
		}else{
			if(AppContext.getDebug() || clientRequestEntry.getDebug()) {
				LogUtil.debug("注册API-转发结果状态码="+responseEntry.getResponseCode());
				LogUtil.debug("注册API-转发失败返回Header结果="+responseEntry.getHeaders());
				LogUtil.debug("注册API-服务转发失败返回结果="+responseEntry.toJson());
			}
		}
		DocAndView dv;
		// An already-read body is returned as text; otherwise the unread backend stream is handed
		// to a streaming view.
		if(responseEntry.getBodyClosed()) {
			dv = ViewUtil.getApiRedirectView(responseEntry.getBody());
		}else {
			dv = ViewUtil.getGatewayStreamView(responseEntry.getBodyStream());
		}
		// With produces "*" all backend response headers are copied. Otherwise only the configured
		// content type is set. The backend status code is passed through in both cases.
		if("*".equals(actionUrlConfigEntry.getProduces())) {
			dv.setResponseHeader(responseEntry.getHeaders());
		}else {
			dv.setContentType(actionUrlConfigEntry.getProduces());
		}
		dv.setResponseCode(responseEntry.getResponseCode());
		return dv;
	}
		
	/**
	 * 根据配置增加新的Header
	 * @param actionUrlConfigEntry 配置<br>
	 * @param headersMap 需增加新Header信息<br>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void addHttpHeader(P_ActionUrlConfigEntry actionUrlConfigEntry,HashMap<String, String> headersMap) throws Exception {
		// Transparent mode 0 drops every forwarded header, so only configured headers are sent.
		if(actionUrlConfigEntry.getBackendHaderTransparent()==0) headersMap.clear();//不采用透传方式
		Document headerValueVarDoc = new Document();
		// Request headers are added after the context document, so a header wins over a context
		// entry with the same name when placeholders are resolved.
		headerValueVarDoc.putAll(RequestUtil.getContextDocument());
		headerValueVarDoc.putAll(RequestUtil.getHeaders());
		String backendHeaderParams = actionUrlConfigEntry.getBackendHeaderParams();
		if(StringUtils.isNotBlank(backendHeaderParams)) {
			List<Document> headerDocs = JsonUtil.jsonArray2docs(backendHeaderParams);
			for(Document headerDoc:headerDocs) {
				String headerId = headerDoc.getString("headerId");
				String headerValue = headerDoc.getString("headerValue");
				String headerType = headerDoc.getString("headerType");
				if(StringUtils.isNotBlank(headerValue)) headerValue = DocumentUtil.replaceParams(headerValue, headerValueVarDoc);
				// DELETE removes the header. COPY uses the resolved value, or if that is blank, a
				// case-insensitive lookup of headerId in the variable document. OVER sets the
				// value as given. BASIC sets "Basic " plus the Base64 of the value. Any other type
				// is ignored.
				if(headerType.equalsIgnoreCase("DELETE")) {
					headersMap.remove(headerId);
				}else if(headerType.equalsIgnoreCase("COPY")) {
					if(StringUtils.isBlank(headerValue)) headerValue = DocumentUtil.getStringByKeysIgnoreCase(headerValueVarDoc, headerId);
					headersMap.put(headerId, headerValue);
				}else if(headerType.equalsIgnoreCase("OVER")) {
					headersMap.put(headerId,headerValue);
				}else if(headerType.equalsIgnoreCase("BASIC")) {
					headerValue = "Basic "+CommonUtil.enBase64(headerValue);
					headersMap.put(headerId, headerValue);
				}
			}
		}
	}
	
	/**
	 * 根据负载均衡转换URL地址,目前直接返回原URL地址
	 * @param regUrl http(s)://ip:port/path 格式的URL地址
	 * @param loadBalanceConfigId 负载均衡配置ID
	 * @return 返回URL地址
	 * @throws Exception<br>
	 */
	public static String getUrlByBalanceId(String regUrl,String loadBalanceConfigId) throws Exception {
		return regUrl;
	}
	public static String getNotFoundAPIUrlMsg() {
		return notFoundAPIUrlMsg;
	}
	public static void setNotFoundAPIUrlMsg(String notFoundAPIUrlMsg) {
		RedirectAPIClient.notFoundAPIUrlMsg = notFoundAPIUrlMsg;
	}
	public static String getNotFoundSerivcesConfig() {
		return notFoundSerivcesConfig;
	}
	public static void setNotFoundSerivcesConfig(String notFoundSerivcesConfig) {
		RedirectAPIClient.notFoundSerivcesConfig = notFoundSerivcesConfig;
	}
}
