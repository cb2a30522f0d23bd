/*
 * A stored entity in SYSDB, table P_MqReceiveMessageLog, recording one message taken from a
 * subscription: the body delivered, what the target answered, when it arrived and how delivery
 * went. The three int fields start at 0. A fresh record therefore reads as status 0 (failed), with
 * no resends and a resend limit of 0, until they are set.
 */
package cn.dornetec.mqbus.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 订阅接收到的消息及其投递结果, 失败的消息可重发
 */
@DBName(name="SYSDB")
@Table(name="P_MqReceiveMessageLog")
public class P_MqReceiveMessageLog extends BaseEntry {
	/**
	 * 属性说明: 所属订阅配置id
	 */
	private String parentConfigId;
	/**
	 * 属性说明: 投递的请求内容
	 */
	private String body;
	/**
	 * 属性说明: 目标返回内容
	 */
	private String responseBody;
	/**
	 * 属性说明: 状态 0 失败 1 成功 2 超过最大重发次数
	 */
	private int status;
	/**
	 * 属性说明: 接收时间
	 */
	private String receivedTime;
	/**
	 * 属性说明: 已重发次数
	 */
	private int resendCount;
	/**
	 * 属性说明: 最大允许重发次数
	 */
	private int maxResendCount;

	public String getParentConfigId() {
		return parentConfigId;
	}

	public void setParentConfigId(String parentConfigId) {
		this.parentConfigId = parentConfigId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Takes the codes listed on the field: 0 failed, 1 delivered, 2 over the maximum resend count.
	 * The setter itself accepts any int.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(String receivedTime) {
		this.receivedTime = receivedTime;
	}

	public int getResendCount() {
		return resendCount;
	}

	public void setResendCount(int resendCount) {
		this.resendCount = resendCount;
	}

	public int getMaxResendCount() {
		return maxResendCount;
	}

	public void setMaxResendCount(int maxResendCount) {
		this.maxResendCount = maxResendCount;
	}
}
