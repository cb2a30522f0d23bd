/*
 * Caches one Kafka producer per data source config id and sends string values to a topic through
 * it. getInstance builds a producer on first use from the data source's newline-separated
 * key=value props and reuses it afterwards. removeInstance drops and closes it, so the next
 * getInstance for that id builds a new one. Each send method flushes before returning, so its
 * records have completed, successfully or not, by the time it returns.
 */
package cn.dornetec.mqbus.util.kafka;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 通用Kafka消息生产实现类
 */
public class KafkaProducerUtils {
	private Producer<String, String> producer = null;
	/**
	 * Keyed by data source config id and shared by every caller of getInstance with that id.
	 */
	private static ConcurrentHashMap<String, KafkaProducerUtils> KafkaProducerCache = new ConcurrentHashMap<String, KafkaProducerUtils>();

	/**
	 * 获取所有配置Id
	 *
	 * @return
	 */
	public static Set<String> getConfigIds() {
		Set<String> keys = new HashSet<>();
		try {
			keys.addAll(KafkaProducerCache.keySet());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}

	public static void removeInstance(String dataSourceId) throws Exception {
		// Drops the cache entry and closes its producer. The next getInstance for this
		// id builds a new producer.
		KafkaProducerUtils removed = KafkaProducerCache.remove(dataSourceId);
		if (removed != null) {
			removed.closeKafkaProducer();
		}
	}

	/**
	 * 获取一个默认配置ID(kafka)的Kafka生产者实例(共享)
	 *
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaProducerUtils getInstance() throws Exception {
		// The default data source config id is "kafka".
		return getInstance("kafka");
	}

	/**
	 * 通过某数据源配置ID获取一个Kafka生产者实例(共享)
	 *
	 * @param dataSourceId
	 * @return
	 * @throws Exception
	 */
	public static synchronized KafkaProducerUtils getInstance(String dataSourceId) throws Exception {
		// Synchronized like the other getInstance, so two first calls for one id do not both build
		// a producer.
		KafkaProducerUtils KafkaProducerUtilsInstance = KafkaProducerCache.get(dataSourceId);
		if (KafkaProducerUtilsInstance == null) {
			KafkaProducerUtilsInstance = new KafkaProducerUtils(dataSourceId);
			KafkaProducerCache.put(dataSourceId, KafkaProducerUtilsInstance);
		}
		return KafkaProducerUtilsInstance;
	}

	/**
	 * Throws when no data source config matches the id, and then nothing is cached.
	 */
	private KafkaProducerUtils(String dataSourceId) throws Exception {
		Properties props = new Properties();
		IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if (dataSourceConfig == null) {
			throw new Exception("数据源(" + dataSourceId + ")不存在!");
		}
		String configProps = dataSourceConfig.getProps();
		if (StringUtils.isNotBlank(configProps)) {
			String[] propsArray = StringUtils.split(configProps, "\n");
			for (String item : propsArray) {
				// Each line must contain '=' and is split at the first one, so "a=b=c" gives key
				// "a" and value "b=c"; a non-blank java.security.auth.login.config value becomes a
				// JVM-wide system property instead of a producer property.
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
		producer = new KafkaProducer<String, String>(props);
	}

	public Future<RecordMetadata> sendOneMessage(String topic, String msg) {
		// The record has no key, so the producer's partitioner picks the partition; flush then
		// blocks until this and every earlier buffered record completes, so the returned future is
		// already done.
		Future<RecordMetadata> future = producer.send(new ProducerRecord<String, String>(topic, msg));
		producer.flush();
		return future;
	}

	/**
	 * Sends every message before a single flush, so the batch shares one wait; no send results are
	 * returned, so per-record outcomes are not passed back to the caller.
	 */
	public void sendListMessage(String topic, List<String> msgs) {
		msgs.forEach((msg) -> {
			producer.send(new ProducerRecord<String, String>(topic, msg));
		});
		producer.flush();
	}

	public void flushKafkaProducer() {
		producer.flush();
	}

	public void closeKafkaProducer() {
		// Flushes before close so buffered records are sent first.
		producer.flush();
		producer.close();
	}

	public Producer<String, String> getProducer() {
		return producer;
	}

	/**
	 * Replaces the producer used by every later send on this instance; the previous one is not
	 * closed here.
	 */
	public void setProducer(Producer<String, String> producer) {
		this.producer = producer;
	}
}
