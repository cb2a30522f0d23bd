/*
 * Stores one queued asynchronous API request in SYSDB together with its scheduling and callback
 * state. A row carries what is needed to replay the call (service, url, method, body), who started
 * it (user, system, trace ids), run bookkeeping (status, reStatus, runNum, runSuccessFlag, locked,
 * lastRunTime, errorMsg) and the callback target, headers and body. The class only holds values;
 * callers drive state changes, retries and locking through the setters.
 */
package cn.dornetec.framework.async.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 异步API请求队列
 * status: 0待调度 1已执行等待回调 2等待仲裁 3超过重试次数(原状态保存在reStatus中)
 */
@DBName(name="SYSDB")
@Table(name="P_AsyncRequestQueue")
public class P_AsyncRequestQueueEntry extends BaseEntry {
	/**
	 * 属性说明: 加入队列的服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 加入队列的服务器集群标识,只由同一集群的服务器调度
	 */
	private String serverClusterFlag;
	/**
	 * 属性说明: API服务配置id
	 */
	private String serviceId;
	/**
	 * 属性说明: API服务映射Url
	 */
	private String serviceUrl;
	/**
	 * 属性说明: 发起调用的服务名称
	 */
	private String serviceName;
	/**
	 * 属性说明: 请求的完整Url
	 */
	private String requestUrl;
	/**
	 * 属性说明: 请求方式
	 */
	private String requestMethod;
	/**
	 * 属性说明: 请求参数json
	 */
	private String requestBody;
	/**
	 * 属性说明: 队列状态
	 */
	private int status;
	/**
	 * 属性说明: 转入失败状态前的原状态
	 */
	private int reStatus;
	/**
	 * 属性说明: 已执行次数
	 */
	private int runNum;
	/**
	 * 属性说明: 是否执行成功
	 */
	private boolean runSuccessFlag;
	/**
	 * 属性说明: 是否锁定
	 */
	private boolean locked;
	/**
	 * 属性说明: 仲裁等待时间(分钟)
	 */
	private String waitTime;
	/**
	 * 属性说明: 最后执行时间
	 */
	private String lastRunTime;
	/**
	 * 属性说明: 执行失败原因
	 */
	private String errorMsg;
	/**
	 * 属性说明: 回调服务的配置id或回调url
	 */
	private String callBackConfigId;
	/**
	 * 属性说明: 回调时的请求头json
	 */
	private String callBackHeaderToken;
	/**
	 * 属性说明: 回调时传送的执行结果
	 */
	private String callBackBody;
	/**
	 * 属性说明: 发起调用的用户id
	 */
	private String userId;
	/**
	 * 属性说明: 发起调用的业务系统id
	 */
	private String systemId;
	/**
	 * 属性说明: 调用链id
	 */
	private String traceId;
	/**
	 * 属性说明: 调用方法id号
	 */
	private String spanId;

	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	/**
	 * The flag is stored as given. This class does not compare it with any server's own flag.
	 */
	public String getServerClusterFlag() {
		return serverClusterFlag;
	}
	public void setServerClusterFlag(String serverClusterFlag) {
		this.serverClusterFlag = serverClusterFlag;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getRequestMethod() {
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	/**
	 * requestBody keeps the parameters as JSON text so the call can be replayed later without the
	 * original request.
	 */
	public String getRequestBody() {
		return requestBody;
	}
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}
	/**
	 * status defaults to 0, so a newly built entry starts in the to-be-scheduled state under the
	 * documented codes.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * reStatus matters once status is 3. For example, a request waiting for arbitration that runs
	 * out of retries ends with status 3 and reStatus 2.
	 */
	public int getReStatus() {
		return reStatus;
	}
	public void setReStatus(int reStatus) {
		this.reStatus = reStatus;
	}
	/**
	 * runNum starts at 0 and counts executions. Running past the retry count is what the
	 * documented status 3 means, but no limit is held in this class.
	 */
	public int getRunNum() {
		return runNum;
	}
	public void setRunNum(int runNum) {
		this.runNum = runNum;
	}
	/**
	 * runSuccessFlag defaults to false, so an entry that has never run reads as unsuccessful.
	 */
	public boolean getRunSuccessFlag() {
		return runSuccessFlag;
	}
	public void setRunSuccessFlag(boolean runSuccessFlag) {
		this.runSuccessFlag = runSuccessFlag;
	}
	/**
	 * locked defaults to false. It is only a stored flag and has no locking behaviour of its own.
	 */
	public boolean getLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	/**
	 * waitTime is a number of minutes kept as text, such as "30" for half an hour, so callers
	 * parse it before comparing times.
	 */
	public String getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}
	public String getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(String lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	/**
	 * This field can hold either a configuration id or a literal url, so readers must tell the two
	 * apart from the value itself.
	 */
	public String getCallBackConfigId() {
		return callBackConfigId;
	}
	public void setCallBackConfigId(String callBackConfigId) {
		this.callBackConfigId = callBackConfigId;
	}
	/**
	 * The callback headers are stored as JSON text, separate from callBackBody, which carries the
	 * execution result.
	 */
	public String getCallBackHeaderToken() {
		return callBackHeaderToken;
	}
	public void setCallBackHeaderToken(String callBackHeaderToken) {
		this.callBackHeaderToken = callBackHeaderToken;
	}
	public String getCallBackBody() {
		return callBackBody;
	}
	public void setCallBackBody(String callBackBody) {
		this.callBackBody = callBackBody;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	/**
	 * traceId and spanId tie the queued call back to the chain that started it, so a later run can
	 * be logged under the same trace.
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
}
