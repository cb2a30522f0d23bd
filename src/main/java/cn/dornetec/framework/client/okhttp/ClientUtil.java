/*
 * Sends HTTP requests described by a ClientRequestEntry through OkHttp, either asynchronously to a
 * caller's Callback or synchronously into a ClientResponseEntry. Both paths build the Request with
 * getRequest and get a client from getOkHttpClient. getOkHttpClient asks OkHttpClientFactory for a
 * client set up with the entry's timeouts, concurrency limits, credentials, redirect mode and
 * cookies. getRequest merges the header changes stored in AppContext's context map, appends URL
 * parameters, and then chooses a multipart, form, raw or empty body. The synchronous path raises a
 * per-host connection count around the call and decides whether the response is closed here or
 * handed to the caller as a stream.
 */
package cn.dornetec.framework.client.okhttp;

import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.service.ServiceControlStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 
 	* @ClassName: ClientUtil 
	* @Description: OKHttp3封装ClientUtil客户端工具类
 */
public class ClientUtil {
	/**
	 * getRequest looks up this key in AppContext.getContextMap(); if a Map is stored there, all
	 * its entries are put into the entry's headers and override same-named keys.
	 */
	public static String ADDHEADERKEY = "Request.add.Headers";//请求时，变更Headers。
	/**
	 * A Set stored under this key lists header names that are removed after the additions, so a
	 * name that is both added and removed ends up removed.
	 */
	public static String REMOVEHEADERKEY = "Request.remove.Headers";
	public static String ADDCOOKIEKEY = "Request.add.Cookies";//请求时，变更Cookies

	/**
	 * Each call returns a new entry, so callers never share request state through this method.
	 */
	public static ClientRequestEntry getClientRequestEntry() {
		return new ClientRequestEntry();
	}



	/**
	 * 请求外围rest接口并异步返回请求内容
	 * 
	 * @param clientRequestEntry
	 * @param responseCallback
	 *            异步返回接口
	 */
	public static void connectionUrl(ClientRequestEntry clientRequestEntry, Callback responseCallback) {

		// This path runs no strategy check and changes no host count; the Response goes to the
		// callback, whose code must close it.
		Request request = getRequest(clientRequestEntry);
		OkHttpClient client = getOkHttpClient(clientRequestEntry);
		client.newCall(request).enqueue(responseCallback);
	}

	/**
	 * 请求外围rest接口并同步返回请求内容
	 * 
	 * @param clientRequestEntry
	 * @return 响应内容
	 */
	public static ClientResponseEntry connectionUrl(ClientRequestEntry clientRequestEntry) throws Exception {

		//校验clientRequestEntry实例策略。
		ServiceControlStrategy.checkConnectionClientStrategy(clientRequestEntry,"BeforeConnectionUrl");
		String url = clientRequestEntry.getUrl();
		// URI.create throws on a malformed url before any host count is changed.
		URI asUri = URI.create(url);
		String host = asUri.getHost();
		String method = clientRequestEntry.getMethod();
		ClientResponseEntry responseEntry = new ClientResponseEntry();
		Response response = null;
		// The finally block lowers the count only when this flag is set, so failures in client or
		// request building or in debug logging leave the count untouched.
		boolean hostCounted = false;
		HashMap<String, String> returnHeaders = new HashMap<String, String>();
		try {
			OkHttpClient client = getOkHttpClient(clientRequestEntry);
			Request request = getRequest(clientRequestEntry);
			// 测试环境显示请求报文内容
			if (AppContext.getDebug()) {
				LogUtil.debug("准备请求URL=" + request.toString());
				Map<String, List<String>> headersMap = request.headers().toMultimap();
				String headersValue = "";
				for (String key : headersMap.keySet()) {
					if (StringUtils.isNotBlank(headersValue)) {
						headersValue = headersValue + ",";
					}
					headersValue += key + "=[" + StringUtils.join(headersMap.get(key), ",") + "]";
				}
				LogUtil.debug("请求Header为:" + headersValue);
				LogUtil.debug("请求POST参数=" + clientRequestEntry.getPostParamsMap());
				LogUtil.debug("是否RequestBody请求=" + clientRequestEntry.getRequestBodyFlag());
				if (clientRequestEntry.getRequestBodyStreamFlag()) {
					String length = clientRequestEntry.getRequestBodyStreamByte() == null ? ""
							: clientRequestEntry.getRequestBodyStreamByte().length + "";
					LogUtil.debug("请求RequestBody为字节流模式长度:" + length);
				} else {
					LogUtil.debug("请求内容RequestBody=" + request.body() + ",长度="
							+ (request.body() == null ? "0" : request.body().contentLength()));
				}
				if (clientRequestEntry.getFileParamsMap().size() > 0) {
					LogUtil.debug("请求文件=" + clientRequestEntry.getFileParamsMap());
				}
			}
			APIRequestInfoQueueCacheImpl.getInstance().addCurrentConnectionHostCount(host);
			hostCounted = true;
			// totalTime covers only execute(), which returns once the response headers arrive;
			// reading the body is not timed.
			long startTime = System.currentTimeMillis();
			response = client.newCall(request).execute();
			responseEntry.setTotalTime(System.currentTimeMillis() - startTime);
			Headers responseHeaders = response.headers();
			// Repeated header names are merged with ";", so two Set-Cookie values "a=1" and "b=2"
			// are stored as "a=1;b=2". Names are kept exactly as OkHttp returns them, so names
			// that differ only in case get separate keys.
			for (int i = 0; i < responseHeaders.size(); i++) {
				String key = responseHeaders.name(i);
				String value = responseHeaders.value(i);
				if (returnHeaders.containsKey(key)) {
					value = returnHeaders.get(key) + ";" + value;
				}
				returnHeaders.put(key, value);
			}
			responseEntry.setHeaders(returnHeaders);
			responseEntry.setResponseCode(response.code());
			responseEntry.setRequestUrl(url);
			responseEntry.setMethod(method);

			responseEntry.setSuccessful(response.isSuccessful());
			// A non-2xx response is never streamed. Redirects and 304 are reported with state and
			// successful set to true, and any other code is reported with exceptionType
			// "unSuccess". Whenever a body is read, string() reads it completely.
			if (!response.isSuccessful()) {
				//判断是否跳转
				if (response.isRedirect()) {
					// Header names are matched case-insensitively here.
					String redirectUrl = response.header("Location");
					responseEntry.setRedirect(true);
					responseEntry.setState(true);
					responseEntry.setRedirectUrl(redirectUrl);
					responseEntry.setSuccessful(true);
				}
				//缓存未变化。
				else if(response.code() == 304){
					responseEntry.setState(true);
					responseEntry.setSuccessful(true);
					String bodyStr = response.body().string();
					responseEntry.setBody(bodyStr);
				}else{
					String bodyStr = response.body().string();
					responseEntry.setBody(bodyStr);
					responseEntry.setState(false);
					responseEntry.setExceptionType("unSuccess");
				}
				// Setting bodyClosed to true makes the finally block close the response before the
				// entry is returned.
				responseEntry.setBodyClosed(true);
				return responseEntry;
			}
			responseEntry.setState(true);
			// In stream mode both the Response and its byte stream are handed over with bodyClosed
			// false. The finally block then skips close(), so the caller must close the response.
			if (clientRequestEntry.getResponseBodyStreamFlag()) {
				responseEntry.setResponse(response);
				responseEntry.setBodyStream(response.body().byteStream());
				responseEntry.setBodyClosed(false);
			} else {
				responseEntry.setBody(response.body().string());
				responseEntry.setBodyClosed(true);
			}
			return responseEntry;
		} catch (Exception e) {
			// The exception is rethrown unchanged; the finally block still closes the response
			// when needed and lowers the host count.
			throw e;
		} finally {
			// 流式返回时由调用方负责关闭response
			if (response != null && responseEntry.getBodyClosed()) {
				response.close();
			}
			// Runs on every exit, including exceptions from execute(), so the host count, once
			// raised before the call, is always lowered again.
			if (hostCounted) {
				APIRequestInfoQueueCacheImpl.getInstance().removeCurrentConnectionHostCount(host);
			}

		}
	}

	/**
	 * Builds the Request from the entry. url, method and the url, post and file parameter maps
	 * must be non-null, because they are dereferenced without checks. Headers are adjusted first,
	 * then the query string is appended, and then a body is chosen: files always give a multipart
	 * POST, GET gives no body, and any other method gets a form or raw body.
	 */
	private static Request getRequest(ClientRequestEntry clientRequestEntry) {
		String url = clientRequestEntry.getUrl();
		String method = clientRequestEntry.getMethod();
		Map<String, String> urlParamsMap = clientRequestEntry.getUrlParamsMap();
		Map<String, String> postParamsMap = clientRequestEntry.getPostParamsMap();
		boolean isRequestBodyFlag = clientRequestEntry.getRequestBodyFlag();
		Map<String, String> headersMap = clientRequestEntry.getHeadersMap();
		String requestBodyStr = clientRequestEntry.getRequestBodyStr();
		boolean requestBodyStreamFlag = clientRequestEntry.getRequestBodyStreamFlag();
		Map<String, List<?>> fileParamsMap = clientRequestEntry.getFileParamsMap();

		Request request = null;
		// This only logs and does not stop the build; GET later builds a request with no body, so
		// the body settings are ignored.
		if (isRequestBodyFlag && method.equalsIgnoreCase("get")) {
			LogUtil.info("clientRequestEntry参数设置错误,body请求时不允许使用get方法!");
		}
		if (method.equalsIgnoreCase("get") && headersMap != null) {
			// Only a key equal to "content-length" is removed.
			headersMap.remove("content-length");
		}
		Object setHeaders = AppContext.getContextMap().get(ADDHEADERKEY);
		if(setHeaders!= null && setHeaders instanceof Map){
			headersMap.putAll((Map)setHeaders);
		}
		Object removeHeaders = AppContext.getContextMap().get(REMOVEHEADERKEY);
		if(removeHeaders!= null && removeHeaders instanceof Set){
			for(String key : (HashSet<String>)removeHeaders){
				headersMap.remove(key);
			}
		}

		if (urlParamsMap.size() > 0) {
			StringBuilder queryStr = new StringBuilder();
			for (String key : urlParamsMap.keySet()) {
				String value = urlParamsMap.get(key);
				if (clientRequestEntry.getEncodeParams() == 1 || clientRequestEntry.getEncodeParams() == 2) {
					value = CommonUtil.encodeUtf8(value);
				}
				if (queryStr.length() == 0) {
					if (value == null) {
						// A key with a null value is written without "=".
						queryStr.append(key);
					} else {
						queryStr.append(key).append("=").append(value);
					}
				} else if (value == null) {
					queryStr.append("&").append(key);
				} else {
					queryStr.append("&").append(key).append("=").append(value);
				}
			}
			if (queryStr.length() > 0) {
				if (url.indexOf("?") != -1) {
					url = url.concat("&").concat(queryStr.toString());
				} else {
					url = url.concat("?").concat(queryStr.toString());
				}

			}
		}
		// When any file list is present, the request is sent as multipart POST whatever the method
		// says. The header Content-Type, or "application/octet-stream" if none is set, becomes the
		// media type of every file part; the multipart body itself is typed as form data.
		if (fileParamsMap.size() > 0) {
			String contentType = "";
			if (headersMap != null) {
				contentType = RequestUtil.getContentType(headersMap);
			}
			if (StringUtils.isBlank(contentType)) {
				contentType = "application/octet-stream";
			}
			MediaType mediaType = MediaType.parse(contentType);
			RequestBody requestBody = null;
			MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
			multipartBodyBuilder.setType(MultipartBody.FORM);
			// Plain fields are added unencoded, and null values are skipped.
			for (String key : postParamsMap.keySet()) {
				String value = postParamsMap.get(key);
				if (value != null) {
					multipartBodyBuilder.addFormDataPart(key, value);
				}

			}
			for (String fieldName : fileParamsMap.keySet()) {
				List<?> files = fileParamsMap.get(fieldName);
				for (Object file : files) {
					// A File part uses the file's own name, a byte[] part uses the field name as
					// its file name, and a FileItem part uses the item's name.
					if (file instanceof File) {
						File tmpFile = (File) file;
						String fileName = tmpFile.getName();
						multipartBodyBuilder.addFormDataPart(fieldName, fileName, RequestBody.create(mediaType, tmpFile));
					} else if (file instanceof byte[]) {
						byte[] fileByte = (byte[]) file;
						multipartBodyBuilder.addFormDataPart(fieldName, fieldName,
								RequestBody.create(mediaType, fileByte));
					} else if (file instanceof FileItem) {
						FileItem fileItem = (FileItem) file;
						String fileName = fileItem.getName();
						ByteArrayOutputStream swapStream = null;
						InputStream is = null;
						byte[] fileByte = null;
                        // The FileItem content is copied fully into memory in 4096-byte chunks,
                        // and both streams are closed whatever happens.
                        try {
                            swapStream = new ByteArrayOutputStream();
                            is = fileItem.getInputStream();
                            byte[] buf = new byte[4096];
                            int readLength;
                            while ((readLength = is.read(buf)) != -1) {
                                swapStream.write(buf, 0, readLength);
                            }
                            fileByte = swapStream.toByteArray();
                        } catch (Exception e) {
                            ExceptionUtil.log(e);
                        } finally {
                            if (swapStream != null) {
                                try {
                                    swapStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
						multipartBodyBuilder.addFormDataPart(fieldName, fileName,
								RequestBody.create(mediaType, fileByte));
					} else {
						// Unsupported objects are only logged and skipped; the other parts are
						// still sent.
						LogUtil.info("错误提示:不支持的附件数据,ClientUtil请求url时只支持File,FileItem,Byte[]三种类型的附件数据");
					}

				}
			}
			requestBody = multipartBodyBuilder.build();

			request = getHeaders(headersMap).url(url).post(requestBody).build();
			return request;
		}

		if (method.equalsIgnoreCase("GET")) {
			// For GET, post parameters and body settings are not used.
			request = getHeaders(headersMap).url(url).build();
		} else {
			RequestBody formBody = null;
			// Without the body flag, the post map becomes a form body and null values are skipped.
			// Only encodeParams 2 pre-encodes form values here; 1 affects the query string alone.
			if (!isRequestBodyFlag) {
				FormBody.Builder builder = new FormBody.Builder();
				for (String key : postParamsMap.keySet()) {
					String value = postParamsMap.get(key);
					if (value != null) {

						if (clientRequestEntry.getEncodeParams() == 2) {
							value = CommonUtil.encodeUtf8(value);
						}
						builder.add(key, value);
					}

				}
				formBody = builder.build();
			} else {
				// For a raw body, the header Content-Type is used if present, otherwise JSON with
				// utf-8.
				String contentType = "";
				if (headersMap != null) {
					contentType = RequestUtil.getContentType(headersMap);
				}
				if (StringUtils.isBlank(contentType)) {
					contentType = "application/json; charset=utf-8";
				}
				MediaType mediaType = MediaType.parse(contentType);
				if (!requestBodyStreamFlag) {
					formBody = RequestBody.create(mediaType, requestBodyStr);
				} else {
					// In stream mode the entry's own bytes take priority; only when they are null
					// are the bytes from RequestUtil.getRequestBodyStreamByte() sent.
					if (clientRequestEntry.getRequestBodyStreamByte() != null) {
						formBody = RequestBody.create(mediaType, clientRequestEntry.getRequestBodyStreamByte());
					} else {
						formBody = RequestBody.create(mediaType, RequestUtil.getRequestBodyStreamByte());
					}
				}
			}
			// Methods are matched case-insensitively; any other method name is passed through to
			// method() unchanged.
			if (method.equalsIgnoreCase("POST")) {
				request = getHeaders(headersMap).url(url).post(formBody).build();
			} else if (method.equalsIgnoreCase("PUT")) {
				request = getHeaders(headersMap).url(url).put(formBody).build();
			} else if (method.equalsIgnoreCase("DELETE")) {
				request = getHeaders(headersMap).url(url).delete(formBody).build();
			} else if (method.equalsIgnoreCase("PATCH")) {
				request = getHeaders(headersMap).url(url).patch(formBody).build();
			} else {
				// OkHttp's method() rejects a body for GET and HEAD, so HEAD is sent without one.
				request = getHeaders(headersMap).url(url).method(method, method.equalsIgnoreCase("HEAD") ? null : formBody).build();
			}

		}
		return request;
	}

	/**
	 * 获取OkHttpClient客户端，url以https://开头时启用SSL
	 * 
	 * @param clientRequestEntry
	 *            请求参数，包含地址、超时、并发数、用户名密码等设置
	 * @return
	 */
	public static OkHttpClient getOkHttpClient(ClientRequestEntry clientRequestEntry) {
		String url = clientRequestEntry.getUrl();
		String userId = clientRequestEntry.getUserId();
		String pwd = clientRequestEntry.getPwd();
		boolean isSSL = false;
		// A blank url is only logged. A null url then throws NullPointerException at the scheme
		// check below.
		if (StringUtils.isBlank(url)) {
			LogUtil.info("url不能为空");
		}
		if (url.toLowerCase().startsWith("https://")) {
			isSSL = true;
		}
		OkHttpClient client = null;
		// 建立与外围接口链接会话
		OkHttpClientFactory httpClientFactory = OkHttpClientFactory.getInstance();
		// 获取链接并设置超时时间和相关级别线程设置
		client = httpClientFactory.getHttpClient(isSSL, clientRequestEntry.getConntionTimeOut(),
				clientRequestEntry.getReadTimeOut(), clientRequestEntry.getWriteTimeOut(),
				clientRequestEntry.getMaxRequests(), clientRequestEntry.getMaxRequestsPerHost(),
				clientRequestEntry.getAddTraceId(), userId, pwd,
				clientRequestEntry.getRedirectType(),clientRequestEntry.getCookies());
		return client;
	}

	/**
	 * Builds headers from the map, skipping blank names and null values. addHeader appends rather
	 * than replaces, and OkHttp rejects names or values containing invalid characters with
	 * IllegalArgumentException.
	 */
	private static Request.Builder getHeaders(Map<String, String> headersMap) {
		Request.Builder builder = new Request.Builder();
		if (headersMap != null) {
			for (String key : headersMap.keySet()) {
				if (StringUtils.isNotBlank(key)) {
					String headerValue = headersMap.get(key);
					if (headerValue != null) {
						builder.addHeader(key, headerValue);
					}

				}
			}
			return builder;
		}
		return builder;
	}
}
