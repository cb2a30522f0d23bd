/*
 * Runs one background consumer per subscribe config, reading the config's topic as a RabbitMQ
 * queue name and passing each non-empty batch to MqMessageUtil.receiveMqData. Consumers are cached
 * by config id. subscribe creates and starts one only when none is cached. unSubscribe or
 * closeRabbitMQConsumer removes it, clears its status flag and closes its channel, which ends the
 * polling loop.
 */
package cn.dornetec.mqbus.util.rabbitmq;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class RabbitmqDataMonitorUtil {

    private P_MqSubscribeConfig dataSourceMonitorEntry;

    /**
     * Config id to its running consumer, from subscribe until unsubscribe or close.
     */
    private static ConcurrentHashMap<String, RabbitmqDataMonitorUtil> rabbitmqDataMonitorUtilCache = new ConcurrentHashMap<String, RabbitmqDataMonitorUtil>();

    /**
     * The polling loop runs while this is true. It is volatile so a change made by close on
     * another thread is seen by the consumer thread.
     */
    private volatile boolean status = true;

    /**
     * Volatile because the consumer thread replaces the channel after errors while close reads it
     * from another thread.
     */
    private volatile Channel channel;

    private String queue;

    private RabbitmqDataMonitorUtil(P_MqSubscribeConfig dataSourceMonitorEntry, P_DataSourceConfig dataSourceConfig) throws Exception {
        this.dataSourceMonitorEntry = dataSourceMonitorEntry;
        queue = dataSourceMonitorEntry.getTopic();
        // A blank queue is rejected before any connection or channel is opened, so nothing is
        // cached for that config.
        if (StringUtils.isBlank(queue)) {
            throw new Exception("queue不能为空!");
        }
        Connection conn = RabbitmqUtil.getConnection(dataSourceConfig.getConfigId());
        channel = conn.createChannel();
    }

    /**
     * 建立消费连接
     *
     * @param dataSourceMonitorEntry
     * @return
     * @throws Exception
     */
    public static synchronized RabbitmqDataMonitorUtil subscribe(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
        String dataSourceId=dataSourceMonitorEntry.getDataSourceId();
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        // The data source is checked on every call, even when a consumer for the config is already
        // cached.
        if (dataSourceConfig == null) {
            throw new Exception("数据源(" + dataSourceId + ")不存在!");
        }
        RabbitmqDataMonitorUtil rabbitmqDataMonitorUtil = rabbitmqDataMonitorUtilCache.get(dataSourceMonitorEntry.getId());
        // A repeated subscribe for the same config id returns the running consumer unchanged, even
        // if the given config now names another queue.
        if (rabbitmqDataMonitorUtil == null) {
            rabbitmqDataMonitorUtil = new RabbitmqDataMonitorUtil(dataSourceMonitorEntry, dataSourceConfig);
            rabbitmqDataMonitorUtilCache.put(dataSourceMonitorEntry.getId(), rabbitmqDataMonitorUtil);
            rabbitmqDataMonitorUtil.init();
        }
        return rabbitmqDataMonitorUtil;
    }

    /**
     * 取消订阅
     *
     * @param dataSourceMonitorEntry
     * @throws Exception
     */
    public static synchronized void unSubscribe(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception {
        RabbitmqDataMonitorUtil rabbitmqDataMonitorUtil = rabbitmqDataMonitorUtilCache.get(dataSourceMonitorEntry.getId());
        LogUtil.info("准备取消订阅:" + dataSourceMonitorEntry.getConfigName());
        if (rabbitmqDataMonitorUtil != null) {
            // Removed from the cache before closing, and closeRabbitMQConsumer removes it again,
            // which does nothing the second time.
            rabbitmqDataMonitorUtilCache.remove(dataSourceMonitorEntry.getId());
            rabbitmqDataMonitorUtil.closeRabbitMQConsumer();
        } else {
            LogUtil.info("要取消监听的实例(" + dataSourceMonitorEntry.getConfigName() + ")不存在!");
        }
    }

    public void closeRabbitMQConsumer() {
        try {
            rabbitmqDataMonitorUtilCache.remove(dataSourceMonitorEntry.getId());
            // The flag is cleared before the channel is closed. The resulting read error in the
            // loop then skips opening a new channel and the loop ends.
            status = false;
            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("RabbitMQ client");
                while (status) {
                    try {
                        LinkedList<String> list = RabbitmqUtil.receiveAll(channel, queue, null, true, false);
                        // An empty read is skipped, so receiveMqData only ever gets batches with
                        // at least one message.
                        if (list.size() > 0) {
                            MqMessageUtil.receiveMqData(dataSourceMonitorEntry, list);
                        }
                    } catch (Exception e) {
                        // Errors never end the loop. Only the status flag does. A channel that the
                        // error closed is replaced.
                        try {
                            // After any error, the current channel is closed and a new one is
                            // opened only while the consumer is still active. A failure here is
                            // logged and the loop tries again on its next pass.
                            RabbitmqUtil.closeChannel(channel);
                            if (status) {
                                channel = RabbitmqUtil.getConnection(dataSourceMonitorEntry.getDataSourceId()).createChannel();
                            }
                        } catch (Exception e1) {
                            ExceptionUtil.log(e1);
                        }
                    }
                }
                LogUtil.info("关闭一个RabbitMQ消费实例!");
            }
        });
        // A daemon thread, so a running consumer does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public static Set<String> getConfigIds() {
        // Copies the keys into a new set, so later subscribes and unsubscribes do not change the
        // returned set.
        Set<String> keys = new HashSet<String>();
        try {
            keys.addAll(rabbitmqDataMonitorUtilCache.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }
}
