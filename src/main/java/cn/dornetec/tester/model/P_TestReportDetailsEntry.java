/*
 * A stored entity in TESTERDB holding one line of a test report: for one test case run inside a
 * plan, the request that was sent and what came back. The table is P_TestReportDetails, while the
 * class name ends in Entry. Several values that look numeric, such as totalTime and responseCode,
 * are kept as strings, and both booleans default to false.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 测试报告明细: 测试计划执行时每个用例的请求与结果
 */
@DBName(name="TESTERDB")
@Table(name="P_TestReportDetails")
public class P_TestReportDetailsEntry extends BaseEntry {
	/**
	 * 属性说明: 所属测试报告id
	 */
	private String reportId;
	/**
	 * 属性说明: 被测试API的id
	 */
	private String serviceId;
	/**
	 * 属性说明: 测试计划id
	 */
	private String testPlanId;
	/**
	 * 属性说明: 测试用例id
	 */
	private String testCaseId;
	/**
	 * 属性说明: 测试用例名称
	 */
	private String testCaseName;
	/**
	 * 属性说明: 测试用例配置的URL
	 */
	private String testUrl;
	/**
	 * 属性说明: 请求方法
	 */
	private String method;
	/**
	 * 属性说明: 结果验证是否通过
	 */
	private boolean validateResult;
	/**
	 * 属性说明: 耗时(秒)
	 */
	private String totalTime;
	/**
	 * 属性说明: 实际请求的URL
	 */
	private String requestUrl;
	/**
	 * 属性说明: 响应状态码
	 */
	private String responseCode;
	/**
	 * 属性说明: 响应内容
	 */
	private String responseBody;
	/**
	 * 属性说明: 响应头
	 */
	private String responseHeader;
	/**
	 * 属性说明: 请求是否成功
	 */
	private boolean requestState;
	/**
	 * 属性说明: 请求头
	 */
	private String header;
	/**
	 * 属性说明: 请求体
	 */
	private String requestBody;
	/**
	 * 属性说明: 请求参数
	 */
	private String inParams;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTestPlanId() {
		return testPlanId;
	}

	public void setTestPlanId(String testPlanId) {
		this.testPlanId = testPlanId;
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	public String getTestCaseName() {
		return testCaseName;
	}

	public void setTestCaseName(String testCaseName) {
		this.testCaseName = testCaseName;
	}

	/**
	 * The URL as configured on the test case. The URL actually called is kept separately in
	 * requestUrl, so the two can differ.
	 */
	public String getTestUrl() {
		return testUrl;
	}

	public void setTestUrl(String testUrl) {
		this.testUrl = testUrl;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Whether the assert check passed. This is kept apart from requestState, so a request can
	 * succeed and still fail validation.
	 */
	public boolean getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(boolean validateResult) {
		this.validateResult = validateResult;
	}

	/**
	 * Seconds stored as text, so sorting or summing needs parsing first.
	 */
	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * The HTTP status code stored as a string, for example "200".
	 */
	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(String responseHeader) {
		this.responseHeader = responseHeader;
	}

	/**
	 * True when the request itself succeeded, whatever the validation result.
	 */
	public boolean getRequestState() {
		return requestState;
	}

	public void setRequestState(boolean requestState) {
		this.requestState = requestState;
	}

	/**
	 * Here header means the request headers, and the response headers go in responseHeader. In
	 * P_TestServiceLogEntry, a field with the same name holds the response headers instead.
	 */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public String getInParams() {
		return inParams;
	}

	public void setInParams(String inParams) {
		this.inParams = inParams;
	}
}
