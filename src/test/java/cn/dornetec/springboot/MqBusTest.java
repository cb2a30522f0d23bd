/*
 * Drives the message bus end to end against brokers on loopback ports: ActiveMQ, MQTT, Kafka, AMQP
 * and RocketMQ, all started once before the tests. A typical test saves a data source through the
 * DAO and saves and starts a subscription whose target is the local HTTP server. It then publishes
 * a producer as a gateway API, calls it with a marked message, and waits for the marker to reach
 * the delivered queue and for a receive log row. The delivered queue and reply are static and
 * shared, so each wait matches only its own marker. Every saved entity gets a nanoTime id so tests
 * do not collide.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.scheduler.MqBusSchedulerTask;
import cn.dornetec.mqbus.util.jms.JmsUtil;
import cn.dornetec.mqbus.util.kafka.KafkaConsumerUtils;
import cn.dornetec.mqbus.util.mqtt.MQTTUtil;
import mqbrokers.LoopbackBrokers;

/**
 * Message bus against real brokers on 127.0.0.1: a producer published as an API sends through the
 * broker, a subscription receives and delivers to a target API served here, and is logged.
 */
class MqBusTest extends PlatformTestBase {
	/**
	 * Request bodies the target received, in arrival order; tests skip bodies that lack their own
	 * marker.
	 */
	static final BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
	/**
	 * The body the target answers with; it is volatile because the server thread reads it while a
	 * test changes it.
	 */
	static volatile String reply = "{\"code\":0}";
	static String target;
	/**
	 * Ports of the started brokers; nameServer is the RocketMQ name server.
	 */
	static int activemq, mqtt, kafka, amqp, nameServer;

	@BeforeAll
	static void startBrokersAndTarget() throws Exception {
		// Records each request body, then answers 200 with the current reply.
		HttpServer server = loopbackServer(ex -> {
			delivered.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(ex, reply);
		});
		target = "http://127.0.0.1:" + server.getAddress().getPort() + "/target";
		// Each assignment inside the argument stores the port before the broker starts on it.
		LoopbackBrokers.activemq(activemq = LoopbackBrokers.freePort());
		LoopbackBrokers.mqtt(mqtt = LoopbackBrokers.freePort());
		LoopbackBrokers.kafka(kafka = LoopbackBrokers.freePort());
		LoopbackBrokers.amqp(amqp = LoopbackBrokers.freePort());
		// RocketMQ takes a name server port, a broker port and the topic mqbus_test, which the
		// RocketMQ test uses.
		LoopbackBrokers.rocketmq(nameServer = LoopbackBrokers.freePort(), LoopbackBrokers.freePort(), "mqbus_test");
	}

	@Test
	void topicsProducersSubscriptionsAreSavedListedAndExported() throws Exception {
		// The three config kinds share the same save, list and export paths under their kind name,
		// so one loop covers all of them.
		for (String kind : new String[] { "topic", "producer", "subscribe" }) {
			String id = "crud" + kind + System.nanoTime();
			assertOk(post("/rest/mqbus/" + kind + "/save", "id", id, "configName", id, "topic", "t" + id, "dataSourceId", "none"));
			assertTrue(call("GET", "/rest/mqbus/" + kind + "/list?pageSize=1000", null, adminToken()).body().contains(id));
			String export = call("GET", "/rest/mqbus/" + kind + "/export?ids=" + id, null, adminToken()).body();
			// An export is a JSON array whose entries are keyed by a name beginning with P_,
			// holding the saved topic.
			assertTrue(export.startsWith("[{\"P_") && export.contains("\"t" + id + "\""), export);
		}
		// The topic saved above is "t" plus an id starting "crudtopic", which gives this prefix.
		assertTrue(call("GET", "/rest/mqbus/topic/select", null, adminToken()).body().contains("\"value\": \"tcrudtopic"));
	}

	@Test
	void activemqQueueRoundTrip() throws Exception {
		roundTrip(dataSource("jms", "jmsType", "ActiveMQ", "jdbcUrl", "tcp://127.0.0.1:" + activemq, "props", "receiveTimeout=500"), "queue");
	}

	@Test
	void activemqListenerGoesOnAfterANonTextMessage() throws Exception {
		String ds = dataSource("jms", "jmsType", "ActiveMQ", "jdbcUrl", "tcp://127.0.0.1:" + activemq, "props", "receiveTimeout=500");
		String queue = "bytes" + System.nanoTime();
		String sub = subscription(ds, queue, "queue", target, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		// The bytes message goes onto the queue before the text message; the later text delivery
		// shows the listener kept going after it.
		JmsUtil.getJmsTemplate(ds).send(queue, session -> session.createBytesMessage());
		// The delivered body contains the queue name because the requestBody template fills in
		// ${topic}.
		assertTrue(awaitDelivery(send(producerApi(ds, queue, "queue"))).contains(queue));
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
	}

	@Test
	void aStoppedActivemqListenerWithoutAReceiveTimeoutLeavesLaterMessagesOnTheQueue() throws Exception {
		// No props, so no receiveTimeout, unlike the other ActiveMQ sources.
		String ds = dataSource("jms", "jmsType", "ActiveMQ", "jdbcUrl", "tcp://127.0.0.1:" + activemq);
		String queue = "idle" + System.nanoTime();
		String sub = subscription(ds, queue, "queue", target, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		// The sleeps let the listener start, and then stop after close, so the message sent next
		// must still be on the queue for a separate reader.
		Thread.sleep(500);
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
		Thread.sleep(2000);
		JmsUtil.getJmsTemplate(ds).convertAndSend(queue, "left");
		// A separate template on the same connection factory waits up to five seconds; null or any
		// other message fails the check.
		JmsTemplate reader = new JmsTemplate(JmsUtil.getJmsTemplate(ds).getConnectionFactory());
		reader.setReceiveTimeout(5000);
		Message left = reader.receive(queue);
		assertTrue(left instanceof TextMessage && "left".equals(((TextMessage) left).getText()), "the stopped listener took it");
	}

	@Test
	void mqttSourceWithoutPropsConnects() throws Exception {
		// The dataSource field is a fresh MQTT value per test, with empty credentials and no
		// props.
		String ds = dataSource("mqtt", "jdbcUrl", "tcp://127.0.0.1:" + mqtt, "dataSource", "h30" + System.nanoTime(), "userId", "", "password", "");
		assertTrue(MQTTUtil.getClient(ds).isConnected());
	}

	@Test
	void mqttRoundTrip() throws Exception {
		roundTrip(dataSource("mqtt", "jdbcUrl", "tcp://127.0.0.1:" + mqtt, "dataSource", "h10" + System.nanoTime(), "userId", "", "password", "", "props", "ConnectionTimeout=5"), "topic");
	}

	@Test
	void twoMqttSubscriptionsOnOneSourceEachReceiveTheirOwnTopic() throws Exception {
		String ds = dataSource("mqtt", "jdbcUrl", "tcp://127.0.0.1:" + mqtt, "dataSource", "h32" + System.nanoTime(), "userId", "", "password", "");
		// The producer sends only to the first topic; the first subscription must log exactly one
		// successful delivery even though two subscriptions share the source.
		String topic = "first" + System.nanoTime();
		String first = subscription(ds, topic, "topic", target, "");
		String second = subscription(ds, "second" + System.nanoTime(), "topic", target, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", first));
		assertOk(post("/rest/mqbus/subscribe/start", "id", second));
		awaitDelivery(send(producerApi(ds, topic, "topic")));
		assertEquals(1, awaitLog(first, 1).getInteger("total"));
		assertOk(post("/rest/mqbus/subscribe/close", "id", first));
		assertOk(post("/rest/mqbus/subscribe/close", "id", second));
	}

	@Test
	void kafkaRoundTrip() throws Exception {
		roundTrip(kafkaSource(), "topic");
	}

	@Test
	void kafkaConsumerPollTakesTurnsWithItsPollingThread() throws Exception {
		String ds = kafkaSource();
		// The consumer is released in finally, even when a check fails.
		KafkaConsumerUtils consumer = KafkaConsumerUtils.getInstance(ds, List.of("poll" + System.nanoTime()));
		try {
			// The one-second sleep lets the polling thread start; three direct polls of the empty
			// topic must each return an empty list alongside it.
			Thread.sleep(1000);
			for (int i = 0; i < 3; i++) {
				assertTrue(consumer.poll().isEmpty());
			}
		} finally {
			KafkaConsumerUtils.removeInstance(ds);
		}
	}

	@Test
	void rabbitmqRoundTrip() throws Exception {
		// RabbitMQ takes host, port, credentials and virtual host as separate fields, with no URL.
		roundTrip(dataSource("RabbitMQ", "host", "127.0.0.1", "port", String.valueOf(amqp), "userId", "guest", "password", "guest", "virtualHost", "/"), "queue");
	}

	@Test
	void rocketmqThroughTheOnsClient() throws Exception {
		// Here the name server address goes in virtualHost and the group id in schemaUserId.
		String ds = dataSource("rocketmq", "virtualHost", "127.0.0.1:" + nameServer, "schemaUserId", "GID_h10", "accessKeyId", "ak", "accessKeySecret", "sk",
				"maxConnectNum", "5000");
		String topic = "mqbus_test", marker = "m" + System.nanoTime();
		// A common message is sent first through the direct send endpoint (code 1); the
		// subscription started afterwards must still receive it.
		Document sent = Document.parse(call("POST", "/mqbus/rocketmq/send", new Document("dataSourceId", ds).append("topic", topic).append("tag", "t")
				.append("messageKey", "k").append("mqKind", "COMMON_MQ").append("messageContent", "{\"marker\":\"" + marker + "\"}").toJson(), adminToken()).body());
		assertEquals(1, sent.getInteger("code"), sent.toJson());
		String sub = subscription(ds, topic, "topic", target, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		assertTrue(awaitDelivery(marker).contains(topic));
		// The producer API takes the message key and tag as query parameters.
		String api = producerApi(ds, topic, "topic") + "?mq_key=k2&mq_tag=t";
		assertEquals(1, Document.parse(call("POST", api, "{\"marker\":\"" + marker + "api\"}", adminToken()).body()).getInteger("code"));
		awaitDelivery(marker + "api");
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
		// an ordered subscription gets each message once and can be closed
		String ordered = subscription(ds, topic, "topic", target, "", "rocketMqKind", "1");
		assertOk(post("/rest/mqbus/subscribe/start", "id", ordered));
		sent = Document.parse(call("POST", "/mqbus/rocketmq/send", new Document("dataSourceId", ds).append("topic", topic).append("tag", "t").append("messageKey", "k")
				.append("shardingKey", "s").append("mqKind", "ORDER_MQ").append("messageContent", marker).toJson(), adminToken()).body());
		assertEquals(1, sent.getInteger("code"), sent.toJson());
		// The ordered path delivers the content Base64-encoded, so the marker is looked for in
		// that form; a second two-second poll must not show it again.
		String body = Base64.getEncoder().encodeToString(marker.getBytes());
		awaitDelivery(body);
		String again = delivered.poll(2, TimeUnit.SECONDS);
		assertTrue(again == null || !again.contains(body), again);
		assertOk(post("/rest/mqbus/subscribe/close", "id", ordered));
	}

	@Test
	void schedulerStartsFlaggedSubscriptions() throws Exception {
		String ds = kafkaSource(), topic = "auto" + System.nanoTime();
		// autoStartFlag 1 marks the subscription for startAllSubscribeTask, which is called
		// directly, and the list must then show status "1".
		String sub = subscription(ds, topic, "topic", target, "", "autoStartFlag", "1");
		new MqBusSchedulerTask().startAllSubscribeTask();
		// (?s) lets the pattern span lines; it requires a status "1" somewhere after the id in the
		// JSON text, with or without a space after the colon.
		assertTrue(call("GET", "/rest/mqbus/subscribe/list?pageSize=1000", null, adminToken()).body().matches("(?s).*\"id\": ?\"" + sub + "\".*?\"status\": ?\"1\".*"));
		String marker = send(producerApi(ds, topic, "topic"));
		assertTrue(awaitDelivery(marker).contains(topic));
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
	}

	@Test
	void sendingToABrokerThatIsDownFails() throws Exception {
		// A freshly freed port has no broker, so the send fails and the API answers state false.
		String ds = dataSource("jms", "jmsType", "ActiveMQ", "jdbcUrl", "tcp://127.0.0.1:" + LoopbackBrokers.freePort(), "props", "");
		String api = producerApi(ds, "down", "queue");
		assertFalse(Document.parse(call("POST", api, "{}", adminToken()).body()).getBoolean("state"));
	}

	@Test
	void ibmMqBranchReachesTheIbmClient() throws Exception {
		// The URL holds colon-separated fields including queue manager QM1, which the client error
		// must name.
		String ds = dataSource("jms", "jmsType", "IBMMQ", "jdbcUrl", "127.0.0.1:" + LoopbackBrokers.freePort() + ":DEV.APP.SVRCONN:QM1:1208", "userId", "app",
				"password", "", "props", "");
		assertFalse(Document.parse(call("POST", producerApi(ds, "DEV.QUEUE.1", "queue"), "{}", adminToken()).body()).getBoolean("state"));
		// The direct send throws a Spring JmsException that names the queue manager, which shows
		// the IBM client was reached.
		Exception e = assertThrows(JmsException.class, () -> JmsUtil.sendQueueMessage(ds, "DEV.QUEUE.1", "x"));
		assertTrue(e.getMessage().contains("'QM1'"), e.getMessage());
	}

	@Test
	void failedDeliveryIsLoggedAndResentManuallyAndByScheduler() throws Exception {
		String ds = kafkaSource(), topic = "resend" + System.nanoTime();
		// Nothing listens on this port, so the delivery fails and is logged with status 0.
		String deadTarget = "http://127.0.0.1:" + LoopbackBrokers.freePort() + "/target";
		String sub = subscription(ds, topic, "topic", deadTarget, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		send(producerApi(ds, topic, "topic"));
		String log = awaitLog(sub, 0).getList("rows", Document.class).get(0).getString("id");
		// The scheduler's resend is called through BeanEngine with "5"; the failed row then shows
		// resendCount 1.
		BeanEngine.call("MqBusSchedulerTask", "reSendMessage", "5");
		assertEquals(1, awaitLog(sub, 0).getList("rows", Document.class).get(0).getInteger("resendCount"));
		// After re-saving with the live target, a manual resend of the logged id succeeds, and the
		// row reaches status 1 with resendCount 2.
		assertOk(post("/rest/mqbus/subscribe/save", "id", sub, "configName", sub, "dataSourceId", ds, "topic", topic, "apiUrl", target, "apiMethod", "POST",
				"requestBody", "{\"topic\":\"${topic}\",\"data\":${body}}"));
		assertTrue(Document.parse(post("/rest/mqbus/receive/resend", "ids", log)).getString("msg").contains("成功数:1"));
		assertEquals(2, awaitLog(sub, 1).getList("rows", Document.class).get(0).getInteger("resendCount"));
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
	}

	@Test
	void assertCodeRejectingTheAnswerMarksTheMessageFailed() throws Exception {
		String ds = kafkaSource(), topic = "assert" + System.nanoTime();
		// The script accepts only code 0, so reply code 7 makes the delivery be logged with status
		// 0.
		String sub = subscription(ds, topic, "topic", target, "function assert(body, doc) { return doc.getInteger('code') == 0 ? 1 : 0; }");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		reply = "{\"code\":7}";
		try {
			awaitDelivery(send(producerApi(ds, topic, "topic")));
			awaitLog(sub, 0);
		} finally {
			// Restored in finally, so later tests get code 0 even if this one fails.
			reply = "{\"code\":0}";
		}
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
	}

	/**
	 * The shared round trip: a fresh topic, a started subscription, one marked send, the delivered
	 * body, exactly one success log row, then close.
	 */
	void roundTrip(String ds, String topicType) throws Exception {
		String topic = "rt" + System.nanoTime();
		String sub = subscription(ds, topic, topicType, target, "");
		assertOk(post("/rest/mqbus/subscribe/start", "id", sub));
		String marker = send(producerApi(ds, topic, topicType));
		// The template places the topic with no spaces, so this exact text must appear.
		assertTrue(awaitDelivery(marker).contains("\"topic\":\"" + topic + "\""));
		assertEquals(1, awaitLog(sub, 1).getInteger("total"));
		assertOk(post("/rest/mqbus/subscribe/close", "id", sub));
	}

	static String kafkaSource() throws Exception {
		// A fresh group.id with auto.offset.reset earliest makes each consumer read its topic from
		// the start; props are newline-separated key=value lines.
		return dataSource("kafka", "props", "bootstrap.servers=127.0.0.1:" + kafka + "\ngroup.id=h10" + System.nanoTime() + "\nauto.offset.reset=earliest"
				+ "\nkey.serializer=org.apache.kafka.common.serialization.StringSerializer\nvalue.serializer=org.apache.kafka.common.serialization.StringSerializer"
				+ "\nkey.deserializer=org.apache.kafka.common.serialization.StringDeserializer\nvalue.deserializer=org.apache.kafka.common.serialization.StringDeserializer");
	}

	/** A broker connection, saved through the platform's data-source service. */
	static String dataSource(String configType, String... fields) throws Exception {
		String id = "ds" + configType + System.nanoTime();
		Document doc = new Document("configId", id).append("configName", id).append("configType", configType).append("state", "1");
		// Fields are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			doc.append(fields[i], fields[i + 1]);
		}
		((IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class)).save(DocumentUtil.doc2Bean(doc, P_DataSourceConfig.class));
		return id;
	}

	static String subscription(String ds, String topic, String topicType, String apiUrl, String assertCode, String... more) throws Exception {
		String id = "sub" + System.nanoTime();
		// logType 1 and the topic/body template apply to every subscription; assertCode may be
		// empty.
		String[] fields = { "id", id, "configName", id, "dataSourceId", ds, "topic", topic, "topicType", topicType, "apiUrl", apiUrl, "apiMethod", "POST",
				"requestBody", "{\"topic\":\"${topic}\",\"data\":${body}}", "logType", "1", "assertCode", assertCode };
		// The standard fields come first and the extra pairs from more follow, in one array for
		// post.
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		assertOk(post("/rest/mqbus/subscribe/save", all));
		return id;
	}

	/** Saves a producer and publishes it as a gateway API; returns the API's path. */
	static String producerApi(String ds, String topic, String topicType) throws Exception {
		String id = "prod" + System.nanoTime();
		assertOk(post("/rest/mqbus/producer/save", "id", id, "configName", id, "dataSourceId", ds, "topic", topic, "topicType", topicType));
		String url = "/mqtest/" + id;
		// Publishes the producer as a POST API at /mqtest/<id>, with the request body taken as the
		// message.
		assertOk(post("/rest/mqbus/producer/create/api", "methodType", "POST", "connecterId", id, "serviceName", id, "serviceUrl", url, "requestBodyFlag", "true"));
		return url;
	}

	/** Calls a producer's API with a message carrying a fresh marker; returns the marker. */
	static String send(String api) throws Exception {
		String marker = "m" + System.nanoTime();
		// The API answers with a fixed message once the send is submitted, before delivery, so
		// delivery is awaited separately.
		assertEquals("已提交MQ发送命令!", Document.parse(call("POST", api, "{\"marker\":\"" + marker + "\"}", adminToken()).body()).getString("msg"));
		return marker;
	}

	static String awaitDelivery(String marker) throws Exception {
		// Each poll waits up to 30 seconds and discards bodies without the marker; the first
		// 30-second gap ends the wait with an error.
		for (String body; (body = delivered.poll(30, TimeUnit.SECONDS)) != null;) {
			if (body.contains(marker)) {
				return body;
			}
		}
		throw new AssertionError("not delivered: " + marker);
	}

	static Document awaitLog(String sub, int status) throws Exception {
		// Up to 100 tries 200 ms apart, about 20 seconds; status 1 is awaited after successes and
		// 0 after failures.
		for (int i = 0; i < 100; i++) {
			Document page = Document.parse(call("GET", "/rest/mqbus/receive/list?parentId=" + sub + "&status=" + status, null, adminToken()).body());
			if (page.getInteger("total", 0) > 0) {
				return page;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no log with status " + status + " for " + sub);
	}

	static String post(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// The first pair gets no leading &; values are URL-encoded but names are not.
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return call("POST", path, form.toString(), adminToken()).body();
	}

	static void assertOk(String response) {
		// A missing state field makes getBoolean return null, and unboxing it throws instead of
		// failing the assertion.
		assertTrue(Document.parse(response).getBoolean("state"), response);
	}
}
