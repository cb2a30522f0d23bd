/*
 * Carries the parameters of one RocketMQ send as a plain object; unlike the entities, it has no
 * table annotations and does not extend BaseEntry. The nullable wrapper types matter. A null
 * mqKind sends a normal message, and a null isMqSync means a synchronous send. delayTime is read
 * either as a delay in milliseconds or as an absolute delivery time in milliseconds, depending on
 * the kind.
 */
package cn.dornetec.mqbus.util.rocketmq.model;

import cn.dornetec.mqbus.util.rocketmq.Enum.OnesMqEnum;

/**
 * 阿里云RocketMQ发送消息的请求参数(不存储)
 */
public class P_OnesMqSendDto {
	/**
	 * 属性说明: 数据源id
	 */
	private String dataSourceId;
	/**
	 * 属性说明: 消息主题
	 */
	private String topic;
	/**
	 * 属性说明: 消息标签
	 */
	private String tag;
	/**
	 * 属性说明: 消息业务标识
	 */
	private String messageKey;
	/**
	 * 属性说明: 消息内容
	 */
	private String messageContent;
	/**
	 * 属性说明: 分区标识,顺序消息必填
	 */
	private String shardingKey;
	/**
	 * 属性说明: 消息类别,为空时按普通消息发送
	 */
	private OnesMqEnum mqKind;
	/**
	 * 属性说明: 延时消息为延时毫秒数,定时消息为投递时间点的毫秒数
	 */
	private Long delayTime;
	/**
	 * 属性说明: 是否同步发送,为空时同步
	 */
	private Boolean isMqSync;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getShardingKey() {
		return shardingKey;
	}

	public void setShardingKey(String shardingKey) {
		this.shardingKey = shardingKey;
	}

	public OnesMqEnum getMqKind() {
		return mqKind;
	}

	public void setMqKind(OnesMqEnum mqKind) {
		this.mqKind = mqKind;
	}

	public Long getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(Long delayTime) {
		this.delayTime = delayTime;
	}

	/**
	 * Returns a Boolean that may be null, and unboxing null straight into a boolean throws
	 * NullPointerException. Treat null as synchronous, as the field comment says.
	 */
	public Boolean getIsMqSync() {
		return isMqSync;
	}

	public void setIsMqSync(Boolean isMqSync) {
		this.isMqSync = isMqSync;
	}
}
