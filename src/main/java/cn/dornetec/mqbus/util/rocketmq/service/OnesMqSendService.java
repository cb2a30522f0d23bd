/*
 * Validates a send request, then publishes it through a cached RocketMQ producer picked by message
 * kind. sendMessage resolves the data source and runs checkOnesMqMessage. Only when the check
 * returns code 1 does it call doOnesMqSendMessage, which sends ordered messages through
 * sendOrderMq and plain, delayed and timed ones through sendCommonTimeMq. Producers live in a
 * static map: ordered ones under "configId@ORDER_MQ", the rest under the bare config id. A
 * producer is started on use whenever it is found closed. Results come back as a Document with
 * code, success and message, plus data.messageId on success.
 */
package cn.dornetec.mqbus.util.rocketmq.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.util.rocketmq.Enum.OnesMqEnum;
import cn.dornetec.mqbus.util.rocketmq.model.P_OnesMqSendDto;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderProducer;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.springframework.util.StringUtils;

@BeanConfig(appId="mqbus",beanId="OnesMqSendService",beanName="阿里MQ发送消息处理逻辑实现类",beanType="Service")
public class OnesMqSendService {

    /**
     * The DAO is fetched once, when the class initializes, so the bean container must already have
     * it registered.
     */
    private static IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);


    /**
     * 消息发送成功标识位
     */
    private static final int SUCCESS = 1;
    /**
     * 失败标识位
     */
    private static final int FAIL = 0;
    /**
     * 使用自定义分隔符
     */
    private static final String SPILT_AT = "@";
    /**
     * 存储ONES_MQ_send producer，键为数据源的configId
     */
    private static ConcurrentHashMap<String, Object> onesMqSendProducerMap = new ConcurrentHashMap<>();



    public static Document sendMessage(String dataSourceId, P_OnesMqSendDto onesMqSendDto) throws Exception {
        LogUtil.debug("准备发送MQ消息内容:"+JSONObject.toJSONString(onesMqSendDto));

        // The data source is resolved before the DTO is validated, so an unknown id throws even
        // when the request itself would also fail validation.
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        if (dataSourceConfig == null) {
            throw new Exception("数据源("+dataSourceId+")不存在!");
        }
        Document returnDoc = checkOnesMqMessage(onesMqSendDto);
        int code = returnDoc.getInteger("code");
        if (code == FAIL) {
            // A failed check is returned unchanged, so its message tells the caller which field
            // was rejected.
            return returnDoc;
        }
        returnDoc = doOnesMqSendMessage(dataSourceConfig, onesMqSendDto);
        return returnDoc;

    }

    /**
     * 执行对应MQ发送策略
     */
    private static Document doOnesMqSendMessage(P_DataSourceConfig dataSourceConfig, P_OnesMqSendDto onesMqSendDto) throws Exception {
        //取得MQ发送消息类别
        OnesMqEnum mqKind = onesMqSendDto.getMqKind();
        // A null kind becomes COMMON_MQ and is also written back into the DTO, because
        // sendCommonTimeMq reads the kind from the DTO again.
        if (mqKind==null) {
            //如果类别为空，则默认设置为普通消息
            mqKind = OnesMqEnum.COMMON_MQ;
            onesMqSendDto.setMqKind(OnesMqEnum.COMMON_MQ);
        }
        // 顺序消息的生产者(OrderProducer)与其他消息的生产者分开缓存
        String mapKey = OnesMqEnum.ORDER_MQ.equals(mqKind) ? dataSourceConfig.getConfigId() + SPILT_AT + mqKind : dataSourceConfig.getConfigId();
        // For config id "ds1", an ordered message looks up "ds1@ORDER_MQ", since the enum's string
        // form is its name; plain, delayed and timed messages all share the producer under "ds1".
        Object obj = onesMqSendProducerMap.get(mapKey);
        SendResult sendResult = null;
        if (OnesMqEnum.TRANS_MQ.equals(mqKind)) {
            //===============MQ事务消息功能暂未开放================;
            return getErrorObj("MQ事务消息功能暂未开放");
        } else {
            if (OnesMqEnum.ORDER_MQ.equals(mqKind)) {
                //==================顺序消息发送==================;
                sendResult = sendOrderMq(dataSourceConfig, onesMqSendDto, obj);
            } else {
                //===============普通、延时、定时消息发送==============;
                sendResult = sendCommonTimeMq(dataSourceConfig, onesMqSendDto, obj);
            }
        }
        // Success is judged only by a non-empty message id. The senders return an empty SendResult
        // when a send throws, so those cases end in the error branch.
        if (sendResult != null && !StringUtils.isEmpty(sendResult.getMessageId())) {
            JSONObject data = new JSONObject();
            data.put("messageId", sendResult.getMessageId());
            //返回给数据总线运行结果;
            Document jsonObj = new Document();
            jsonObj.put("code", SUCCESS);
            jsonObj.put("success", true);
            jsonObj.put("data", data);
            jsonObj.put("message", "MQ消息发送成功");
            return jsonObj;
        } else {
            // The label comes from mqKind.getMsg(), which cannot be null here because a null kind
            // was replaced by COMMON_MQ above.
            return getErrorObj(mqKind.getMsg() + "MQ消息发送不成功【topic：" + onesMqSendDto.getTopic() + "" + SPILT_AT + "  tag:" + onesMqSendDto.getTag() + "】");
        }
    }


    /**
     * MQ顺序消息发送
     */
    private static SendResult sendOrderMq(P_DataSourceConfig dataSourceConfig, P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception {
        OrderProducer producer = null;
        // Starts as an empty result, so a caught send failure returns an object with no message id
        // rather than null.
        SendResult returnSendResult = new SendResult();
        if (obj == null) {
            Properties producerProperties = getProducerProperties(dataSourceConfig,onesMqSendDto);
            producer = ONSFactory.createOrderProducer(producerProperties);
            // putIfAbsent keeps the first producer cached when two threads build one at once; the
            // later thread switches to the cached producer, and the one it created is neither
            // started nor stored. The key must match the lookup key built in doOnesMqSendMessage.
            Object existing = onesMqSendProducerMap.putIfAbsent(dataSourceConfig.getConfigId() + SPILT_AT + OnesMqEnum.ORDER_MQ, producer);
            if (existing != null) {
                producer = (OrderProducer) existing;
            }
        } else {
            producer = (OrderProducer) obj;
        }
        //检查服务是否运行，不运行，启动；
        if (producer.isClosed()) {
            // Producers are started on first use, and again after any later close.
            producer.start();
        }

        // The content is encoded with the platform default charset.
        Message message = new Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
        //设置代表这个消息的业务关键属性
        message.setKey(onesMqSendDto.getMessageKey());
        //设置消息分区KEY，用来绑定相同的值对接入消息的消费实例进行消费
        String shardingKey = onesMqSendDto.getShardingKey();
        try {
            // The sharding key chooses the partition, and messages with the same key are delivered
            // in order.
            returnSendResult = producer.send(message, shardingKey);
        } catch (Exception e) {
            // Send failures are logged, not rethrown; the caller sees them only as a missing
            // message id.
            ExceptionUtil.log(e);
            LogUtil.info("发送顺序MQ消息失败：topic:" + onesMqSendDto.getTopic() + " 异常信息：" + e.getMessage());
        }
        return returnSendResult;
    }

    /**
     * MQ普通、延时、定时消息发送
     */
    private static SendResult sendCommonTimeMq(P_DataSourceConfig dataSourceConfig, P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception {

        Producer producer = null;
        SendResult returnSendResult = new SendResult();
        if (obj == null) {
            Properties producerProperties = getProducerProperties(dataSourceConfig,onesMqSendDto);
            producer = ONSFactory.createProducer(producerProperties);
            // Plain, delayed and timed messages share this producer under the bare config id.
            Object existing = onesMqSendProducerMap.putIfAbsent(dataSourceConfig.getConfigId(), producer);
            if (existing != null) {
                producer = (Producer) existing;
            }
        } else {
            producer = (Producer) obj;
        }
        //检查服务是否运行，不运行，启动；
        if (producer.isClosed()) {
            producer.start();
        }
        Message message = new Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
        //设置代表这个消息的业务关键属性
        message.setKey(onesMqSendDto.getMessageKey());
        OnesMqEnum mqKind = onesMqSendDto.getMqKind();
        if (OnesMqEnum.DELAY_MQ.equals(mqKind)) {
            //发送的是延时消息
            //设置消息需要被投递的时间。
            long delayTime = System.currentTimeMillis() + onesMqSendDto.getDelayTime();
            message.setStartDeliverTime(delayTime);
        } else if (OnesMqEnum.TIME_MQ.equals(mqKind)) {
            //发送的是定时消息，delayTime 即投递时间点的毫秒数
            long delayTime = onesMqSendDto.getDelayTime();
            message.setStartDeliverTime(delayTime);
        }
        //发送消息
        Boolean isMqSync = onesMqSendDto.getIsMqSync();
        // A missing flag means a synchronous send.
        if (isMqSync == null) {
            isMqSync = true;
        }
        if (isMqSync) {
            //同步发送
            try {
                returnSendResult = producer.send(message);
            } catch (Exception e) {
                ExceptionUtil.log(e);
                LogUtil.info("同步发送普通MQ消息失败：topic:" + onesMqSendDto.getTopic() + " 异常信息：" + e.getMessage());
            }
        } else {
            //异步发送
            producer.sendAsync(message, new SendCallback() {

                // Nothing is recorded on asynchronous success; the result was already built from
                // the message.
                public void onSuccess(final SendResult sendResult) {
                }

                // Asynchronous failures are only logged, after the caller may already have been
                // told the send succeeded.
                public void onException(OnExceptionContext context) {
                    LogUtil.info("异步发送普通MQ消息失败：topic:" + onesMqSendDto.getTopic()
                            + ", msgId:" + context.getMessageId()
                            + " 异常信息：" + context.getException());
                }
            });
            // The id returned is whatever the message holds once sendAsync returns. If it is
            // empty, doOnesMqSendMessage reports failure even though the send may still go
            // through.
            returnSendResult.setMessageId(message.getMsgID());
            returnSendResult.setTopic(message.getTopic());
        }
        return returnSendResult;
    }

    /**
     * 检查消息发送参数 正确
     */
    private static Document checkOnesMqMessage(P_OnesMqSendDto onesMqSendDto) {
        // Checks run in order and stop at the first failure, so only one reason is ever reported.
        if (onesMqSendDto == null) {
            return getErrorObj("请求参数不能为null");
        }
        String topic = onesMqSendDto.getTopic();
        if (StringUtils.isEmpty(topic)) {
            return getErrorObj("消息主题topic不能为空");
        }
        //内容
        String messageContent = onesMqSendDto.getMessageContent();
        if (StringUtils.isEmpty(messageContent)) {
            return getErrorObj("消息内容不能为空");
        }
        //MQ消息类别
        OnesMqEnum mqKind = onesMqSendDto.getMqKind();

        // A null kind passes with only the topic and content checks, matching the later default to
        // a common message.
        if (OnesMqEnum.DELAY_MQ.equals(mqKind) || OnesMqEnum.TIME_MQ.equals(mqKind)) {
            //延时、定时消息
            //消息业务标识
            String messageKey = onesMqSendDto.getMessageKey();
            if (StringUtils.isEmpty(messageKey)) {
                return getErrorObj("消息的业务标识不能为空");
            }
            Long delayTime = onesMqSendDto.getDelayTime();
            // A delay of 0 is accepted; a negative value is rejected with the same message as a
            // missing one.
            if (delayTime == null || delayTime < 0) {
                return getErrorObj("延时时间不能为空");
            }
        } else if (OnesMqEnum.ORDER_MQ.equals(mqKind)) {
            //顺序消息
            //消息业务标识
            String messageKey = onesMqSendDto.getMessageKey();
            if (StringUtils.isEmpty(messageKey)) {
                return getErrorObj("消息的业务标识不能为空");
            }
            //分区标识
            String shardingKey = onesMqSendDto.getShardingKey();
            if (StringUtils.isEmpty(shardingKey)) {
                return getErrorObj("分区标识不能为空");
            }
        } else if (OnesMqEnum.TRANS_MQ.equals(mqKind)) {
            //===============MQ事务消息功能暂未开放================;
            return getErrorObj("MQ事务消息功能暂未支持");
        }
        // A passing check carries code 1 but no data field; sendMessage reads only the code.
        Document checkOnesMqMessageObj = new Document();
        checkOnesMqMessageObj.put("code", SUCCESS);
        checkOnesMqMessageObj.put("success", true);
        checkOnesMqMessageObj.put("message", "验证通过");
        return checkOnesMqMessageObj;
    }

    /**
     * Every failure document has code 0 and success false, which is the code sendMessage tests
     * against.
     */
    private static Document getErrorObj(String message) {
        Document doc = new Document();
        doc.put("code", FAIL);
        doc.put("success", false);
        doc.put("message", message);
        return doc;
    }

    /**
     *根据数据源配置，生成生产者消息属性
     * @param dataSourceConfig 数据源
     */
    private static Properties getProducerProperties(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto) {

        // Properties rejects null values, so a null access key, secret, virtual host or schema
        // user id throws here when it is set below.
        String accessKey=dataSourceConfig.getAccessKeyId();
        String secretKey=dataSourceConfig.getAccessKeySecret();

        String nameSrvAdd=dataSourceConfig.getVirtualHost();

        //Group ID 取自数据源的 SchemaUserId
        String groupId = dataSourceConfig.getSchemaUserId();
        Properties producerProperties = new Properties();

        // The producer is registered under the same group id in both the ProducerId and GROUP_ID
        // keys.
        producerProperties.setProperty("ProducerId", groupId);
        producerProperties.setProperty("GROUP_ID", groupId);

        producerProperties.setProperty("AccessKey", accessKey);

        producerProperties.setProperty("SecretKey", secretKey);

        //设置 TCP 接入域名
        producerProperties.setProperty("NAMESRV_ADDR", nameSrvAdd);

        //设置发送超时时间，单位毫秒，取自数据源的 MaxConnectNum
        String timeout = dataSourceConfig.getMaxConnectNum();
        // The send timeout is taken from the data source's MaxConnectNum string; a null value
        // throws when it is set.
        producerProperties.setProperty("SendMsgTimeoutMillis", timeout);
        return producerProperties;
    }
}
