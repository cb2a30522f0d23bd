/*
 * Holds one compensation request waiting in the distributed transaction coordinator. It keeps the
 * full HTTP call (url, method, headers, body and body mode), optional trace propagation, and run
 * bookkeeping. status and runNum start at 0 and, like lastRunTime, are changed by callers as
 * retries go on.
 */
package cn.dornetec.framework.async.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 分布式事务协调器中等待补偿调用的请求
 * status: 0待调度 1执行成功 3超过重试次数
 */
@DBName(name="SYSDB")
@Table(name="P_DistributedTransaction")
public class P_DistributedTransactionEntry extends BaseEntry {
	/**
	 * 属性说明: 请求的Url
	 */
	private String url;
	/**
	 * 属性说明: 请求方式
	 */
	private String method;
	/**
	 * 属性说明: 请求头json
	 */
	private String header;
	/**
	 * 属性说明: 请求内容,非实体请求时为a=1&b=2格式
	 */
	private String requestBody;
	/**
	 * 属性说明: 是否为实体(RequestBody)请求
	 */
	private boolean requestBodyFlag;
	/**
	 * 属性说明: 是否在请求头中传递调用链信息
	 */
	private boolean addTraceId;
	/**
	 * 属性说明: 调用链id
	 */
	private String traceId;
	/**
	 * 属性说明: 上级执行方法id号
	 */
	private String parentSpanId;
	/**
	 * 属性说明: 服务名称
	 */
	private String serviceName;
	/**
	 * 属性说明: 执行状态
	 */
	private int status;
	/**
	 * 属性说明: 已执行次数
	 */
	private int runNum;
	/**
	 * 属性说明: 最后执行时间
	 */
	private String lastRunTime;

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
	 * header is JSON text and is stored unparsed.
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
	/**
	 * requestBodyFlag decides how requestBody is read: true sends it as an entity body, false
	 * treats it as form pairs in the a=1&b=2 shape.
	 */
	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}
	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}
	/**
	 * addTraceId defaults to false, so traceId and parentSpanId are kept on the row but are not
	 * put into headers unless this flag is set.
	 */
	public boolean getAddTraceId() {
		return addTraceId;
	}
	public void setAddTraceId(boolean addTraceId) {
		this.addTraceId = addTraceId;
	}
	public String getTraceId() {
		return traceId;
	}
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	public String getParentSpanId() {
		return parentSpanId;
	}
	public void setParentSpanId(String parentSpanId) {
		this.parentSpanId = parentSpanId;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * status defaults to 0, so a freshly built entry is waiting to be scheduled. No code 2 is
	 * documented for this table.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * runNum starts at 0 and is compared against the retry count that leads to status 3. This
	 * class does not increment it.
	 */
	public int getRunNum() {
		return runNum;
	}
	public void setRunNum(int runNum) {
		this.runNum = runNum;
	}
	public String getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(String lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
}
