/*
 * Runs one subscription's receive loop on its own thread. It first builds an ActiveMQ or IBM MQ
 * queue or topic destination from the subscription and its data-source config. It then repeatedly
 * receives through the shared JmsTemplate and hands each text body to MqMessageUtil.receiveMqData.
 * JmsUtil.startJmsMonitor creates it after registering its run id, and JmsUtil.stopJmsMonitor ends
 * it through that same status map.
 */
package cn.dornetec.mqbus.util.jms;

import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQTopic;

import java.util.LinkedList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.jms.core.JmsTemplate;

/**
 * Polls one subscription's destination with blocking receive. It stops when its id leaves
 * JmsUtil's monitor status map or is held by a later start's run id.
 */
public class JmsMonitorThread implements Runnable {

	private JmsTemplate jmsTemplate;
	private P_MqSubscribeConfig dataSourceMonitorEntry;
	private P_DataSourceConfig dataSourceConfig;
	/**
	 * Token written by JmsUtil.startJmsMonitor; the loop continues only while the status map holds
	 * exactly this value for the subscription id.
	 */
	private String runId;

	public JmsMonitorThread(JmsTemplate jmsTemplate, P_MqSubscribeConfig dataSourceMonitorEntry, P_DataSourceConfig dataSourceConfig, String runId) {
		this.jmsTemplate = jmsTemplate;
		this.dataSourceMonitorEntry = dataSourceMonitorEntry;
		this.dataSourceConfig = dataSourceConfig;
		this.runId = runId;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run() {
		String topic = dataSourceMonitorEntry.getTopic();
		String topicType = dataSourceMonitorEntry.getTopicType();
		// The topic type picks queue versus topic, and jmsType picks the provider class; both
		// jmsType checks ignore case, as in JmsUtil.
		Destination destination = null;
		if (topicType.equalsIgnoreCase("queue")) {
			// 队列
			if (dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
				destination = new ActiveMQQueue(topic);
			} else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")) {
				try {
					destination = new MQQueue(topic);
				} catch (JMSException e) {
					ExceptionUtil.log(e);
				}
			}
		} else {
			// 主题
			if (dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
				destination = new ActiveMQTopic(topic);
			} else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")) {
				try {
					destination = new MQTopic(topic);
				} catch (JMSException e) {
					ExceptionUtil.log(e);
				}
			}
		}
		LogUtil.info("成功启动:" + this.dataSourceMonitorEntry.getConfigName() + "监听器!");
		try {
			while (true) {
				// Checked once per loop pass, so a stop takes effect only after the current
				// receive returns, at the latest after the template's receive timeout.
				if (!runId.equals(JmsUtil.getMonitorStatusMap().get(dataSourceMonitorEntry.getId()))) {
					LogUtil.info("成功停止:" + this.dataSourceMonitorEntry.getConfigName() + "监听器!");
					break;
				}
				// A non-text message fails the cast below; that error is logged and the loop goes on.
				Message message = jmsTemplate.receive(destination);
				// A null from receive means the timeout passed with no message; the short pause
				// comes before the status map is checked again.
				if (message == null) {
					Thread.sleep(50);
				} else {
					try {
						String body = ((TextMessage) message).getText();
						// receiveMqData takes a list, so each message body is wrapped as a
						// one-element list.
						LinkedList dataList = new LinkedList();
						dataList.add(body);
						MqMessageUtil.receiveMqData(dataSourceMonitorEntry, dataList);
					} catch (Exception e) {
						ExceptionUtil.log(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			// The two-argument remove clears the flag only while it still holds this run id, so a
			// failure here does not drop the entry of a newer start for the same subscription.
			JmsUtil.getMonitorStatusMap().remove(dataSourceMonitorEntry.getId(), runId);
		}
	}
}
