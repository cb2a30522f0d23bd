/*
 * Keeps one Kafka consumer per client id, or per data source id when no client id is given, in a
 * static cache and buffers its record values in memory for callers to drain. The constructor reads
 * the data source's newline-separated props, creates and subscribes the consumer, then init starts
 * a background thread. That thread polls, appends values to kafkaData, commits synchronously and
 * pauses the assigned partitions while a buffer is held. getKafkaData asks for a new round by
 * setting kafkaData to null, which makes the thread resume the partitions on its next pass. The
 * thread and poll() share the consumer through consumerLock, and interrupting the thread closes
 * the consumer.
 */
package cn.dornetec.mqbus.util.kafka;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.InterruptException;

/**
 * 通用Kafka消息消息订阅实现类
 */
public class KafkaConsumerUtils {
	/**
	 * Created and subscribed in the constructor, used by the polling thread and poll() under
	 * consumerLock, and closed only by the polling thread when its loop ends.
	 */
	private KafkaConsumer<String, String> consumer = null;
	/**
	 * Buffer of record values; null is the signal from getKafkaData that a fresh batch is wanted,
	 * and the polling thread answers by installing a new list and resuming the partitions, both
	 * under synchronized(this).
	 */
	private volatile ArrayList<String> kafkaData = new ArrayList<String>();
	private CountDownLatch cdl = new CountDownLatch(1);
	private Thread thread;
	/**
	 * KafkaConsumer is not thread-safe: the polling thread and poll() take turns on it, in order of
	 * arrival.
	 */
	private final ReentrantLock consumerLock = new ReentrantLock(true);
	/**
	 * Poll timeout in milliseconds; getKafkaData also waits twice this value, 1000 ms at the
	 * default 500, for the thread to refill the buffer.
	 */
	private long timeout = 500;
	private String dataSourceId;
	/**
	 * Keyed by clientId when one is given, else by dataSourceId, following the rule in the
	 * four-argument getInstance.
	 */
	private static ConcurrentHashMap<String, KafkaConsumerUtils> kafkaConsumerUtilsCache = new ConcurrentHashMap<String, KafkaConsumerUtils>();

	/**
	 * 获取所有配置Id
	 *
	 * @return
	 */
	public static Set<String> getConfigIds() {
		// Copies the keys so the caller gets a snapshot that later cache changes do not alter.
		Set<String> keys = new HashSet<>();
		try {
			keys.addAll(kafkaConsumerUtilsCache.keySet());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}

	/**
	 * 清除一个消费者实例
	 *
	 * @param dataSourceId
	 */
	public static void removeInstance(String dataSourceId) {
		LogUtil.info("清除一个消费者实例->" + dataSourceId);
		// Scans every entry rather than looking up one key, because instances created with a
		// clientId are keyed by that id but still carry this dataSourceId; every match is
		// interrupted and removed.
		Iterator<Map.Entry<String, KafkaConsumerUtils>> it = kafkaConsumerUtilsCache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KafkaConsumerUtils> entry = it.next();
			KafkaConsumerUtils ins = entry.getValue();
			if (ins.dataSourceId != null && ins.dataSourceId.equals(dataSourceId)) {
				// The interrupt ends the polling loop, whose finally block closes the consumer;
				// this call does not wait for that.
				ins.thread.interrupt();
				it.remove();
				LogUtil.info("清除一个消费者实例->" + entry.getKey());
			}
		}
	}

	/**
	 * 通过一个订阅主题获取一个默认配置的Kafka消费者实例(以共享方式)
	 *
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaConsumerUtils getInstance(String topic) throws Exception {
		List<String> topics = new ArrayList<String>();
		topics.add(topic);
		// Uses the data source config id "kafka" with no client id, so the instance is shared
		// under the key "kafka".
		return getInstance("kafka", topics);
	}

	/**
	 * 通过多个主题的订阅主题获取一个默认配置的Kafka消费者实例(以共享方式)
	 *
	 * @param topics
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaConsumerUtils getInstance(List<String> topics) throws Exception {
		return getInstance("kafka", topics);
	}

	/**
	 * 根据配置ID获取一个Kafka消费者实例(以共享方式)
	 *
	 * @param dataSourceId 数据源配置中的ID,在对应数据源配置中的configId字段
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaConsumerUtils getInstance(String dataSourceId, List<String> topics)
			throws Exception {
		// An empty clientId makes the instance keyed, and shared, by dataSourceId.
		return getInstance(dataSourceId, topics, "");
	}

	/**
	 * 根据配置ID获取一个Kafka消费者实例(以共享方式)
	 *
	 * @param dataSourceId 数据源配置中的ID,在对应数据源配置中的configId字段
	 * @param topics       订阅的主题集合
	 * @param clientId     消费者标识,如果为空则为共享方式
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaConsumerUtils getInstance(String dataSourceId, List<String> topics, String clientId)
			throws Exception {
		// Example: ("kafka", topics, "c1") is cached under "c1", while ("kafka", topics, null) or
		// ("kafka", topics, "") is cached under "kafka"; when an instance already exists for the
		// key it is returned as is and the topics argument is not applied.
		String key = (clientId != null && !"".equals(clientId)) ? clientId : dataSourceId;
		KafkaConsumerUtils KafkaConsumerUtilsInstance = kafkaConsumerUtilsCache.get(key);
		if (KafkaConsumerUtilsInstance == null) {
			KafkaConsumerUtilsInstance = new KafkaConsumerUtils(dataSourceId, topics, clientId);
			kafkaConsumerUtilsCache.put(key, KafkaConsumerUtilsInstance);
		}
		return KafkaConsumerUtilsInstance;
	}

	/**
	 * Throws when topics is empty or no data source config matches dataSourceId; the polling
	 * thread is started before getInstance places the instance in the cache.
	 */
	public KafkaConsumerUtils(String dataSourceId, List<String> topics, String clientId) throws Exception {
		if (topics.size() == 0) {
			throw new Exception("topics不能为空!");
		}
		Properties props = new Properties();
		IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if (dataSourceConfig == null) {
			throw new Exception("数据源(" + dataSourceId + ")不存在!");
		}
		String configProps = dataSourceConfig.getProps();
		props = getProperties(configProps, clientId);
		consumer = new KafkaConsumer<>(props);
		consumer.subscribe(topics);
		this.dataSourceId = dataSourceId;
		// init runs last, after dataSourceId is set, because the new thread names itself after
		// dataSourceId.
		init();
	}

	/**
	 * Each non-blank line is trimmed and split at its first '=', so "a=b=c" gives key "a" and
	 * value "b=c", and a line with no '=' makes substring throw StringIndexOutOfBoundsException; a
	 * non-blank java.security.auth.login.config value becomes a JVM-wide system property instead
	 * of a consumer property.
	 */
	public Properties getProperties(String configProps, String clientId) {
		Properties props = new Properties();
		if (StringUtils.isNotBlank(configProps)) {
			String[] propsArray = StringUtils.split(configProps, "\n");
			for (String prop : propsArray) {
				String item = prop.trim();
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
		// Auto commit is always off, overriding any config value, so offsets move only through
		// commitSync in the polling loop.
		props.put("enable.auto.commit", false);
		if (clientId != null && !"".equals(clientId)) {
			// Set only for a non-empty clientId, the same test getInstance uses to pick the cache
			// key.
			props.put("client.id", clientId);
		}
		return props;
	}

	/**
	 * Returns right after the interrupt, without waiting for the polling thread to close the
	 * consumer.
	 */
	public void closeKafkaConsumer() {
		try {
			// The polling thread owns the consumer and closes it when its loop ends.
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes effect on the next poll and on the wait in getKafkaData; returns this for chaining.
	 */
	public KafkaConsumerUtils setPollTimeout(long millis) {
		this.timeout = millis;
		return this;
	}

	public void init() {
		thread = new Thread(() -> {
			Thread.currentThread().setName(dataSourceId);
			LogUtil.info("线程运行=?", Thread.currentThread().getName());
			try {
				// Runs until interrupted by removeInstance or closeKafkaConsumer; the lock is
				// taken and released on every pass so poll() can get the consumer between passes.
				while (!Thread.currentThread().isInterrupted()) {
					consumerLock.lock();
					try {
						synchronized (this) {
							// A null buffer means getKafkaData asked for more, so start a fresh
							// list and resume the partitions paused after the previous batch.
							if (kafkaData == null) {
								kafkaData = new ArrayList<String>();
								consumer.resume(consumer.assignment());
							}
						}
						// While partitions are paused this waits up to timeout and returns no
						// records from them, so the loop keeps calling poll without fetching.
						ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(timeout));
						synchronized (this) {
							// A request made during the poll still receives what was fetched.
							if (kafkaData == null && records.count() > 0) {
								kafkaData = new ArrayList<String>();
							}
							for (ConsumerRecord<String, String> record : records) {
								String value = record.value();
								kafkaData.add(value);
							}
						}
						// Offsets are committed only after the values are in the buffer, and only
						// when something was read.
						if (records.count() > 0) {
							consumer.commitSync();
						}
						// Pauses whenever a buffer exists, so fetching stops until getKafkaData
						// sets the buffer to null and the next pass resumes.
						if (kafkaData != null) {
							consumer.pause(consumer.assignment());
						}
					} finally {
						consumerLock.unlock();
					}
				}
			} catch (InterruptException e) {
				// Interrupted inside poll or commitSync; the consumer is closed below.
			} finally {
				// Clears the interrupt flag first, since KafkaConsumer.close throws
				// InterruptException on an interrupted thread; the lock keeps close from
				// overlapping a poll() call.
				Thread.interrupted();
				consumerLock.lock();
				try {
					consumer.close();
				} finally {
					consumerLock.unlock();
				}
			}
			LogUtil.info("线程结束=?", Thread.currentThread().getName());
		});
		thread.start();
	}

	/**
	 * Polls the shared consumer for the caller under consumerLock; these records go straight to
	 * the caller, bypassing kafkaData, and this method commits nothing.
	 */
	public ConsumerRecords<String, String> poll() {
		consumerLock.lock();
		try {
			return consumer.poll(Duration.ofMillis(timeout));
		} finally {
			consumerLock.unlock();
		}
	}

	public int getKafkaDataSize() {
		return kafkaData.size();
	}

	public void clearKafkaData() {
		kafkaData.clear();
	}

	/**
	 * Sets the buffer to null, waits 2 * timeout ms so the polling thread can resume and refill
	 * it, then returns a copy of whatever the buffer holds and empties it; if the thread never
	 * replaced the null in that time, an empty list is returned and a new empty buffer is
	 * installed.
	 */
	public List<String> getKafkaData() {
		synchronized (this) {
			kafkaData = null;
		}
		try {
			// Twice the poll timeout, e.g. 1000 ms at the default 500, gives the thread time to
			// finish a poll in progress and run another after resuming.
			Thread.sleep(timeout * 2);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (kafkaData == null) {
				kafkaData = new ArrayList<String>();
				LogUtil.info("线程中断=?", dataSourceId);
			}
			LogUtil.info("获取kafka数量：" + kafkaData.size());
			List<String> list = new ArrayList<String>();
			list.addAll(kafkaData);
			kafkaData.clear();
			return list;
		}
	}

	/**
	 * Removes and returns the oldest buffered value, or null when the buffer is empty,
	 * synchronized with the polling thread's appends.
	 */
	public String getOneKafkaData() {
		synchronized (this) {
			if (getKafkaDataSize() > 0)
				return kafkaData.remove(0);
			else
				return null;
		}
	}

	/**
	 * Makes size calls to getOneKafkaData, so it returns at most size values in arrival order and
	 * fewer once the buffer runs out; a size of zero or less gives an empty list.
	 */
	public List<String> getKafkaData(int size) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			String data = getOneKafkaData();
			if (data != null)
				list.add(data);
		}
		return list;
	}

	/**
	 * Returns the oldest value without removing it, or null when the buffer is empty.
	 */
	public String copyOneKafkaData() {
		if (getKafkaDataSize() > 0)
			return kafkaData.get(0);
		else
			return null;
	}

	public KafkaConsumer<String, String> getConsumer() {
		return consumer;
	}

	public static ConcurrentHashMap<String, KafkaConsumerUtils> getKafkaConsumerUtilsCache() {
		return kafkaConsumerUtilsCache;
	}

	/**
	 * After the map is replaced, instances held only in the old map are no longer found by
	 * getInstance, removeInstance or getConfigIds, and their polling threads keep running.
	 */
	public static void setKafkaConsumerUtilsCache(
			ConcurrentHashMap<String, KafkaConsumerUtils> kafkaConsumerUtilsCache) {
		KafkaConsumerUtils.kafkaConsumerUtilsCache = kafkaConsumerUtilsCache;
	}

}
