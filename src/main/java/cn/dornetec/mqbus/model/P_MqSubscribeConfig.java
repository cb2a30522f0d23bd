/*
 * Holds one message-queue subscription setting stored in the SYSDB database. It says which data
 * source to listen on, which topic to use, and where each received message goes: an HTTP call, a
 * local bean, or nowhere. MqMessageUtil reads these fields to pick the broker client, fill the
 * request template, judge the reply and decide whether to write a receive log. Most fields start
 * with non-empty or non-null defaults. This matters because that code calls string methods such as
 * equalsIgnoreCase and trim on them without null checks.
 */
package cn.dornetec.mqbus.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name = "SYSDB")
@Table(name =  "P_DataSourceMonitor")

public class P_MqSubscribeConfig extends BaseEntry {
    private   String    configName;       //命名名称
    /**
     * Looked up with getByConfigId to choose the broker type. It is also used as the log table
     * name when tableName is blank.
     */
    private   String    dataSourceId;     //数据源ID
    private   String    remark;           //说明
    private   String    apiMethod;        //http调用方法
    private   String    apiUrl;           //http请求URL
    /**
     * Template for the outgoing request. MqMessageUtil replaces every ${body} with the received
     * batch in list form and every ${topic} with the topic before sending.
     */
    private   String    requestBody;      //请求BODY内容
    private   long      totalDataCount=0; //数据总条数
    private   String    lastMessage="";   //最后一次订阅返回消息
    @NoStore
    private   String    status="0";         //当前订阅状态
    private   String    lastTime="";      //最后一次订阅时间
    private   String    lastBody="";      //最后一次订阅报文
    private   String    topic="";         //Topic名称
    private   String    topicType="topic";      //Topic类型 Topic 或者 Queue
    /**
     * Compared with "true" ignoring case. Any other value, including the default, turns off
     * logging of received data and target replies.
     */
    private   String    debug="false";          //是否开启调试模式
    /**
     * May contain one {pattern} part, which is replaced by the current time in that date format,
     * or by the WEEK form. When blank, dataSourceId is used instead.
     */
    private   String    tableName=""; //本地记录表名称
    /**
     * Only the value 1 makes receiveMqData save a receive-log entry for each batch. Any other
     * value stores nothing.
     */
    private   int logType=0;        //日志模式 1 记录接收的消息
    private   String    beanId="";          //处理bean的Id
    /**
     * startAllSubscribe selects configs by autoStartFlag, not by this field.
     */
    private   int startType=0;       //自动启动 0 非 1 自动
    /**
     * "API" sends over HTTP and "BEAN" calls the bean named by beanId. Any other value, such as
     * "NO", sends nothing and leaves the reply empty.
     */
    private   String    receiveType="API";      //接收模式 API 接口调用 BEAN 本地调用 NO 不调用
    /**
     * Passed as the second argument to the bean's receive method, in BEAN mode only.
     */
    private   String    defaultParams=""; //默认接口参数
    private   String    resultKeyWord=""; //接收返回值关键字
    /**
     * startAllSubscribe starts only the configs where this equals 1.
     */
    private   int autoStartFlag=0;   //是否为启动后自动订阅 0 非 1 是
    private   String    rocketMqTag="";        //自定义rocketMQ的메시지标签
    /**
     * Passed together with rocketMqTag and clustering mode to the RocketMQ subscribe call. Other
     * broker types do not read it.
     */
    private int rocketMqKind=0;      //自定义rocketMQ订阅方式 0 订阅后再响应 1 响应后再订阅
    /**
     * Trimmed before use. When blank, every reply counts as success (1).
     */
    private String     assertCode="";      //判断返回值的动态代码，返回1时为发送成功，其他为失败需要重发
    /**
     * Copied into each receive log. Once a log's resend count reaches this value, resend sets its
     * status to 2 whatever the result of that attempt.
     */
    private int    maxResendCount=5;   //最大允许重发次效
    /**
     * Applied only to POST calls; the GET branch does not set a connect timeout.
     */
    private int  connectTimeout = 30000;//最大连接时间

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getMaxResendCount() {
        return maxResendCount;
    }

    public void setMaxResendCount(int maxResendCount) {
        this.maxResendCount = maxResendCount;
    }

    public String getAssertCode() {
        return assertCode;
    }

    public void setAssertCode(String assertCode) {
        this.assertCode = assertCode;
    }

    public int getRocketMqKind() {
        return rocketMqKind;
    }

    public void setRocketMqKind(int rocketMqKind) {
        this.rocketMqKind = rocketMqKind;
    }

    public String getRocketMqTag() {
        return rocketMqTag;
    }

    public void setRocketMqTag(String rocketMqTag) {
        this.rocketMqTag = rocketMqTag;
    }

    public int getAutoStartFlag() {
        return autoStartFlag;
    }

    public void setAutoStartFlag(int autoStartFlag) {
        this.autoStartFlag = autoStartFlag;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getResultKeyWord() {
        return resultKeyWord;
    }

    public void setResultKeyWord(String resultKeyWord) {
        this.resultKeyWord = resultKeyWord;
    }

    public String getDefaultParams() {
        return defaultParams;
    }

    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams;
    }

    public String getReceiveType() {
        return receiveType;
    }

    public void setReceiveType(String receiveType) {
        this.receiveType = receiveType;
    }

    public int getStartType() {
        return startType;
    }

    public void setStartType(int startType) {
        this.startType = startType;
    }

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getLastBody() {
        return lastBody;
    }

    public void setLastBody(String lastBody) {
        this.lastBody = lastBody;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public long getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(long totalDataCount) {
        this.totalDataCount = totalDataCount;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
