/*
 * Keeps one RocketMQ consumer per subscription config id in a static map, creating it from the
 * data source's credentials on first subscribe and reusing it afterwards. mqSubscribe resolves the
 * data source, then takes the ordered or the plain branch. Each registered listener wraps the
 * message in a one-element list for MqMessageUtil.receiveMqData and acknowledges it even when that
 * handler throws. unSubscribe shuts the cached consumer down and removes it, so the next subscribe
 * for that id builds a new one.
 */
package cn.dornetec.mqbus.util.rocketmq.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;
import com.aliyun.openservices.ons.api.order.OrderAction;
import com.aliyun.openservices.ons.api.order.OrderConsumer;

import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 阿里MQ监听消息处理逻辑实现类
 */

public class OnesMqReceiveService {

	/**
	 * 缓存所有订阅对应的消费者对象，键为订阅配置的Id
	 */
	private static ConcurrentHashMap<String, Object> onesMqReceiveMap=new ConcurrentHashMap<>();

	/**
	 * The DAO is looked up once, when the class initializes, so the bean container must already
	 * hold it before this class is first used.
	 */
	private static IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
	
	/**
	 *  订阅MQ消息
	 * @param mqKind ，1:表示顺序订阅 其他:普通消息
	 */
	public static boolean mqSubscribe(P_MqSubscribeConfig mqSubscribeConfig,
                                      int mqKind, String messageModel, String tag) throws Exception{
		String topic =mqSubscribeConfig.getTopic();
		String dataSourceId = mqSubscribeConfig.getDataSourceId();
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if (dataSourceConfig == null) {
			throw new Exception("数据源("+dataSourceId+")不存在!");
		}

		// The same config id must always be subscribed with the same mqKind, because each branch
		// casts the cached object to its own consumer type.
		Object consumer = onesMqReceiveMap.get(mqSubscribeConfig.getId());

		// Only the value 1 selects ordered subscription; any other value, such as 0 or 2, takes
		// the plain branch.
		if(1==mqKind) {
			setSubscribeOrderMQ(mqSubscribeConfig, dataSourceConfig, consumer, topic,messageModel, tag);

		}else {
			setSubscribeCommonMQ(mqSubscribeConfig, dataSourceConfig, consumer, topic,messageModel, tag);

		}

		// Returns only true; every failure is thrown instead.
		return true;
	}

	/**
	 * 高级-顺序订阅
	 */
	private static void setSubscribeOrderMQ(P_MqSubscribeConfig mqSubscribeConfig,
											P_DataSourceConfig dataSourceConfig,Object consumerObj,
											String topic, String messageModel, String tag) throws Exception {

		OrderConsumer consumer = null;

		if(consumerObj == null) {
			Properties consumerProperties = getConsumerProperties(dataSourceConfig,messageModel);

			//创建消费者方式采用一个AccesKey即可，无需关联Topic
			consumer=ONSFactory.createOrderedConsumer(consumerProperties);
			//将consumer放到缓存
			onesMqReceiveMap.put(mqSubscribeConfig.getId(), consumer);

		}else {
			consumer=(OrderConsumer)consumerObj;
		}

		//订阅消息
		LogUtil.info("启动阿里MQ顺序订阅 topic:" + topic+"，tag:"+tag);

		// On a reused consumer this registers the topic and tag again, with a listener that
		// captures this call's mqSubscribeConfig.
		consumer.subscribe(topic, tag,
				new MessageOrderListener() {
					public OrderAction consume(final Message message, final ConsumeOrderContext context) {
						LinkedList<String> messagelist = new LinkedList<>();
						// The ordered listener passes the whole Message serialized to JSON, while
						// the plain listener passes only the body as text, so receiveMqData gets a
						// different shape for each kind.
						messagelist.add(JSONObject.toJSONString(message));
						try {
							MqMessageUtil.receiveMqData(mqSubscribeConfig, messagelist);
						} catch(Exception e) {
							// Handler exceptions are logged and swallowed, so the message is still
							// acknowledged below.
							ExceptionUtil.log(e);
						}

						// 与普通订阅一样确认消费,Suspend会让消息被反复投递
						return OrderAction.Success;
					}
				});

		//启动订阅，消费者已关闭时重新启动
		if (consumer.isClosed()) {
			// Starting only when the consumer reports closed lets repeated subscribes reuse a
			// running consumer without starting it twice.
			consumer.start();
		}
	}

	/**
	 *  普通订阅
	 */
	private static void setSubscribeCommonMQ(P_MqSubscribeConfig mqSubscribeConfig,
											 P_DataSourceConfig dataSourceConfig,Object consumerObj,
											 String topic, String messageModel, String tag) {

		Consumer consumer = null;

		if(consumerObj == null) {
			Properties consumerProperties = getConsumerProperties(dataSourceConfig,messageModel);

			//创建消费者方式采用一个AccesKey即可，无需关联Topic
			consumer=ONSFactory.createConsumer(consumerProperties);
			//将consumer放到缓存
			onesMqReceiveMap.put(mqSubscribeConfig.getId(), consumer);

		}else {
			consumer=(Consumer)consumerObj;
		}

		//订阅消息
		consumer.subscribe(topic, tag,
				new MessageListener() {
					public Action consume(Message message, ConsumeContext context) {
						LinkedList<String> messagelist = new LinkedList<>();
						// The body is decoded with the platform default charset.
						messagelist.add(new String(message.getBody()));
						try {
							MqMessageUtil.receiveMqData(mqSubscribeConfig, messagelist);
						} catch(Exception e) {
							ExceptionUtil.log(e);
						}
						// The message is committed even after a handler failure, so a failed
						// message is not delivered again.
						return Action.CommitMessage;

					}
				});

		//启动订阅，消费者已关闭时重新启动
		if (consumer.isClosed()) {
			consumer.start();
		}
		LogUtil.info("启动阿里MQ订阅唯一Id:" + mqSubscribeConfig.getId() + " topic:" + topic + ",tag:" + tag);
		LogUtil.info("MQ订阅Consumer对像:"+consumer.toString());
	}

	/**
	 * 取消订阅
	 */
	public static synchronized void unSubscribe(P_MqSubscribeConfig mqSubscribeConfig) throws Exception{
		Object obj = onesMqReceiveMap.get(mqSubscribeConfig.getId());
		// If no consumer is cached for the id, the call does nothing and raises no error.
		if(obj!=null) {
			// 顺序订阅的OrderConsumer没有unsubscribe,直接关闭
			if(obj instanceof Consumer) {
				((Consumer)obj).unsubscribe(mqSubscribeConfig.getTopic());
			}
			((Admin)obj).shutdown();
			// Removing the entry makes the next mqSubscribe for this id create a fresh consumer
			// instead of reusing the one just shut down.
			onesMqReceiveMap.remove(mqSubscribeConfig.getId());
			LogUtil.info("成功取消订阅:"+mqSubscribeConfig.getConfigName());
		}
	}

	/**
	 * 通过数据源，获取消费者属性
	 * @param dataSourceConfig 数据源配置
	 */
	private static Properties getConsumerProperties(P_DataSourceConfig dataSourceConfig,String messageModel) {

		// Properties rejects null values, so a data source with no access key, secret, virtual
		// host or schema user id throws a NullPointerException while these properties are filled;
		// a null messageModel does the same.
		String accessKey=dataSourceConfig.getAccessKeyId();
		String secretKey=dataSourceConfig.getAccessKeySecret();
		String nameSrvAdd=dataSourceConfig.getVirtualHost();
		//Group ID 取自数据源的 SchemaUserId
		String groupId = dataSourceConfig.getSchemaUserId();
		Properties consumerProperties = new Properties();
		// The consumer is registered under the same group id in both the ConsumerId and GROUP_ID
		// keys.
		consumerProperties.setProperty("ConsumerId", groupId);
		consumerProperties.setProperty("GROUP_ID", groupId);
		consumerProperties.setProperty("AccessKey", accessKey);
		consumerProperties.setProperty("SecretKey", secretKey);
		//设置 TCP 接入域名
		consumerProperties.setProperty("NAMESRV_ADDR", nameSrvAdd);
		consumerProperties.setProperty("MessageModel", messageModel);
		// Every consumer gets the same fixed retry settings: a 500 ms suspend time and at most 20
		// reconsume attempts. These values are not read from the data source.
		consumerProperties.setProperty("suspendTimeMillis", "500");
		consumerProperties.setProperty("maxReconsumeTimes", "20");
		return consumerProperties;
	}

	/**
	 * Returns the live map, not a copy, so callers see and can change the cached consumers.
	 */
	public static ConcurrentHashMap<String, Object> getOnesMqReceiveMap() {
		return onesMqReceiveMap;
	}
}
