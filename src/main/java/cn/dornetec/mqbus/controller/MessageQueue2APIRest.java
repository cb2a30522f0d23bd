/*
 * Publishes the current request as a message to a queue broker chosen by configuration. execute
 * resolves the service's connecter id to a message producer, then the producer to a data source
 * config. That config's type selects one of five send helpers, for Kafka, RabbitMQ, MQTT, JMS or
 * RocketMQ. The body is built from the request before dispatch, and the producer's topic is the
 * target in every case. The RocketMQ helper returns the broker's result document; the others
 * return nothing, and execute then answers with a fixed success view.
 */
package cn.dornetec.mqbus.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.dao.IMqMessageProducerDao;
import cn.dornetec.mqbus.model.P_MqMessageProducer;
import cn.dornetec.mqbus.util.jms.JmsUtil;
import cn.dornetec.mqbus.util.kafka.KafkaProducerUtils;
import cn.dornetec.mqbus.util.mqtt.MQTTUtil;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqUtil;
import cn.dornetec.mqbus.util.rocketmq.Enum.OnesMqEnum;
import cn.dornetec.mqbus.util.rocketmq.model.P_OnesMqSendDto;
import cn.dornetec.mqbus.util.rocketmq.service.OnesMqSendService;

import org.bson.Document;

@BeanConfig(appId = "mqbus", beanId = "MessageQueue2APIRest", beanName = "执行SAP RFC", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class MessageQueue2APIRest {
	/**
	 * Neither DAO is assigned in this class, yet execute dereferences both, so each must be set
	 * before a request arrives.
	 */
	private IMqMessageProducerDao mqMessageProducerDao;
	private IDataSourceConfigDao dataSourceConfigDao;

	@RestHelp("通过Restful API调用消息发布者发送队列消息")
	public DocAndView execute() throws Exception {
		// Lookups run in the order connecter id, producer, data source config; a null from either
		// lookup makes the next getter call throw.
		String connecterId = AppContext.getServiceConfig().getConnecterId();
		P_MqMessageProducer mqMessageProducer = mqMessageProducerDao.getById(connecterId);
		String dataSourceId = mqMessageProducer.getDataSourceId();
		// debug must be non-null, because it is compared with equalsIgnoreCase below.
		String debug = mqMessageProducer.getDebug();
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);

		String dsConfigType = dataSourceConfig.getConfigType();
		String messageBody = "";

		// GET requests always send the context document as JSON; other methods send the raw body
		// only when the service's requestBodyFlag is set.
		if (RequestUtil.getRequestMethod().equalsIgnoreCase("get")) {
			messageBody = JsonUtil.doc2Json(RequestUtil.getContextDocument());
		} else {
			if (AppContext.getServiceConfig().getRequestBodyFlag()) {
				messageBody = RequestUtil.getRequestBody();
			} else {
				messageBody = JsonUtil.doc2Json(RequestUtil.getContextDocument());
			}
		}

		// Only a debug value of "true", in any case, logs the target and the full body.
		if (debug.equalsIgnoreCase("true")) {
			LogUtil.info("发送MQ消息至:" + dataSourceId + "=>" + mqMessageProducer.getTopic());
			LogUtil.info("发送消息内容:" + messageBody);
		}

		// Type matching ignores case, and an unknown type returns an error view naming it before
		// anything is sent.
		if (dsConfigType.equalsIgnoreCase("kafka")) {
			sendKafkaMessage(mqMessageProducer, dataSourceConfig, messageBody);
		} else if (dsConfigType.equalsIgnoreCase("RabbitMQ")) {
			sendRabbitmqMessage(mqMessageProducer, dataSourceConfig, messageBody);
		} else if (dsConfigType.equalsIgnoreCase("mqtt")) {
			sendMqttMessage(mqMessageProducer, dataSourceConfig, messageBody);
		} else if (dsConfigType.equalsIgnoreCase("jms")) {
			sendJmsMessage(mqMessageProducer, dataSourceConfig, messageBody);
		} else if (dsConfigType.equalsIgnoreCase("rocketmq")) {
			return sendRocketMqMessage(mqMessageProducer, dataSourceConfig, messageBody);
		} else {
			return ViewUtil.getErrorView("不支持的消息队列类型!" + dsConfigType);
		}
		// This view only means the chosen send call returned without throwing.
		return ViewUtil.getSuccessView("已提交MQ发送命令!");
	}

	/**
	 * 发送rocketmq消息
	 *
	 * @param mqMessageProducer 消息生产者
	 * @param dataSourceConfig  消息队列连接配置信息
	 * @param messageBody       消息内容
	 * @throws Exception
	 */
	public DocAndView sendRocketMqMessage(P_MqMessageProducer mqMessageProducer,
			P_DataSourceConfig dataSourceConfig, String messageBody) throws Exception {
		P_OnesMqSendDto onesMqSendDto = new P_OnesMqSendDto();
		// Key, tag and kind come from request parameters, whichever part of the request formed the
		// body.
		String key = RequestUtil.getString("mq_key");
		String tag = RequestUtil.getString("mq_tag");

		String mqKind = RequestUtil.getString("mq_kind");
		// 判断是否为有序消息
		if (mqKind.equals(OnesMqEnum.ORDER_MQ)) {
			// 设置消息类型
			onesMqSendDto.setMqKind(OnesMqEnum.ORDER_MQ);
		} else {
			// Any mq_kind that does not equal ORDER_MQ is sent as a common message.
			onesMqSendDto.setMqKind(OnesMqEnum.COMMON_MQ);
		}

		onesMqSendDto.setMessageContent(messageBody);
		onesMqSendDto.setTopic(mqMessageProducer.getTopic());
		onesMqSendDto.setMessageKey(key);
		onesMqSendDto.setTag(tag);
		// The data source config id picks the RocketMQ connection, and the returned Document goes
		// back to the caller as JSON.
		Document doc = OnesMqSendService.sendMessage(dataSourceConfig.getConfigId(), onesMqSendDto);
		return ViewUtil.getJsonView(doc);
	}

	/**
	 * 发送kafka消息
	 *
	 * @param mqMessageProducer 消息生产者
	 * @param dataSourceConfig  消息队列连接配置信息
	 * @param messageBody       消息内容
	 * @throws Exception
	 */
	private void sendKafkaMessage(P_MqMessageProducer mqMessageProducer, P_DataSourceConfig dataSourceConfig,
			String messageBody) throws Exception {
		String topic = mqMessageProducer.getTopic();
		// The Kafka producer instance is looked up by config id, and only the topic and body are
		// passed, with no message key.
		KafkaProducerUtils.getInstance(dataSourceConfig.getConfigId()).sendOneMessage(topic, messageBody);
	}

	/**
	 * 发送rabbitmq消息
	 *
	 * @param mqMessageProducer 消息生产者
	 * @param dataSourceConfig  消息队列连接配置信息
	 * @param messageBody       消息内容
	 * @throws Exception
	 */
	private void sendRabbitmqMessage(P_MqMessageProducer mqMessageProducer, P_DataSourceConfig dataSourceConfig,
			String messageBody) throws Exception {
		String topic = mqMessageProducer.getTopic();
		// The producer's topic string is handed to RabbitmqUtil as the destination name.
		RabbitmqUtil.sendString(dataSourceConfig.getConfigId(), topic, messageBody);
	}

	/**
	 * 发送mqtt消息
	 *
	 * @param mqMessageProducer 消息生产者
	 * @param dataSourceConfig  消息队列连接配置信息
	 * @param messageBody       消息内容
	 * @throws Exception
	 */
	private void sendMqttMessage(P_MqMessageProducer mqMessageProducer, P_DataSourceConfig dataSourceConfig,
			String messageBody) throws Exception {
		String topic = mqMessageProducer.getTopic();
		MQTTUtil.publish(dataSourceConfig.getConfigId(), topic, messageBody);
	}

	/**
	 * 发送MQ消息
	 *
	 * @param mqMessageProducer 消息生产者
	 * @param dataSourceConfig  消息队列连接配置信息
	 * @param messageBody       消息内容
	 * @throws Exception
	 */
	private void sendJmsMessage(P_MqMessageProducer mqMessageProducer, P_DataSourceConfig dataSourceConfig,
			String messageBody) throws Exception {
		String topic = mqMessageProducer.getTopic();
		String topicType = mqMessageProducer.getTopicType();// topic或queue
		// topicType must be non-null. "queue" in any case sends to a queue, and every other value,
		// such as "topic", publishes to a topic.
		if (topicType.equalsIgnoreCase("queue")) {
			JmsUtil.sendQueueMessage(dataSourceConfig.getConfigId(), topic, messageBody);
		} else {
			JmsUtil.sendTopicMessage(dataSourceConfig.getConfigId(), topic, messageBody);
		}
	}
}
