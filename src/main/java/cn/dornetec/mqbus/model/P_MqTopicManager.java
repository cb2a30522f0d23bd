/*
 * A stored entity in SYSDB, table P_MqTopicManager, holding a topic name under a display name. It
 * is a plain pair of string fields with getters and setters and no logic.
 */
package cn.dornetec.mqbus.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 消息主题
 */
@DBName(name="SYSDB")
@Table(name="P_MqTopicManager")
public class P_MqTopicManager extends BaseEntry {
	/**
	 * 属性说明: 名称
	 */
	private String configName;
	/**
	 * 属性说明: Topic名称
	 */
	private String topic;

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
}
