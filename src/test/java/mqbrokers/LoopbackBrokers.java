/*
 * Starts the message-bus brokers inside this JVM, each bound to 127.0.0.1. Every factory method
 * takes its port or ports, configures a broker with in-memory or temp-directory storage, starts it
 * and returns the handle. main calls the factories on fixed ports, prints them, then runs
 * MongoStandIn.main with the same arguments on the same thread. Nothing here stops a broker;
 * callers own the returned handles.
 */
package mqbrokers;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.model.SystemConfig;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import mongostandin.MongoStandIn;

/**
 * The message brokers of the message bus, run in this JVM on 127.0.0.1: ActiveMQ (JMS), Moquette
 * (MQTT), Kafka (with its ZooKeeper), Qpid Broker-J (AMQP 0-9-1, for the RabbitMQ client) and a RocketMQ
 * name server with one broker (for the Aliyun ONS client, which takes a name-server address).
 * main starts them on their usual ports, then the platform with its MongoDB stand-in.
 */
public class LoopbackBrokers {

	/**
	 * The port is free only when this returns, since the socket is closed before anyone binds it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static BrokerService activemq(int port) throws Exception {
		BrokerService broker = new BrokerService();
		// Naming the broker by its port keeps two brokers in one JVM distinct; without persistence
		// and JMX it leaves no files or MBeans behind.
		broker.setBrokerName("loopback" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		return broker;
	}

	public static Server mqtt(int port) throws Exception {
		Properties p = new Properties();
		// Moquette listens only on loopback, keeps sessions in memory and sends no telemetry.
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		Server server = new Server();
		server.startServer(new MemoryConfig(p));
		return server;
	}

	public static EmbeddedKafkaBroker kafka(int port) {
		// One broker, no controlled shutdown, one partition per topic; afterPropertiesSet starts
		// ZooKeeper and then Kafka on the fixed port.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1).kafkaPorts(port);
		broker.afterPropertiesSet();
		return broker;
	}

	public static SystemLauncher amqp(int port) throws Exception {
		// Defines a plain-auth provider with user guest/guest, an AMQP port on loopback whose
		// aliases resolve a client's default virtual host, and a memory virtual host node.
		String config = "{\"name\":\"loopback\",\"modelVersion\":\"9.0\","
				+ "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
				+ "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
				+ "\"ports\":[{\"name\":\"AMQP\",\"port\":" + port + ",\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":\"plain\","
				+ "\"virtualhostaliases\":[{\"name\":\"nameAlias\",\"type\":\"nameAlias\"},{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
				+ "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
				+ "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}";
		Map<String, Object> attributes = new HashMap<>();
		attributes.put(SystemConfig.TYPE, "Memory");
		// The configuration is passed inline as a base64 data URL, so no config file is written.
		attributes.put(SystemConfig.INITIAL_CONFIGURATION_LOCATION,
				"data:;base64," + Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)));
		attributes.put(SystemConfig.STARTUP_LOGGED_TO_SYSTEM_OUT, false);
		// Each launch gets its own temp work directory, so repeated launches do not share state.
		attributes.put(SystemConfig.CONTEXT, Map.of(SystemConfig.QPID_WORK_DIR, Files.createTempDirectory("qpid").toString()));
		SystemLauncher launcher = new SystemLauncher();
		launcher.startup(attributes);
		return launcher;
	}

	/**
	 * A name server on nameServerPort and a broker on brokerPort (it also takes brokerPort - 2 and + 1)
	 * holding the given topics: the ONS client sends only to topics that exist.
	 */
	public static BrokerController rocketmq(int nameServerPort, int brokerPort, String... topics) throws Exception {
		// One temp directory holds both the name server's config files and the broker's store.
		String dir = Files.createTempDirectory("rocketmq").toString();
		// as the broker's own start script does: without it the name server takes no topic routes
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, String.valueOf(MQVersion.CURRENT_VERSION));
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(dir + "/kvConfig.json");
		namesrvConfig.setConfigStorePath(dir + "/namesrv.properties");
		NettyServerConfig nameServerNetty = new NettyServerConfig();
		nameServerNetty.setListenPort(nameServerPort);
		NamesrvController nameServer = new NamesrvController(namesrvConfig, nameServerNetty);
		nameServer.initialize();
		nameServer.start();
		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setNamesrvAddr("127.0.0.1:" + nameServerPort);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(brokerPort);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(dir);
		store.setStorePathCommitLog(dir + "/commitlog");
		// Each mapped commit-log file is 16 * 1024 * 1024 = 16,777,216 bytes.
		store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		store.setHaListenPort(brokerPort + 1);
		BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		broker.initialize();
		broker.start();
		for (String topic : topics) {
			// Each topic gets 4 read and 4 write queues and is both readable and writable.
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		}
		// Runs after the topics are created, and the final true forces registration, so the name
		// server gets routes for them.
		broker.registerBrokerAll(false, false, true);
		return broker;
	}

	public static void main(String[] args) throws Exception {
		// Fixed ports, matching the line printed below; with rocketmq at 10911 the broker's HA
		// listener takes 10912.
		activemq(61616);
		mqtt(1883);
		kafka(9092);
		amqp(5672);
		rocketmq(9876, 10911, "mqbus");
		System.out.println("Brokers on 127.0.0.1: ActiveMQ 61616, MQTT 1883, Kafka 9092, AMQP 5672, RocketMQ name server 9876 (topic mqbus)");
		MongoStandIn.main(args);
	}
}
