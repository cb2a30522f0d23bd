/*
 * A stored entity in TESTERDB recording one test run made by hand: the request settings as
 * entered, then what was actually sent and what came back. Its request fields match
 * P_TestServiceConfig apart from mapUrl, with the same defaults. Four more fields hold the URL and
 * headers actually sent and the response headers and body.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 测试记录: 手工执行测试时的请求配置与响应
 */
@DBName(name="TESTERDB")
@Table(name="P_TestServiceLog")
public class P_TestServiceLogEntry extends BaseEntry {
	/**
	 * 属性说明: 被测试API的id
	 */
	private String serviceId;
	/**
	 * 属性说明: 标题
	 */
	private String title;
	/**
	 * 属性说明: 请求URL,可含{参数id}
	 */
	private String url;
	/**
	 * 属性说明: 请求方法
	 */
	private String methodType;
	/**
	 * 属性说明: 请求头JSON
	 */
	private String requestProperty;
	/**
	 * 属性说明: 参数配置JSON数组(paramsId,paramsValue,paramsType)
	 */
	private String inParams;
	/**
	 * 属性说明: 参数类型 1 普通参数 2 requestBody
	 */
	private String inParamsType = "1";
	/**
	 * 属性说明: 请求体
	 */
	private String requestBody = "";
	/**
	 * 属性说明: 参数编辑方式 false 键值对 true 直接编辑(postman方式)
	 */
	private boolean paramsEditType;
	/**
	 * 属性说明: 测试者用户id或身份令牌
	 */
	private String testerId;
	/**
	 * 属性说明: basic认证用户
	 */
	private String userId;
	/**
	 * 属性说明: basic认证密码
	 */
	private String password;
	/**
	 * 属性说明: 响应头
	 */
	private String header;
	/**
	 * 属性说明: 响应内容
	 */
	private String body;
	/**
	 * 属性说明: 实际请求的URL
	 */
	private String currentUrl;
	/**
	 * 属性说明: 实际发送的请求头
	 */
	private String requestHeader;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getRequestProperty() {
		return requestProperty;
	}

	public void setRequestProperty(String requestProperty) {
		this.requestProperty = requestProperty;
	}

	public String getInParams() {
		return inParams;
	}

	public void setInParams(String inParams) {
		this.inParams = inParams;
	}

	/**
	 * Uses the same codes as the test case: "1" for ordinary parameters and "2" for a request
	 * body. Defaults to "1".
	 */
	public String getInParamsType() {
		return inParamsType;
	}

	public void setInParamsType(String inParamsType) {
		this.inParamsType = inParamsType;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	/**
	 * False for key-value editing and true for editing the raw request directly. Defaults to
	 * false.
	 */
	public boolean getParamsEditType() {
		return paramsEditType;
	}

	public void setParamsEditType(boolean paramsEditType) {
		this.paramsEditType = paramsEditType;
	}

	public String getTesterId() {
		return testerId;
	}

	public void setTesterId(String testerId) {
		this.testerId = testerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Despite its name, this holds the response headers, and the headers sent go in requestHeader.
	 * In P_TestReportDetailsEntry, the field called header is the request side.
	 */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * The response content; the body that was sent is in requestBody.
	 */
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * The URL actually requested, which can differ from url when url holds placeholders in braces.
	 */
	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	/**
	 * The headers as sent, as opposed to requestProperty, which holds the header JSON as
	 * configured.
	 */
	public String getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(String requestHeader) {
		this.requestHeader = requestHeader;
	}
}
