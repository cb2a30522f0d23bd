/*
 * Runs one push-style Kafka listener per subscribe config, cached by the config's id. subscribe
 * loads the data source props, splits the config's comma-separated topics, builds and subscribes a
 * consumer, caches it and starts a daemon thread. That thread polls in a loop and passes each
 * non-empty batch of record values to MqMessageUtil.receiveMqData. unSubscribe removes the entry
 * and calls closeKafkaConsumer, which clears status and waits on cdl until the loop has exited
 * before closing the consumer, so close never overlaps a poll.
 */
package cn.dornetec.mqbus.util.kafka;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaDataMonitorUtils {
	private P_MqSubscribeConfig dataSourceMonitorEntry;
	private KafkaConsumer<String, String> consumer = null;
	private CountDownLatch cdl = new CountDownLatch(1);
	/**
	 * Checked by the polling thread on each pass; volatile so the false written by
	 * closeKafkaConsumer on another thread is seen.
	 */
	private volatile boolean status = true;
	/**
	 * Used as milliseconds: the poll timeout and the sleep after a failed pass.
	 */
	private long pollSize = 1000;
	private static ConcurrentHashMap<String, KafkaDataMonitorUtils> kafkaConsumerUtilsCache = new ConcurrentHashMap<String, KafkaDataMonitorUtils>();

	/**
	 * 获取所有配置Id
	 *
	 * @return
	 */
	public static Set<String> getConfigIds() {
		Set<String> keys = new HashSet<>();
		try {
			keys.addAll(kafkaConsumerUtilsCache.keySet());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}

	/**
	 * 根据数据源配置监控实体添加一个监听应用示例
	 *
	 * @param dataSourceMonitorEntry
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaDataMonitorUtils subscribe(P_MqSubscribeConfig dataSourceMonitorEntry)
			throws Exception {
		// 判断configId是否存在
		String dataSourceId = dataSourceMonitorEntry.getDataSourceId();

		IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if (dataSourceConfig == null) {
			throw new Exception("数据源(" + dataSourceId + ")不存在!");
		}
		List<String> topics = CommonUtil.splitAsList(dataSourceMonitorEntry.getTopic(), ",");
		// An existing listener for this config id is returned as is and init runs only for a new
		// one, so repeated subscribe calls do not start extra threads.
		KafkaDataMonitorUtils kafkaDataMonitorUtils = kafkaConsumerUtilsCache.get(dataSourceMonitorEntry.getId());
		if (kafkaDataMonitorUtils == null) {
			kafkaDataMonitorUtils = new KafkaDataMonitorUtils(dataSourceMonitorEntry, dataSourceConfig, topics);
			kafkaConsumerUtilsCache.put(dataSourceMonitorEntry.getId(), kafkaDataMonitorUtils);
			kafkaDataMonitorUtils.init();
		}
		return kafkaDataMonitorUtils;
	}

	/**
	 * 撤销对某消息通知类的监听
	 *
	 * @param dataSourceMonitorEntry
	 * @throws Exception
	 */
	public static synchronized void unSubscribe(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
		KafkaDataMonitorUtils kafkaDataMonitorUtils = kafkaConsumerUtilsCache.get(dataSourceMonitorEntry.getId());
		LogUtil.info("准备取消订阅:" + dataSourceMonitorEntry.getConfigName());
		if (kafkaDataMonitorUtils != null) {
			kafkaConsumerUtilsCache.remove(dataSourceMonitorEntry.getId());
			// Blocks, while holding the class lock, until the polling thread finishes its current
			// pass, which can take up to pollSize ms plus the time spent in receiveMqData.
			kafkaDataMonitorUtils.closeKafkaConsumer();
		} else {
			LogUtil.info("要取消监听的实例(" + dataSourceMonitorEntry.getConfigName() + ")不存在!");
		}
	}

	/**
	 * 此构造函数中会构造一个消费者并订阅主题
	 *
	 * @param topics
	 * @throws Exception
	 */
	private KafkaDataMonitorUtils(P_MqSubscribeConfig dataSourceMonitorEntry, P_DataSourceConfig dataSourceConfig,
			List<String> topics) throws Exception {
		this.dataSourceMonitorEntry = dataSourceMonitorEntry;

		// 判断话题集合是否为空
		if (topics.size() == 0) {
			throw new Exception("topics不能为空!");
		}
		Properties props = new Properties();

		String configProps = dataSourceConfig.getProps();
		if (StringUtils.isNotBlank(configProps)) {
			String[] propsArray = StringUtils.split(configProps, "\n");
			for (String item : propsArray) {
				// Each line must contain '=' and is split at the first one, so "a=b=c" gives key
				// "a" and value "b=c"; lines are not trimmed, so surrounding whitespace or a
				// trailing '\r' stays in keys and values.
				int spos = item.indexOf("=");
				String key = item.substring(0, spos);
				String value = item.substring(spos + 1, item.length());
				if (key.equals("java.security.auth.login.config") && StringUtils.isNotBlank(value)) {
					System.setProperty("java.security.auth.login.config", value);
				} else {
					props.put(key, value);
				}
			}
		}
		// No enable.auto.commit is set here, so committing follows the props or the Kafka default;
		// this class never commits itself.
		consumer = new KafkaConsumer<String, String>(props);
		consumer.subscribe(topics);
	}

	public void closeKafkaConsumer() {
		try {
			// After unSubscribe this remove finds nothing; it matters when closeKafkaConsumer is
			// called directly.
			kafkaConsumerUtilsCache.remove(dataSourceMonitorEntry.getId());
			status = false;
			// Waits for the loop to exit and count down cdl, so consumer.close never runs while
			// the thread is inside poll; subscribe always calls init, so the countdown happens
			// once the thread sees status false.
			cdl.await();
			consumer.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public KafkaDataMonitorUtils setPollSize(long pollSize) {
		this.pollSize = pollSize;
		return this;
	}

	public void init() {
		Thread t = new Thread(new Runnable() {
			@Override
			@SuppressWarnings("deprecation")
			public void run() {
				Thread.currentThread().setName("kafka client");
				while (status) {
					try {
						LinkedList<String> kafkaData = new LinkedList<String>();
						// The deprecated poll(long) overload, with pollSize as its timeout in
						// milliseconds.
						ConsumerRecords<String, String> records = consumer.poll(pollSize);
						for (ConsumerRecord<String, String> record : records) {
							String value = record.value();
							kafkaData.add(value);
						}
						if (kafkaData.size() > 0) {
							// Runs on this polling thread, so a slow handler delays the next poll
							// and any closeKafkaConsumer waiting on cdl.
							MqMessageUtil.receiveMqData(dataSourceMonitorEntry, kafkaData);
						}
						records = null;
					} catch (Exception e) {
						// A failure in polling or in the handler is logged, and after pollSize ms
						// the loop goes on with a fresh poll rather than handing the same values
						// on again.
						LogUtil.info("Kafka消费异常(" + dataSourceMonitorEntry.getConfigName() + "):" + e.getMessage());
						e.printStackTrace();
						try {
							Thread.sleep(pollSize);
						} catch (InterruptedException ie) {
							// keep polling until status is cleared
						}
					}
				}
				// Counted down only after the loop exits, releasing closeKafkaConsumer.
				cdl.countDown();
				LogUtil.info("关闭一个Kafka消费实例!");
			}
		});
		// Daemon, so this thread does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

}
