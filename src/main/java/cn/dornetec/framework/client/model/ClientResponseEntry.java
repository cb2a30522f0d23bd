/*
 * Collects the outcome of one HTTP call: request URL and method, status code, merged headers, the
 * body as text or as an open stream, status flags, redirect target and elapsed time. bodyClosed
 * starts as true. When it is false, the body is in bodyStream and the okhttp Response is kept so
 * that it can be closed later. toJson serialises the bean through JsonUtil.
 */
package cn.dornetec.framework.client.model;

import cn.dornetec.framework.core.util.JsonUtil;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Response;

/**
 * 类功能描述: HTTP客户端(ClientUtil)的响应结果
 * 不存储; state为请求是否正常完成, successful为响应码是否表示成功(跳转和304也视为成功);
 * bodyClosed为false时响应体以流(bodyStream)的方式返回, 由调用方负责关闭response
 */
public class ClientResponseEntry {
	/**
	 * 属性说明: 请求的Url
	 */
	private String requestUrl;
	/**
	 * 属性说明: 请求方法
	 */
	private String method;
	/**
	 * 属性说明: 响应码
	 */
	private int responseCode;
	/**
	 * 属性说明: 响应头,同名的多个值以;连接
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * 属性说明: 响应体内容
	 */
	private String body;
	/**
	 * 属性说明: 以流方式返回的响应体
	 */
	private InputStream bodyStream;
	/**
	 * 属性说明: 以流方式返回时的原始响应对象
	 */
	private Response response;
	/**
	 * 属性说明: 响应体是否已读取并关闭
	 */
	private boolean bodyClosed = true;
	/**
	 * 属性说明: 请求状态
	 */
	private boolean state;
	/**
	 * 属性说明: 响应是否成功
	 */
	private boolean successful;
	/**
	 * 属性说明: 失败类型
	 */
	private String exceptionType;
	/**
	 * 属性说明: 是否为跳转响应
	 */
	private boolean redirect;
	/**
	 * 属性说明: 跳转的Url
	 */
	private String redirectUrl;
	/**
	 * 属性说明: 请求耗时(毫秒)
	 */
	private long totalTime;

	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	/**
	 * Per the field note, a header with several values is stored once with the values joined by ;.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public InputStream getBodyStream() {
		return bodyStream;
	}
	public void setBodyStream(InputStream bodyStream) {
		this.bodyStream = bodyStream;
	}
	/**
	 * Only set when the body is returned as a stream. okhttp holds the connection until this
	 * Response is closed, so whoever receives the entry must close it.
	 */
	public Response getResponse() {
		return response;
	}
	public void setResponse(Response response) {
		this.response = response;
	}
	public boolean getBodyClosed() {
		return bodyClosed;
	}
	public void setBodyClosed(boolean bodyClosed) {
		this.bodyClosed = bodyClosed;
	}
	/**
	 * state and successful are separate flags. state tells whether the call completed; successful
	 * tells whether the code counts as success. A 500 response can therefore give state true and
	 * successful false.
	 */
	public boolean getState() {
		return state;
	}
	public void setState(boolean state) {
		this.state = state;
	}
	public boolean getSuccessful() {
		return successful;
	}
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
	public String getExceptionType() {
		return exceptionType;
	}
	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}
	public boolean getRedirect() {
		return redirect;
	}
	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}
	/**
	 * Meaningful together with redirect being true; for other responses it may stay null.
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	/**
	 * 把当前对象转为json字符串
	 */
	public String toJson() {
		return JsonUtil.bean2Json(this);
	}
}
