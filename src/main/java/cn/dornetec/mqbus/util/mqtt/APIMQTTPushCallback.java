/*
 * Receives MQTT messages for one subscribe config, decodes each payload as UTF-8 and hands it to
 * MqMessageUtil.receiveMqData as a one-element list. When the connection is lost, it removes the
 * config's id from MQTTUtil's status map, so the subscription stops counting as live. It also
 * holds a helper that expands a braced date pattern inside a table name into the current date.
 */
package cn.dornetec.mqbus.util.mqtt;

import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Paho callback bound to one subscribe config, also used as the message listener of that config's
 * topics. With a null config, arriving messages are dropped and connection loss is not recorded.
 */
public class APIMQTTPushCallback implements MqttCallback, IMqttMessageListener {

    private P_MqSubscribeConfig dataSourceMonitorEntry;

    public APIMQTTPushCallback(P_MqSubscribeConfig dataSourceMonitorEntry) {
        this.dataSourceMonitorEntry = dataSourceMonitorEntry;
    }


    public void connectionLost(Throwable cause) {
        if (dataSourceMonitorEntry == null) {
            return;
        }
        LogUtil.info(dataSourceMonitorEntry.getConfigName()
                + "的监听器链接被断开.........");
        // The id is put back only by MQTTUtil.subscribe for a config, so the entry stays absent
        // until someone subscribes again.
        MQTTUtil.getMonitorStatusMap().remove(
                dataSourceMonitorEntry.getId());
    }


    public void deliveryComplete(IMqttDeliveryToken token) {
        LogUtil.info("接收完成---------" + token.isComplete());
    }


    public void messageArrived(String topic, MqttMessage message)
            throws Exception {
        String body = new String(message.getPayload(), StandardCharsets.UTF_8);

        if (dataSourceMonitorEntry != null) {
            // Per-message logging is on only when the config's debug value is the string "true" in
            // any letter case.
            if (dataSourceMonitorEntry.getDebug().equalsIgnoreCase("true")) {
                LogUtil.info(topic + "=>接收到消息:" + body);
            }
            // receiveMqData takes a list, so the single message is wrapped in one, the same shape
            // the RabbitMQ consumer passes in batches.
            LinkedList<String> dataList = new LinkedList<String>();
            dataList.add(body);
            MqMessageUtil.receiveMqData(dataSourceMonitorEntry, dataList);
        }

    }

    /**
     * 根据表达式得到对应的表名
     *
     * @param tableName
     * @return
     */
    protected String getTableName(String tableName) {
        // The text before "{" is kept and the braces with their content are replaced by the
        // current date in that format, so "log_{yyyyMM}" becomes "log_" followed by the current
        // year and month. "{WEEK}" becomes "yyyy-MM", a dash and the week of the year. Text after
        // "}" is dropped. A name without "{" is returned unchanged.
        int spos = tableName.indexOf("{");
        if (spos != -1) {
            int epos = tableName.indexOf("}");
            String srcLogDbName = StringUtils.substringBefore(tableName, "{");
            String dateFormatStr = tableName.substring(spos + 1, epos);
            if (dateFormatStr.equalsIgnoreCase("WEEK")) {
                dateFormatStr = DateTimeUtil.getNow("yyyy-MM") + "-"
                        + DateTimeUtil.getNowWeekOfYear();
            } else {
                dateFormatStr = DateTimeUtil.getNow(dateFormatStr);
            }
            tableName = srcLogDbName + dateFormatStr;
        }
        return tableName;
    }

}
