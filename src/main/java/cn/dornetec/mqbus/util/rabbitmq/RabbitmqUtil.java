package cn.dornetec.mqbus.util.rabbitmq;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>描述：连接器rabbitMq工具类</>
 */
public class RabbitmqUtil {
    /**
     * 连接缓存池
     */
    private static HashMap<String, Connection> connectionMap = new HashMap<String, Connection>();


    /**
     * The DAO is looked up once, when this class is first loaded, so BeanFactory must already hold
     * an IDataSourceConfigDao by then.
     */
    private static IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);

    /**
     * 标准获取指定消息队列服务器的连接
     *
     * @param configId
     * @return
     * @throws Exception
     */
    public static synchronized Connection getConnection(String configId) throws Exception {
        //从缓存中获取
        Connection conn = connectionMap.get(configId);
        // A connection cached earlier but now closed is treated like a missing one and is rebuilt
        // from the stored configuration.
        if (conn == null || !conn.isOpen()) {

            //从平台配置中获取连接信息
            P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(configId);
            if (dataSourceConfig == null) {
                // A missing data source fails here, before any connection is attempted, and the
                // message names the configId.
                throw new Exception("数据源(" + configId + ")不存在!");
            }
            String host = dataSourceConfig.getHost();
            String username = dataSourceConfig.getUserId();
            String password = dataSourceConfig.getPassword();
            // A port that is not a number makes Integer.valueOf throw NumberFormatException, and
            // nothing is cached.
            int port = Integer.valueOf(dataSourceConfig.getPort());
            String virtualHost = dataSourceConfig.getVirtualHost();

            conn = createConnection(host, username, password, port, virtualHost);

            // This replaces any closed connection cached for the same configId.
            connectionMap.put(configId, conn);

        }
        return conn;
    }


    /**
     * 获取连接通道
     *
     * @param configId
     * @return
     * @throws Exception
     */
    public static Channel getChannel(String configId) throws Exception {
        return getConnection(configId).createChannel();
    }

    /**
     * 创建连接
     *
     * @param host        地址
     * @param username    用户名
     * @param passwd      密码
     * @param port        端口号
     * @param virtualHost vhost/
     * @return
     * @throws Exception
     */
    public static Connection createConnection(String host, String username, String passwd, int port, String virtualHost) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // Host, username and password are trimmed, so stray spaces in the stored configuration do
        // not reach the broker, but a null value throws NullPointerException.
        factory.setHost(host.trim());
        factory.setPort(port);
        virtualHost = virtualHost.trim().startsWith("/") ? virtualHost : virtualHost;
        factory.setVirtualHost(virtualHost);
        factory.setUsername(username.trim());
        factory.setPassword(passwd.trim());

        //开启自动重连功能
        factory.setAutomaticRecoveryEnabled(true);

        // Automatic recovery lets the client reconnect by itself after network failures, which
        // keeps cached connections usable.
        Connection connection = factory.newConnection();

        return connection;
    }

    /**
     * 向消息队列服务器发送字符串
     *
     * @param dataSourceId 数据源Id
     * @param queueName    队列名称
     * @param message      消息内容
     * @throws Exception
     */
    public static void sendString(String dataSourceId, String queueName, String message) throws Exception {
        Connection connection = getConnection(dataSourceId);
        Channel channel = connection.createChannel();
        try {
            sendString(channel, queueName, message);
        } finally {
            closeChannel(channel);
        }
    }

    /**
     * 向消息队列服务器发送字符串
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @param message   消息内容
     * @throws IOException
     */
    public static void sendString(Channel channel, String queueName, String message) throws IOException {
        // Declaring is idempotent only while the attributes match: an existing queue declared as
        // durable, exclusive or auto-delete makes the broker reject this call and close the
        // channel.
        channel.queueDeclare(queueName, false, false, false, null);
        // The empty exchange name is the default exchange, which routes straight to the queue
        // whose name equals the routing key.
        channel.basicPublish("", queueName, null, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 向消息队列服务发送字符串（带路由模式）
     *
     * @param channel      连接通道
     * @param exchangeType 路由类型
     * @param exchangeName 路由名称
     * @param message      消息内容
     * @param durable      是否持久化
     * @throws Exception
     */
    public static void sendStringByType(Channel channel, BuiltinExchangeType exchangeType, String exchangeName, String message, boolean durable) throws Exception {
        try {
            // If the exchange already exists with a different type or durability, the broker
            // rejects the declaration and closes the channel.
            channel.exchangeDeclare(exchangeName, exchangeType, durable);
            // An empty routing key reaches every queue bound to a fanout exchange, but on a direct
            // exchange it reaches only queues bound with an empty key.
            channel.basicPublish(exchangeName, "", null, message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ExceptionUtil.log(e);
            // The exception is logged here and still propagates, so a caller that logs it as well
            // records it twice.
            throw e;
        }
    }

    /**
     * 向消息队列服务发送字符串（带路由模式）
     *
     * @param channel      连接通道
     * @param exchangeType 路由类型
     * @param exchangeName 路由名称
     * @param message      消息内容
     * @param routeKey     消息路由key
     * @param durable      是否持久化
     * @throws Exception
     */
    public static void sendStringByType(Channel channel, BuiltinExchangeType exchangeType, String exchangeName, String message, String routeKey, boolean durable) throws Exception {
        try {
            channel.exchangeDeclare(exchangeName, exchangeType, durable);
            channel.basicPublish(exchangeName, routeKey, null, message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 向消息队列服务发送字符串（带路由模式）
     *
     * @param channel      连接通道
     * @param exchangeType 路由类型
     * @param exchangeName 路由名称
     * @param headers      消息头
     * @param message      消息内容
     * @param durable      是否持久化
     * @throws Exception
     */
    public static void sendStringByType(Channel channel, BuiltinExchangeType exchangeType, String exchangeName, Map<String, Object> headers, String message, boolean durable) throws Exception {
        try {
            channel.exchangeDeclare(exchangeName, exchangeType, durable);
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
            builder.headers(headers);
            // The headers are carried in the message properties, so a headers exchange routes on
            // them rather than on the empty routing key.
            channel.basicPublish(exchangeName, "", builder.build(), message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 批量发送消息
     *
     * @param channel     连接通道
     * @param queueName   队列名称
     * @param messageList 消息队列
     * @throws Exception
     */
    public static void sendList(Channel channel, String queueName, List<String> messageList) throws Exception {
        try {
            // All messages go to one queue declared once; a failure partway leaves the messages
            // before it already published.
            channel.queueDeclare(queueName, false, false, false, null);
            for (String message : messageList) {
                channel.basicPublish("", queueName, null, message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 批量发送消息（带路由模式）
     *
     * @param channel      连接通道
     * @param typeName     路由类型
     * @param exchangeName 路由名称
     * @param messageList  消息内容
     * @throws Exception
     */
    public static void sendListByType(Channel channel, String typeName, String exchangeName, List<String> messageList) throws Exception {
        try {
            // This form declares the exchange as non-durable; an existing durable exchange of the
            // same name makes the broker reject the call.
            channel.exchangeDeclare(exchangeName, typeName);
            for (String message : messageList) {
                channel.basicPublish(exchangeName, "", null, message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 批量发送消息（带路由模式）
     *
     * @param channel          连接通道
     * @param typeName         路由类型
     * @param exchangeName     路由名称
     * @param messageList      消息内容
     * @param exchangeRouteKey 消息路由key
     * @throws Exception
     */
    public static void sendListByType(Channel channel, String typeName, String exchangeName, List<String> messageList, String exchangeRouteKey) throws Exception {
        try {
            channel.exchangeDeclare(exchangeName, typeName);
            for (String message : messageList) {
                channel.basicPublish(exchangeName, exchangeRouteKey, null, message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 接收指定数量的消息
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @param size      获取数量
     * @param encoding  队列编码
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveBySize(Channel channel, String queueName, int size, String encoding, boolean autoAck)
            throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        // A blank encoding falls back to UTF-8; an unknown charset name makes the String
        // constructor below throw, and that exception is logged and rethrown.
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        try {
            for (int i = 0; i < size; i++) {
                // basicGet returns null when the queue is empty, and that attempt still counts, so
                // the list can hold fewer than size messages, and none when size is 0 or less.
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定数量的消息(发布与订阅模式)
     *
     * @param channel      连接通道
     * @param queueName    队列名称
     * @param size         获取数量
     * @param encoding     队列编码
     * @param exchangeName 路由名称
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveBySize(Channel channel, String queueName, int size, String encoding, boolean autoAck, String exchangeName)
            throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        try {
            channel.queueDeclare(queueName, false, false, false, null);
            // Binding with an empty key only receives messages published with an empty routing
            // key, unless the exchange type ignores keys, as fanout does.
            channel.queueBind(queueName, exchangeName, "");
            // The prefetch limit governs deliveries pushed to consumers; each basicGet below still
            // pulls at most one message per call.
            channel.basicQos(1);
            for (int i = 0; i < size; i++) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定数量的消息(发布与订阅模式)
     *
     * @param channel          连接通道
     * @param queueName        队列名称
     * @param size             获取数量
     * @param encoding         队列编码
     * @param exchangeName     路由名称
     * @param exchangeRouteKey 消息路由key
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveBySize(Channel channel, String queueName, int size, String encoding, boolean autoAck, String exchangeName, String exchangeRouteKey)
            throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        try {
            channel.queueDeclare(queueName, false, false, false, null);
            channel.queueBind(queueName, exchangeName, exchangeRouteKey);
            channel.basicQos(1);
            for (int i = 0; i < size; i++) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定队列名称所有消息
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @param encoding  队列编码
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveAll(Channel channel, String queueName, String encoding, boolean autoAck) throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        Boolean flag = true;
        try {
            channel.queueDeclare(queueName, false, false, false, null);
            // The loop ends at the first empty poll; while producers keep publishing faster than
            // this drains, it keeps running.
            while (flag) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定队列名称所有消息(发布与订阅模式)
     *
     * @param channel      连接通道
     * @param queueName    队列名称
     * @param encoding     队列编码
     * @param exchangeName 路由名称
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveAll(Channel channel, String queueName, String encoding, boolean autoAck, String exchangeName) throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        Boolean flag = true;
        try {
            channel.queueDeclare(queueName, false, false, false, null);
            channel.queueBind(queueName, exchangeName, "");
            channel.basicQos(1);
            while (flag) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定队列名称所有消息(发布与订阅模式)
     *
     * @param channel          连接通道
     * @param queueName        队列名称
     * @param encoding         队列编码
     * @param exchangeName     路由名称
     * @param exchangeRouteKey 消息路由key
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveAll(Channel channel, String queueName, String encoding, boolean autoAck, String exchangeName, String exchangeRouteKey) throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        Boolean flag = true;
        try {
            channel.queueDeclare(queueName, false, false, false, null);
            channel.queueBind(queueName, exchangeName, exchangeRouteKey);
            channel.basicQos(1);
            while (flag) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 接收指定队列名称所有消息
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @param encoding  队列编码
     * @param durable   队列是否持久化
     * @return
     * @throws Exception
     */
    public static LinkedList<String> receiveAll(Channel channel, String queueName, String encoding, boolean autoAck, boolean durable) throws Exception {
        LinkedList<String> list = new LinkedList<String>();
        encoding = StringUtils.isNotBlank(encoding) ? encoding : "UTF-8";
        Boolean flag = true;
        try {
            // The durable flag must match the existing queue, or the declaration fails and the
            // channel closes.
            channel.queueDeclare(queueName, durable, false, false, null);
            while (flag) {
                GetResponse response = channel.basicGet(queueName, autoAck);
                if (response != null) {
                    list.add(new String(response.getBody(), encoding));
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return list;
    }

    /**
     * 删除队列
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @throws Exception
     */
    public static void removeQueue(Channel channel, String queueName) throws Exception {
        try {
            channel.queueDelete(queueName);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 删除交换(路由)
     *
     * @param channel      连接通道
     * @param exchangeName 路由名称
     * @throws Exception
     */
    public static void removeExchange(Channel channel, String exchangeName) throws Exception {
        try {
            channel.exchangeDelete(exchangeName);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 清空队列里面的消息
     *
     * @param channel   连接通道
     * @param queueName 队列名称
     * @throws Exception
     */
    public static void queuePurge(Channel channel, String queueName) throws Exception {
        try {
            channel.queuePurge(queueName);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
    }


    /**
     * 关闭连接
     *
     * @param connection
     * @throws Exception
     */
    public static void closeConnection(Connection connection) throws Exception {
        if (connection != null) {
            try {
                // Every cache entry whose connection has the same hashCode is dropped before
                // closing, so a later getConnection for those configIds builds a new connection.
                connectionMap.entrySet().removeIf(entry -> entry.getValue().hashCode() == connection.hashCode());
                connection.close();
            } catch (Exception e) {
                ExceptionUtil.log(e);
                throw e;
            }
        }
    }


    /**
     * 关闭通道. A channel that is already closed, for example by the broker, is left as it is.
     *
     * @param channel
     * @throws Exception
     */
    public static void closeChannel(Channel channel) throws Exception {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (Exception e) {
                ExceptionUtil.log(e);
                throw e;
            }
        }
    }

    /**
     * 删除旧连接
     *
     * @param configId
     * @throws Exception
     */
    public static void removeInstance(String configId) throws Exception {
        Connection conn = connectionMap.get(configId);
        if (conn != null) {
            // closeConnection already drops every map entry holding this connection before closing
            // it.
            RabbitmqUtil.closeConnection(conn);
            connectionMap.remove(configId);
            // The message is printed only when a cached connection was found and closed.
            PrintUtil.o("成功关闭RabbitMQ旧连接:" + configId);
        }

    }


    /**
     * This returns the live cache map itself, so changes made through it change what getConnection
     * returns.
     */
    public static HashMap<String, Connection> getConnectionMap() {
        return connectionMap;
    }


}
