/*
 * Builds and caches one Spring JmsTemplate per data-source config id, each backed by a
 * CachingConnectionFactory over an ActiveMQ factory or an IBM MQ client-mode factory. The
 * templates send text to queues or topics and drive listener threads. Start and stop are
 * coordinated through monitorStatusMap. startJmsMonitor writes a fresh run id for the subscription
 * id before launching a daemon JmsMonitorThread. stopJmsMonitor removes that entry, and the thread
 * sees the removal on its next loop check.
 */
package cn.dornetec.mqbus.util.jms;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;
import org.springframework.jms.core.JmsTemplate;

public class JmsUtil {
	// JMS模板缓存
	private static HashMap<String, JmsTemplate> jmsTemplateMap = new HashMap<String, JmsTemplate>();
	// 监听器的状态集合,监听线程与启停请求线程同时读写
	private static Map<String, String> monitorStatusMap = new ConcurrentHashMap<String, String>();

	/**
	 * Fetches the config through the DAO bean from BeanFactory on every call, even when the
	 * template is already cached.
	 */
	public static JmsTemplate getJmsTemplate(String dataSourceId) throws Exception {
		IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		return getJmsTemplate(dataSourceConfig);
	}

	/**
	 * Synchronized, so concurrent first calls for one config id build a single template and do not
	 * race on the plain HashMap. The cache is keyed only by config id, so later edits to that
	 * config's url, credentials or props do not reach a template already built.
	 */
	public static synchronized JmsTemplate getJmsTemplate(P_DataSourceConfig dataSourceConfig) throws Exception {
		JmsTemplate jmsTemplate = jmsTemplateMap.get(dataSourceConfig.getConfigId());
		if (jmsTemplate == null) {
			String userId = dataSourceConfig.getUserId();
			String password = dataSourceConfig.getPassword();
			String url = dataSourceConfig.getJdbcUrl();
			String jmsType = dataSourceConfig.getJmsType();
			String props = dataSourceConfig.getProps();
			// Props hold one key=value per line, split on CR and LF characters; empty tokens are
			// dropped, so blank lines and null props yield nothing. For example,
			// "receiveTimeout=5000\r\npubSubDomain=true" gives two items.
			String[] propsArray = StringUtils.split(StringUtils.defaultString(props), "\r\n");

			CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory();
			ConnectionFactory connectionFactory = null;
			// Type matching here is case-insensitive, as in the listener and send methods.
			if (jmsType.equalsIgnoreCase("ActiveMQ")) {
				// 连接工厂使用活动MQ的工厂
				connectionFactory = new ActiveMQConnectionFactory(userId, password, url);
				cachingConnectionFactory.setTargetConnectionFactory(connectionFactory);
				// Up to 500 sessions are kept for reuse; reconnectOnException makes the caching
				// factory reset its shared connection after a JMS exception, so the next use
				// reconnects.
				cachingConnectionFactory.setSessionCacheSize(500);
				cachingConnectionFactory.setReconnectOnException(true);
			} else if (jmsType.equalsIgnoreCase("IBMMQ")) {
				// 连接工厂使用IBM MQ工厂
				String[] urlArray = url.split(":");
				// The IBM MQ url is colon-separated, e.g. "host:1414:CH1:QM1:1208" gives host,
				// port 1414, channel CH1, queue manager QM1 and CCSID 1208; a non-numeric port or
				// CCSID throws from parseInt.
				if (urlArray.length != 5) {
					throw new Exception("IBM MQ格式配置错误正确格式为:ip:port:channel:queueManager:ccsid");
				}
				String host = urlArray[0];
				String port = urlArray[1];
				String channel = urlArray[2];
				String queueManager = urlArray[3];
				String ccsid = urlArray[4];
                MQQueueConnectionFactory mqQueueConnectionFactory = new MQQueueConnectionFactory();
                mqQueueConnectionFactory.setHostName(host);
                // 客户端连接模式
                mqQueueConnectionFactory.setTransportType(1);
                mqQueueConnectionFactory.setCCSID(Integer.parseInt(ccsid));
                mqQueueConnectionFactory.setChannel(channel);
                mqQueueConnectionFactory.setPort(Integer.parseInt(port));
                mqQueueConnectionFactory.setQueueManager(queueManager);
				// The IBM factory gets its credentials through this adapter, while the ActiveMQ
				// factory takes them in its constructor.
				UserCredentialsConnectionFactoryAdapter userCredentialsConnectionFactoryAdapter = new UserCredentialsConnectionFactoryAdapter();
				userCredentialsConnectionFactoryAdapter.setUsername(userId);
				userCredentialsConnectionFactoryAdapter.setPassword(password);
				userCredentialsConnectionFactoryAdapter.setTargetConnectionFactory(mqQueueConnectionFactory);
				cachingConnectionFactory.setTargetConnectionFactory(userCredentialsConnectionFactoryAdapter);
				cachingConnectionFactory.setSessionCacheSize(500);
				cachingConnectionFactory.setReconnectOnException(true);
			}

			jmsTemplate = new JmsTemplate(cachingConnectionFactory);
			// Without a receiveTimeout in the props, a listener's receive returns after 1 s, so it
			// sees a stop; the template's own default would block until a message arrives.
			jmsTemplate.setReceiveTimeout(1000);
			// Each line is split at its first '=', so a value may itself contain '='. Keys match
			// case-sensitively, and unknown keys are ignored. Lines apply in order, so a repeated
			// key takes its last value, and a receiveTimeout here replaces the 1000 ms default.
			for (String item : propsArray) {
				int spos = item.indexOf("=");
				String key = item.substring(0, spos);
				String value = item.substring(spos + 1, item.length());
				if (key.equals("pubSubDomain")) {
					jmsTemplate.setPubSubDomain(value.equalsIgnoreCase("true"));
				}
				// As with Spring's JmsTemplate generally, deliveryMode is applied on send only
				// when explicitQosEnabled is true.
				if (key.equals("deliveryMode")) {
					jmsTemplate.setDeliveryMode(Integer.parseInt(value));
				}
				if (key.equals("receiveTimeout")) {
					jmsTemplate.setReceiveTimeout(Integer.parseInt(value));
				}
				if (key.equals("sessionTransacted")) {
					jmsTemplate.setSessionTransacted(value.equalsIgnoreCase("true"));
				}
				if (key.equals("sessionAcknowledgeMode")) {
					// Values follow the javax.jms.Session constants, e.g. 1 for AUTO_ACKNOWLEDGE
					// and 2 for CLIENT_ACKNOWLEDGE.
					jmsTemplate.setSessionAcknowledgeMode(Integer.parseInt(value));
				}
				if (key.equals("explicitQosEnabled")) {
					jmsTemplate.setExplicitQosEnabled(value.equalsIgnoreCase("true"));
				}
			}

			// 将jms模板加入到JMSUtil的HashMap中
			jmsTemplateMap.put(dataSourceConfig.getConfigId(), jmsTemplate);
			return jmsTemplate;
		}
		return jmsTemplate;
	}

	/**
	 * 启动JMS监听器，jmsTemplate receive 模式
	 * @param dataSourceMonitorEntry
	 * @throws Exception
	 */
	public static void startJmsMonitor(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
		// The template is fetched first, so a failing data-source config throws before any status
		// flag is written or any thread started.
		JmsTemplate jmsTemplate = JmsUtil.getJmsTemplate(dataSourceMonitorEntry.getDataSourceId());
		// The flag must exist before the thread starts, or its first check would stop it at once.
		// Each start has its own run id, so a thread of an earlier start stops even when the
		// subscription is started again before that thread's receive returns.
		String runId = DocumentUtil.getNewDocumentId();
		JmsUtil.getMonitorStatusMap().put(dataSourceMonitorEntry.getId(), runId);
		IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
		// The config is read again here because the thread needs its jmsType to build the
		// destination.
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceMonitorEntry.getDataSourceId());
		JmsMonitorThread monitorThread = new JmsMonitorThread(jmsTemplate, dataSourceMonitorEntry, dataSourceConfig, runId);
		Thread t1 = new Thread(monitorThread);
		// As a daemon thread, a running listener does not keep the JVM alive at shutdown.
		t1.setDaemon(true);
		t1.start();
	}

	/**
	 * The destination class, not the pubSubDomain prop, decides topic here; if jmsType matches
	 * neither provider, the method returns without sending.
	 */
	public static void sendTopicMessage(String dataSourceId, String topic, String msg) throws Exception {
		IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		JmsTemplate jmsTemplate = JmsUtil.getJmsTemplate(dataSourceConfig);
		if (dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
			jmsTemplate.convertAndSend(new ActiveMQTopic(topic), msg);
		} else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")) {
			jmsTemplate.convertAndSend(new MQTopic(topic), msg);
		}
	}
	
	/**
	 * Same path as sendTopicMessage with a queue destination; convertAndSend turns the String into
	 * a TextMessage, which is the type JmsMonitorThread reads.
	 */
	public static void sendQueueMessage(String dataSourceId, String queue, String msg) throws Exception {
		IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		JmsTemplate jmsTemplate = JmsUtil.getJmsTemplate(dataSourceConfig);
		if (dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
			jmsTemplate.convertAndSend(new ActiveMQQueue(queue), msg);
		} else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")) {
			jmsTemplate.convertAndSend(new MQQueue(queue), msg);
		}
	}

	/**
	 * 停止JMS监听器
	 * @param dataSourceMonitorEntry
	 * @throws Exception
	 */
	public static void stopJmsMonitor(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
		// Removes the entry whatever run id it holds, and does nothing for an id that is not
		// running. The thread exits only after its current receive returns.
		JmsUtil.getMonitorStatusMap().remove(dataSourceMonitorEntry.getId());
	}

	public static HashMap<String, JmsTemplate> getJmsTemplateMap() {
		return jmsTemplateMap;
	}

	/**
	 * Templates already handed to listener threads stay in use by them; ids absent from the new
	 * map get fresh templates on their next lookup.
	 */
	public static void setJmsTemplateMap(HashMap<String, JmsTemplate> jmsTemplateMap) {
		JmsUtil.jmsTemplateMap = jmsTemplateMap;
	}

	public static Map<String, String> getMonitorStatusMap() {
		return monitorStatusMap;
	}

	/**
	 * Listener threads read the map through the getter on each pass, so any running listener whose
	 * id is absent from the new map stops.
	 */
	public static void setMonitorStatusMap(Map<String, String> monitorStatusMap) {
		JmsUtil.monitorStatusMap = monitorStatusMap;
	}

}
