/*
 * A stored entity in TESTERDB describing one saved test case: how to call a given API, with URL,
 * method, headers, parameters or body, and the identity to call as. inParamsType selects the
 * parameter shape: "1" for ordinary parameters and "2" for a request body. A new instance starts
 * on "1", with an empty body string and key-value editing.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 测试用例: 对一个API的请求配置
 */
@DBName(name="TESTERDB")
@Table(name="P_TestServiceConfig")
public class P_TestServiceConfig extends BaseEntry {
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
	 * 属性说明: API的映射地址
	 */
	private String mapUrl;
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

	/**
	 * May contain placeholders in braces holding a parameter id, so this is not always a literal
	 * URL.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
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

	/**
	 * A JSON array whose items carry paramsId, paramsValue and paramsType, stored as one string
	 * rather than parsed.
	 */
	public String getInParams() {
		return inParams;
	}

	public void setInParams(String inParams) {
		this.inParams = inParams;
	}

	public String getInParamsType() {
		return inParamsType;
	}

	public void setInParamsType(String inParamsType) {
		this.inParamsType = inParamsType;
	}

	/**
	 * Starts as an empty string rather than null, so a case with no body still yields a non-null
	 * value.
	 */
	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public boolean getParamsEditType() {
		return paramsEditType;
	}

	public void setParamsEditType(boolean paramsEditType) {
		this.paramsEditType = paramsEditType;
	}

	/**
	 * Either a user id or an identity token, in one field. userId and password below are separate
	 * and hold the basic-auth credentials.
	 */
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
}
