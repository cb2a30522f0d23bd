/*
 * A stored entity in the SYSDB database, table P_MqMessageProducer, describing one message
 * producer: the message-queue data source and topic that a request is published to. Every value is
 * a string, including the debug flag. A new instance starts with topicType "topic" and debug
 * "false", and the other fields declared here start as null.
 */
package cn.dornetec.mqbus.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 消息发布者: 通过API把请求内容发送到数据源(消息队列)的指定主题
 */
@DBName(name="SYSDB")
@Table(name="P_MqMessageProducer")
public class P_MqMessageProducer extends BaseEntry {
	/**
	 * 属性说明: 名称
	 */
	private String configName;
	/**
	 * 属性说明: 消息队列数据源id
	 */
	private String dataSourceId;
	/**
	 * 属性说明: Topic名称
	 */
	private String topic;
	/**
	 * 属性说明: Topic类型 topic 或者 queue(JMS用)
	 */
	private String topicType = "topic";
	/**
	 * 属性说明: 是否开启调试模式 true/false
	 */
	private String debug = "false";
	/**
	 * 属性说明: 关联的API数量,只在列表显示时计算
	 */
	private String serviceCount;

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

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

	public String getTopicType() {
		return topicType;
	}

	public void setTopicType(String topicType) {
		this.topicType = topicType;
	}

	/**
	 * Returns the flag as text, so a caller must compare it with "true" rather than use it as a
	 * boolean.
	 */
	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	public String getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(String serviceCount) {
		this.serviceCount = serviceCount;
	}
}
