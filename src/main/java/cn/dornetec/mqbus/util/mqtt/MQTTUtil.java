/*
 * Keeps one Paho MqttClient per data source id, built lazily from the stored data source config
 * and rebuilt whenever the cached one is not connected. Publishing, subscribing and unsubscribing
 * all go through getClient first. Subscribing by config binds an APIMQTTPushCallback to the client
 * and to each topic and records the config id in monitorStatusMap. Unsubscribing by config and the
 * callback's connection-loss handler both remove that id. The overloads taking an id and a topic
 * string use a callback with a null config, so messages that arrive through them are dropped and
 * nothing is recorded.
 */
package cn.dornetec.mqbus.util.mqtt;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTUtil {

    /**
     * Data source id used by getDefaultClient and by the two-argument publish.
     */
    private static String DefaultDataSourceId = "mqtt";


    /**
     * Data source id to its client. Entries are written only inside getClient, which is
     * synchronized on the class.
     */
    private static HashMap<String, MqttClient> clientMap = new HashMap<String, MqttClient>();

    /**
     * Subscribe config id to its comma-separated topic string. An entry means the subscription is
     * live. It is removed on unSubscribe and on connection loss, from the client's own thread.
     */
    private static Map<String, String> monitorStatusMap = new ConcurrentHashMap<String, String>();

    public static HashMap<String, MqttClient> getClientMap() {
        return clientMap;
    }

    /**
     * Returns the live key view of clientMap rather than a copy, so the caller sees clients added
     * or replaced later.
     */
    public static Set<String> getConfigIds() {
        try {
            return clientMap.keySet();
        } catch (Exception e) {
            return new HashSet<String>();
        }
    }

    public static MqttClient getDefaultClient() throws Exception {
        return getClient(DefaultDataSourceId);
    }

    /**
     * A cached client is reused only while connected. Otherwise a new one is built from the stored
     * config and replaces it. If connecting fails, the error is logged and rethrown.
     */
    public static synchronized MqttClient getClient(String dataSourceId) throws Exception {
        MqttClient client = clientMap.get(dataSourceId);
        if (client == null || !client.isConnected()) {
            LogUtil.info("准备链接数据源:" + dataSourceId);
            IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
            P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
            if (dataSourceConfig == null) {
                throw new Exception("Mqtt数据源(" + dataSourceId + ")不存在!");
            }
            String password = dataSourceConfig.getPassword();
            String userId = dataSourceConfig.getUserId();
            // The config's data source field is used as the MQTT client id, and its JDBC URL field
            // as the broker address.
            String clientid = dataSourceConfig.getDataSource();
            String host = dataSourceConfig.getJdbcUrl();
            String configProps = dataSourceConfig.getProps();
            // Props are newline-separated "key=value" lines, each split at its first "=", so
            // "KeepAliveInterval=30" gives key KeepAliveInterval and value 30. Null props yield no
            // lines.
            String[] propsArray = StringUtils.split(StringUtils.defaultString(configProps), "\n");

            HashMap<String, String> optionConfig = new HashMap<String, String>();
            for (String item : propsArray) {
                int spos = item.indexOf("=");
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                optionConfig.put(key, value);
            }
            // 创建链接参数
            MqttConnectOptions options = new MqttConnectOptions();
            // 在重新启动和重新连接时记住状态
            options.setCleanSession(false);
            // 设置连接的用户名
            options.setUserName(userId);
            // 设置连接的密码
            options.setPassword(password.toCharArray());
            // 设置超时时间 单位为秒
            String connectionTimeout = optionConfig.get("ConnectionTimeout");
            // Both values are in seconds. "ConnectionTimeout=5" gives 5, a missing or blank value
            // gives 10, and text that is not a number throws NumberFormatException.
            if (StringUtils.isNotBlank(connectionTimeout)) {
                options.setConnectionTimeout(Integer.parseInt(connectionTimeout));
            } else {
                options.setConnectionTimeout(10);
            }

            // 设置会话心跳时间 单位为秒
            String keepAliveInterval = optionConfig.get("KeepAliveInterval");
            if (StringUtils.isBlank(keepAliveInterval)) {
                options.setKeepAliveInterval(20);
            } else {
                options.setKeepAliveInterval(Integer.parseInt(keepAliveInterval));
            }
            // The stale, disconnected client is closed before it is replaced. A failure to close
            // is only logged, so the reconnect still goes ahead.
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    ExceptionUtil.log(e);
                }
            }
            try {
                client = new MqttClient(host, clientid, new MemoryPersistence());
                client.connect(options);
                // The map is updated only after connect succeeds. If connect fails, the old closed
                // client stays cached, and the next call sees it disconnected and tries again.
                clientMap.put(dataSourceId, client);
                return client;
            } catch (Exception e) {
                ExceptionUtil.log(e);
                throw e;
            }
        }
        return client;
    }


    /**
     * 发布消息
     *
     * @param topic
     * @param message
     * @return
     * @throws Exception
     */
    public static boolean publish(String topic, String message) throws Exception {
        return publish(DefaultDataSourceId, topic, message);
    }

    /**
     * 发布数据
     *
     * @param dataSourceId
     * @param topic
     * @param message
     * @return
     * @throws Exception
     */
    public static boolean publish(String dataSourceId, String topic, String message) throws Exception {
        MqttMessage mqttMessage = new MqttMessage();
        // 消息质量文档：0(至多一次)，1(至少一次)，2(只有一次)
        mqttMessage.setQos(1);
        // 是否在服务器保留断开连接后的最后一条消息
        mqttMessage.setRetained(true);
        // Encoded as UTF-8, matching the decoding in APIMQTTPushCallback. QoS 1 is used, and the
        // retained flag makes the broker hand this last message to later subscribers of the topic.
        mqttMessage.setPayload(message.getBytes("UTF-8"));
        MqttClient client = getClient(dataSourceId);
        MqttTopic mqttTopic = client.getTopic(topic);

        final MqttDeliveryToken token = mqttTopic.publish(mqttMessage);
        // 等待消息发送完成.
        token.waitForCompletion();
        token.getResponse();
        return token.isComplete();
    }

    /**
     * 订阅某个主题
     */
    public static void subscribe(String dataSourceId, String topic) throws Exception {
        MqttClient client = getClient(dataSourceId);
        // 设置回调
        client.setCallback(new APIMQTTPushCallback(null));
        // The topic string is comma-separated and every topic gets QoS 1, so "a,b" subscribes
        // {"a","b"} with {1,1}. Spaces around commas are not trimmed.
        String[] topicArray = topic.split(",");
        int[] Qos = new int[topicArray.length];
        int qosIndex = 0;
        for (String item : topicArray) {
            Qos[qosIndex++] = 1;
        }
        client.subscribe(topicArray, Qos);
    }

    /**
     * 取消订阅
     */
    public static void unSubscribe(String dataSourceId, String topic) throws Exception {
        MqttClient client = getClient(dataSourceId);
        // 设置回调
        client.setCallback(new APIMQTTPushCallback(null));
        String[] topicArray = topic.split(",");
        int[] Qos = new int[topicArray.length];
        int qosIndex = 0;
        for (String item : topicArray) {
            Qos[qosIndex] = 1;
        }
        // Subscriptions made by id and topic string are never entered in monitorStatusMap, so
        // there is nothing to remove here.
        client.unsubscribe(topicArray);
    }

    /**
     * 订阅某个主题
     */
    public static void subscribe(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
        MqttClient client = getClient(dataSourceMonitorEntry.getDataSourceId());
        // 设置回调
        APIMQTTPushCallback callback = new APIMQTTPushCallback(dataSourceMonitorEntry);
        client.setCallback(callback);
        String[] topicArray = dataSourceMonitorEntry.getTopic().split(",");
        int[] Qos = new int[topicArray.length];
        // Each topic also gets this config's callback as its message listener. The client callback
        // is one per data source and is replaced by the next subscribe, so configs that share a
        // data source each still receive the messages of their own topics.
        APIMQTTPushCallback[] listeners = new APIMQTTPushCallback[topicArray.length];
        int qosIndex = 0;
        for (String item : topicArray) {
            // 设置qos
            listeners[qosIndex] = callback;
            Qos[qosIndex++] = 1;
        }
        // Paho dispatches a message to the listener of the matching topic, falling back to the
        // client callback only for topics without one.
        client.subscribe(topicArray, Qos, listeners);
        // Recorded only after client.subscribe returns, so a failed subscribe leaves no status
        // entry.
        monitorStatusMap.put(dataSourceMonitorEntry.getId(), dataSourceMonitorEntry.getTopic());
        LogUtil.info("MQTT成功订阅:" + dataSourceMonitorEntry.getTopic());
    }

    /**
     * 取消订阅
     */
    public static void unSubscribe(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
        MqttClient client = getClient(dataSourceMonitorEntry.getDataSourceId());
        // 设置回调
        client.setCallback(new APIMQTTPushCallback(dataSourceMonitorEntry));
        String[] topicArray = dataSourceMonitorEntry.getTopic().split(",");
        client.unsubscribe(topicArray);
        // The status entry is removed only after the broker unsubscribe succeeds. If it throws,
        // the config still counts as live.
        monitorStatusMap.remove(dataSourceMonitorEntry.getId());
        LogUtil.info("MQTT成功取消订阅:" + dataSourceMonitorEntry.getTopic());
    }

    public static Map<String, String> getMonitorStatusMap() {
        return monitorStatusMap;
    }

    /**
     * APIMQTTPushCallback looks the map up through getMonitorStatusMap on every connection loss,
     * so a replacement map set here is the one it removes from.
     */
    public static void setMonitorStatusMap(Map<String, String> monitorStatusMap) {
        MQTTUtil.monitorStatusMap = monitorStatusMap;
    }
}
