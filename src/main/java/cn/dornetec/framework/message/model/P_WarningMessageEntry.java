/*
 * Entity for a warning message sent from one user to another, stored in table
 * P_WarningMessageEntry in SYSDB. It holds the sender, the recipient, title, body, message type
 * and a read flag, with plain accessors and no logic.
 */
package cn.dornetec.framework.message.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 发送给用户的预警消息
 */
@DBName(name="SYSDB")
@Table(name="P_WarningMessageEntry")
public class P_WarningMessageEntry extends BaseEntry {
	/**
	 * 属性说明: 发送者用户id
	 */
	private String fromUserId;
	/**
	 * 属性说明: 接收者用户id
	 */
	private String sendtoUserId;
	/**
	 * 属性说明: 标题
	 */
	private String title;
	/**
	 * 属性说明: 内容
	 */
	private String body;
	/**
	 * 属性说明: 消息类型
	 */
	private String messageType;
	/**
	 * 属性说明: 阅读标记,0未读 1已读
	 */
	private int readFlag;

	public String getFromUserId() {
		return fromUserId;
	}
	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}
	public String getSendtoUserId() {
		return sendtoUserId;
	}
	public void setSendtoUserId(String sendtoUserId) {
		// Both the recipient and the sender are user ids, not user names.
		this.sendtoUserId = sendtoUserId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public int getReadFlag() {
		return readFlag;
	}
	/**
	 * The int defaults to 0, so a message built without setting the flag counts as unread under
	 * the 0/1 convention.
	 */
	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}
}
