/*
 * Captures one API call as a log document written through the logClient connection into LOGDB. The
 * fields cover the request (url, mapping, method, params, headers, body), its timing, the caller
 * (user, roles, department, ip, client device and browser), the executing server, trace linkage
 * and the response. Most values are strings, including times and the success flag. Only
 * runTotalTime, responseCode and tags have other types. deptCode and tags start non-null; every
 * other field starts as null, 0 or 0L.
 */
package cn.dornetec.framework.analysis.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 类功能描述: API服务调用日志
 * 由APIAccessAndExceptionLog在每次API调用后生成, 通过logClient连接写入LOGDB的P_ActionUrlAccessLog表,
 * 与P_ActionUrlExceptionEntry(logType为1的异常日志)共用同一张表
 */
@DBConn(value="logClient")
@DBName(name="LOGDB")
@Table(name="P_ActionUrlAccessLog")
public class P_ActionUrlAccessLogEntry extends BaseEntry {
	/**
	 * 属性说明: 请求的完整Url
	 */
	private String requestUrl;
	/**
	 * 属性说明: 接口配置的映射Url
	 */
	private String actionMapUrl;
	/**
	 * 属性说明: 接口配置的id
	 */
	private String actionUrlId;
	/**
	 * 属性说明: 接口名称
	 */
	private String actionName;
	/**
	 * 属性说明: 请求方式post,get等
	 */
	private String methodType;
	/**
	 * 属性说明: 访问日期yyyy-MM-dd
	 */
	private String accessDate;
	/**
	 * 属性说明: 调用时间yyyy-MM-dd HH:mm:ss
	 */
	private String actionTime;
	/**
	 * 属性说明: 服务端接收到请求的时间
	 */
	private String receiveTime;
	/**
	 * 属性说明: 调用成功标记
	 */
	private String success;
	/**
	 * 属性说明: 运行总耗时(毫秒)
	 */
	private long runTotalTime;
	/**
	 * 属性说明: 响应码
	 */
	private int responseCode;
	/**
	 * 属性说明: 日志类型,0为API服务调用日志 1为异常日志 2为核心应用的操作日志
	 */
	private String logType;
	/**
	 * 属性说明: 调用者用户id
	 */
	private String userId;
	/**
	 * 属性说明: 调用者用户名
	 */
	private String userName;
	/**
	 * 属性说明: 调用者的角色编码,多个以逗号分隔
	 */
	private String rolesCode;
	/**
	 * 属性说明: 调用者的部门编码
	 */
	private String deptCode = "";
	/**
	 * 属性说明: 调用者ip
	 */
	private String ip;
	/**
	 * 属性说明: 调用的业务系统id
	 */
	private String systemId;
	/**
	 * 属性说明: 执行请求的服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 执行请求的服务器ip
	 */
	private String serverIP;
	/**
	 * 属性说明: 执行请求的服务器端口
	 */
	private String port;
	/**
	 * 属性说明: 当前服务名称
	 */
	private String serviceName;
	/**
	 * 属性说明: 上级调用服务名称
	 */
	private String parentServiceName;
	/**
	 * 属性说明: 调用链id
	 */
	private String traceId;
	/**
	 * 属性说明: 当前执行方法id号
	 */
	private String spanId;
	/**
	 * 属性说明: 上级执行方法id号
	 */
	private String parentSpanId;
	/**
	 * 属性说明: 调用过程中记录的异常信息
	 */
	private String exceptionLog;
	/**
	 * 属性说明: 转发的后端请求Url,多个以逗号分隔
	 */
	private String backendUrl;
	/**
	 * 属性说明: 客户端操作系统
	 */
	private String osName;
	/**
	 * 属性说明: 客户端设备类型
	 */
	private String deviceName;
	/**
	 * 属性说明: 客户端浏览器
	 */
	private String browserName;
	/**
	 * 属性说明: 客户端浏览器版本
	 */
	private String browserVersion;
	/**
	 * 属性说明: 请求来源referer
	 */
	private String referer;
	/**
	 * 属性说明: 输入参数json
	 */
	private String inParams;
	/**
	 * 属性说明: 请求体内容
	 */
	private String inRequestBody;
	/**
	 * 属性说明: 请求头json
	 */
	private String inHeaderStr;
	/**
	 * 属性说明: 响应头
	 */
	private String responseHeaderStr;
	/**
	 * 属性说明: 响应体内容
	 */
	private String responseBody;
	/**
	 * 属性说明: 日志标签
	 */
	private List<String> tags = new ArrayList<String>();
	/**
	 * 属性说明: 业务数据标签json,写入时展开为独立字段
	 */
	private String businessDataTags;

	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getActionMapUrl() {
		return actionMapUrl;
	}
	public void setActionMapUrl(String actionMapUrl) {
		this.actionMapUrl = actionMapUrl;
	}
	public String getActionUrlId() {
		return actionUrlId;
	}
	public void setActionUrlId(String actionUrlId) {
		this.actionUrlId = actionUrlId;
	}
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	public String getMethodType() {
		return methodType;
	}
	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}
	/**
	 * accessDate holds only the day part that actionTime also carries (yyyy-MM-dd against
	 * yyyy-MM-dd HH:mm:ss), so per-day grouping can use it directly. This class does not derive
	 * one from the other.
	 */
	public String getAccessDate() {
		return accessDate;
	}
	public void setAccessDate(String accessDate) {
		this.accessDate = accessDate;
	}
	public String getActionTime() {
		return actionTime;
	}
	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}
	public String getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}
	/**
	 * success is a String flag rather than a boolean, so readers must compare its text.
	 */
	public String getSuccess() {
		return success;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
	/**
	 * runTotalTime is a long in milliseconds; a call lasting 1.5 seconds is stored as 1500.
	 */
	public long getRunTotalTime() {
		return runTotalTime;
	}
	public void setRunTotalTime(long runTotalTime) {
		this.runTotalTime = runTotalTime;
	}
	/**
	 * responseCode defaults to 0, which no HTTP status uses, so an unset code can be told apart
	 * from a real one.
	 */
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	/**
	 * logType is a String, so the documented kinds are the texts "0", "1" and "2". An entry left
	 * unset holds null, not "0".
	 */
	public String getLogType() {
		return logType;
	}
	public void setLogType(String logType) {
		this.logType = logType;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * All roles share one comma-separated string; a caller with roles A and B is stored as "A,B".
	 */
	public String getRolesCode() {
		return rolesCode;
	}
	public void setRolesCode(String rolesCode) {
		this.rolesCode = rolesCode;
	}
	/**
	 * deptCode starts non-null, so a log with no department still returns a value here. Passing
	 * null to setDeptCode removes that guarantee.
	 */
	public String getDeptCode() {
		return deptCode;
	}
	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	/**
	 * serverIP and port are both strings, and together with serverId they identify the server that
	 * handled the request.
	 */
	public String getServerIP() {
		return serverIP;
	}
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getParentServiceName() {
		return parentServiceName;
	}
	public void setParentServiceName(String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}
	/**
	 * Entries with the same traceId belong to one call chain. A step's parentSpanId equals its
	 * caller's spanId, which lets the chain be rebuilt as a tree.
	 */
	public String getTraceId() {
		return traceId;
	}
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	public String getSpanId() {
		return spanId;
	}
	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}
	public String getParentSpanId() {
		return parentSpanId;
	}
	public void setParentSpanId(String parentSpanId) {
		this.parentSpanId = parentSpanId;
	}
	public String getExceptionLog() {
		return exceptionLog;
	}
	public void setExceptionLog(String exceptionLog) {
		this.exceptionLog = exceptionLog;
	}
	/**
	 * backendUrl can hold several forwarded urls joined by commas, so readers split on commas to
	 * list them.
	 */
	public String getBackendUrl() {
		return backendUrl;
	}
	public void setBackendUrl(String backendUrl) {
		this.backendUrl = backendUrl;
	}
	public String getOsName() {
		return osName;
	}
	public void setOsName(String osName) {
		this.osName = osName;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	/**
	 * browserName and browserVersion are separate fields, so filtering by browser does not need to
	 * parse a combined string.
	 */
	public String getBrowserName() {
		return browserName;
	}
	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}
	public String getBrowserVersion() {
		return browserVersion;
	}
	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	/**
	 * inParams and inHeaderStr hold JSON text, while inRequestBody keeps the body as received.
	 * None of them is parsed or size-limited here.
	 */
	public String getInParams() {
		return inParams;
	}
	public void setInParams(String inParams) {
		this.inParams = inParams;
	}
	public String getInRequestBody() {
		return inRequestBody;
	}
	public void setInRequestBody(String inRequestBody) {
		this.inRequestBody = inRequestBody;
	}
	public String getInHeaderStr() {
		return inHeaderStr;
	}
	public void setInHeaderStr(String inHeaderStr) {
		this.inHeaderStr = inHeaderStr;
	}
	/**
	 * The response header and body are stored as plain strings, next to the request's own header
	 * and body fields.
	 */
	public String getResponseHeaderStr() {
		return responseHeaderStr;
	}
	public void setResponseHeaderStr(String responseHeaderStr) {
		this.responseHeaderStr = responseHeaderStr;
	}
	public String getResponseBody() {
		return responseBody;
	}
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
	/**
	 * Returns the live list, not a copy, so adding a tag through the result changes this entry.
	 * The list is non-null unless setTags was given null.
	 */
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	/**
	 * Held here as one JSON string; this class does not parse it.
	 */
	public String getBusinessDataTags() {
		return businessDataTags;
	}
	public void setBusinessDataTags(String businessDataTags) {
		this.businessDataTags = businessDataTags;
	}
}
