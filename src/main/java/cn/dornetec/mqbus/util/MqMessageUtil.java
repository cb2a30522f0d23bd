/*
 * Connects subscriptions to their brokers and to their message targets. startSubscribe and
 * closeSubscribe look up a subscription's data source and call the matching client: MQTT, Kafka,
 * JMS, RabbitMQ or RocketMQ. receiveMqData is the receiving path: it fills the request template,
 * sends it to an HTTP endpoint or local bean through sendMessage, judges the reply with
 * resultAssert and may save a receive log. resend replays logged bodies through the same
 * sendMessage and resultAssert pair, then updates each log's resend count and status. DAOs are
 * fetched from BeanFactory on each call, so the class keeps no state of its own.
 */
package cn.dornetec.mqbus.util;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.base.IMessageReceived;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.dao.IMqReceiveMessageLogDao;
import cn.dornetec.mqbus.dao.IMqSubscribeConfigDao;
import cn.dornetec.mqbus.model.P_MqReceiveMessageLog;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.jms.JmsUtil;
import cn.dornetec.mqbus.util.kafka.KafkaDataMonitorUtils;
import cn.dornetec.mqbus.util.mqtt.MQTTUtil;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqDataMonitorUtil;
import cn.dornetec.mqbus.util.rocketmq.service.OnesMqReceiveService;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MqMessageUtil {

	public static IMqReceiveMessageLogDao getMqRecevieMessageDao(){
		return (IMqReceiveMessageLogDao) BeanFactory.getBean(IMqReceiveMessageLogDao.class);
	}

	public static IMqSubscribeConfigDao getMqSubscribeConfigDao(){
		return (IMqSubscribeConfigDao) BeanFactory.getBean(IMqSubscribeConfigDao.class);
	}

		/**
		 * 启动所有自动订阅模式的订阅
		 * @return 启动的订阅数量
		 */
	public static int startAllSubscribe() throws Exception {
		// Counts every config with autoStartFlag 1. startSubscribe's return value is ignored, so a
		// config whose data source is missing is still counted.
		int i=0;
		IMqSubscribeConfigDao mqSubscribeConfigDao=(IMqSubscribeConfigDao)BeanFactory.getBean(IMqSubscribeConfigDao.class);
		List<P_MqSubscribeConfig> mqSubscribeConfigs =  mqSubscribeConfigDao.listAll();
		for( P_MqSubscribeConfig  mqSubscribeConfig : mqSubscribeConfigs) {
			if(mqSubscribeConfig.getAutoStartFlag()==1) {
				startSubscribe(mqSubscribeConfig);
				i++;
			}
		}
		return i;
	}

		/**
		 * 启用单个事件的订阅
		 * @param mqSubscribeConfig 订阅配置
		 * @return 数据源不存在时返回false
		 */
	public static boolean startSubscribe(P_MqSubscribeConfig mqSubscribeConfig) throws Exception {
		String dataSourceId=mqSubscribeConfig.getDataSourceId();
		IDataSourceConfigDao dataSourceDao=(IDataSourceConfigDao)BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig=dataSourceDao.getByConfigId(dataSourceId);
		// Type names are matched ignoring case. A type matching none of the five branches
		// subscribes nothing but still returns true.
		if(dataSourceConfig!=null){
			if(dataSourceConfig.getConfigType().equalsIgnoreCase("mqtt")){
				MQTTUtil.subscribe(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("kafka")){
				KafkaDataMonitorUtils.subscribe(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("jms")){
				JmsUtil.startJmsMonitor(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("RabbitMQ")){
				RabbitmqDataMonitorUtil.subscribe(mqSubscribeConfig);
			}else if (dataSourceConfig.getConfigType().equalsIgnoreCase("rocketmq")){
				// RocketMQ is always subscribed in "CLUSTERING" mode, using the config's own kind
				// and tag.
				OnesMqReceiveService.mqSubscribe(mqSubscribeConfig,mqSubscribeConfig.getRocketMqKind(),"CLUSTERING",mqSubscribeConfig.getRocketMqTag());
			}
			return true;
		}else{
			LogUtil.info("订阅MQ绑定的数据源不存在");
			return false;
		}
	}

	/**
	 * Mirrors startSubscribe with the same lookup and type dispatch, calling each client's stop or
	 * unsubscribe method. Returns false only when the data source is missing.
	 */
	public static boolean closeSubscribe(P_MqSubscribeConfig mqSubscribeConfig) throws Exception {
		IDataSourceConfigDao dataSourceDao=(IDataSourceConfigDao)BeanFactory.getBean(IDataSourceConfigDao.class);
		String dataSourceId=mqSubscribeConfig.getDataSourceId();
		P_DataSourceConfig dataSourceConfig=dataSourceDao.getByConfigId(dataSourceId);
		if(dataSourceConfig!=null){
			if(dataSourceConfig.getConfigType().equalsIgnoreCase("mqtt")){
				MQTTUtil.unSubscribe(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("kafka")){
				KafkaDataMonitorUtils.unSubscribe(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("jms")){
			    JmsUtil.stopJmsMonitor(mqSubscribeConfig);
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("RabbitMQ")){
				RabbitmqDataMonitorUtil.unSubscribe(mqSubscribeConfig);
			}else if (dataSourceConfig.getConfigType().equalsIgnoreCase("rocketmq")){
				OnesMqReceiveService.unSubscribe(mqSubscribeConfig);
			}
			return true;
		}else{
			LogUtil.info("订阅MQ绑定的数据源不存在");
			return false;
		}
	}

		/**
		 * 接收处理MQ消息
		 * @param mqSubscribeConfig 订阅配置
		 * @param dataList 数据内容
		 */
	public static void receiveMqData( P_MqSubscribeConfig mqSubscribeConfig, LinkedList<String> dataList ) throws Exception {
		if( mqSubscribeConfig!=null ){
			if( mqSubscribeConfig.getDebug().equalsIgnoreCase("true")) {
				LogUtil.info(mqSubscribeConfig.getConfigName() + "接收到数据:" + dataList.toString());
			}
			Document msgdoc=new Document();
			String requestBody="";
			String responseBody="";
			try {
				requestBody=mqSubscribeConfig.getRequestBody();
				// dataList.toString() produces the list form; for example, a list holding a and b
				// becomes "[a, b]". replace swaps every occurrence of the placeholder.
				requestBody=requestBody.replace("${body}",dataList.toString());
				requestBody=requestBody.replace("${topic}",mqSubscribeConfig.getTopic());
				responseBody=sendMessage(mqSubscribeConfig, requestBody);
				msgdoc.put("responseBody",responseBody);
				if(!mqSubscribeConfig.getReceiveType().equalsIgnoreCase("NO")) {
					if(mqSubscribeConfig.getDebug().equalsIgnoreCase("true")) {
						LogUtil.info("目标事件接收结果:" + responseBody);
					}
				}
				// Status is 1 or 0 from resultAssert. The catch sets 0 when filling or sending
				// fails, so these exceptions do not reach the broker callback.
				msgdoc.put("status",resultAssert(mqSubscribeConfig,responseBody));
			}catch (Exception e){
				msgdoc.put("status",0);
				responseBody=e.getMessage();
				ExceptionUtil.log(e);
			}finally {
				// Runs in finally, so failed sends are logged too when logType is 1. They are
				// saved with status 0 and the exception message as the response.
				if( mqSubscribeConfig.getLogType()==1 ) {
					String id = DocumentUtil.getNewDocumentId();
					String tableName = mqSubscribeConfig.getTableName();
					if (StringUtils.isBlank(tableName)) {
						tableName = mqSubscribeConfig.getDataSourceId();
					}
					tableName = formatTableName(tableName);
					msgdoc.put("body", requestBody);
					msgdoc.put("receivedTime", DateTimeUtil.getNow());
					msgdoc.put("id", id);
					msgdoc.put("parentConfigId",mqSubscribeConfig.getId());
					// Stored again here because the catch may have replaced the reply with the
					// exception message after it was first put.
					msgdoc.put("responseBody",responseBody);
					msgdoc.put("maxResendCount", mqSubscribeConfig.getMaxResendCount());
					try{
						// Save failures are logged and swallowed, so a logging problem does not
						// propagate to the caller.
						getMqRecevieMessageDao().save(DocumentUtil.doc2Bean(msgdoc,P_MqReceiveMessageLog.class));
					}catch (Exception e){
						ExceptionUtil.log(e);
					}
				}
			}

		}

	}

		/**
		 * 发送消息到目标地址(API接口或本地BEAN)
		 * @param mqSubscribeConfig 订阅配置
		 * @param requestBody 请求内容
		 * @return 目标返回内容
		 */
	private static String sendMessage( P_MqSubscribeConfig  mqSubscribeConfig,String requestBody) throws Exception {
		String  responseBody="";
		// Any receive type other than API or BEAN returns the empty reply.
		if(mqSubscribeConfig.getReceiveType().equalsIgnoreCase("API")){
			String url=mqSubscribeConfig.getApiUrl();
			String method=mqSubscribeConfig.getApiMethod();
			RestClient restClient=null;
			// POST sends the template as a raw body and applies the connect timeout. GET passes it
			// as a "data" URL parameter instead. Both add a token for the admin user.
			if(method.equalsIgnoreCase("POST")){
				restClient=RestClient.getInstance().setUrl(url).setConntionTimeOut(mqSubscribeConfig.getConnectTimeout())
						.addToken(true).setRequestBody(true)
						.setUserId(PersonUtil.ADMIN).setRequestBodyStr(requestBody).post();
			}else if(method.equalsIgnoreCase("GET")){
				restClient=RestClient.getInstance().setUrl(url)
						.addToken(true).setUserId(PersonUtil.ADMIN)
						.setRequestBody(false).addUrlParams("data",requestBody).get();
			}
			responseBody=restClient.getResponseBody();
		}else if(mqSubscribeConfig.getReceiveType().equalsIgnoreCase("BEAN")){
			IMessageReceived messageReceived = (IMessageReceived)BeanFactory.getBean(mqSubscribeConfig.getBeanId());
			// If no bean is found for beanId, the reply stays empty.
			if(messageReceived!=null) {
				responseBody = messageReceived.receive(requestBody,mqSubscribeConfig.getDefaultParams());
			}
		}
		return responseBody;
	}
			/**
			 * 结果判断，未配置判断代码时视为成功
			 * @param mqSubscribeConfig 订阅配置
			 * @param responseBody 返回内容
			 * @return 1 成功 0 失败
			 */
			private static int resultAssert(P_MqSubscribeConfig mqSubscribeConfig,String responseBody){
				String assertCode = mqSubscribeConfig.getAssertCode().trim();
				if(StringUtils.isNotBlank(assertCode)) {
					try {
						Document resdoc=new Document();
						// Only a reply that starts with { and ends with } is parsed. Otherwise the
						// script receives an empty Document alongside the raw text.
						if(responseBody.startsWith("{")&&responseBody.endsWith("}")){
							resdoc=DocumentUtil.json2doc(responseBody);
						}
						// Runs the configured code's "assert" method with the raw reply and the
						// parsed document. The code is identified by its hash code as a string, so
						// identical code text shares the same id.
						Object r=DynamicCodeUtil.invoke(String.valueOf(assertCode.hashCode()),assertCode,"assert",responseBody,resdoc);
						// The cast needs an Integer result. Any other type, a null, or a script
						// error falls into the catch, and the method returns 0.
						return (int) r;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}else{
					return 1;
				}

			}

		/**
		 * 手工重发消息
		 * @param ids 以逗号分隔的日志ID
		 * @return 重发结果说明
		 */
		public static String resend(String ids) throws Exception {
			String[] idArray=ids.split(",");
			int x=0,e=0;
			for(String id: idArray){
				P_MqReceiveMessageLog receiveMessageLog=getMqRecevieMessageDao().getById(id);
				String parentConfigId=receiveMessageLog.getParentConfigId();
				// Logs without a parent config id are skipped and counted in neither total.
				if(StringUtils.isNotBlank(parentConfigId)) {
					P_MqSubscribeConfig mqSubscribeConfig = getMqSubscribeConfigDao().getById(parentConfigId);
					String responseBody;
					int assertResult;
					try {
						// Reuses the stored body, which is the already filled template, so
						// placeholders are not replaced again.
						responseBody = sendMessage(mqSubscribeConfig, receiveMessageLog.getBody());
						assertResult = resultAssert(mqSubscribeConfig, responseBody);
					} catch (Exception ex) {
						// 目标不可达时与接收时一样记为失败
						responseBody = ex.getMessage();
						assertResult = 0;
						ExceptionUtil.log(ex);
					}
					if (assertResult==1) {
						x++;
					} else {
						e++;
					}
					receiveMessageLog.setResendCount(receiveMessageLog.getResendCount() + 1);
					receiveMessageLog.setResponseBody(responseBody);
					// Example: with maxResendCount 5, a count going from 4 to 5 sets status 2 even
					// if this attempt succeeded. Below the limit, the status is the assert result,
					// 1 or 0.
					if(receiveMessageLog.getResendCount()>=receiveMessageLog.getMaxResendCount()){
						receiveMessageLog.setStatus(2);
					}else {
						receiveMessageLog.setStatus(assertResult);
					}
					getMqRecevieMessageDao().save(receiveMessageLog);
				}
			}
			return "重发结果成功数:"+x+",失败数为:"+e;
		}

	/**
	 * 格式化表名中{}内的日期变量部分
	 * @param tableName 表名
	 * @return 格式化后的表名
	 */
	private static String formatTableName(String tableName){
		// Only the first { and the first } are considered, and any text after } is dropped. For
		// example, "log_{yyyyMM}_x" becomes "log_" followed by the current year and month digits,
		// losing "_x".
		int spos=tableName.indexOf("{");
		if(spos!=-1) {
			int epos = tableName.indexOf("}");
			String srcLogDbName = StringUtils.substringBefore(tableName, "{");
			String dateFormatStr = tableName.substring(spos + 1, epos);
			if (dateFormatStr.equalsIgnoreCase("WEEK")) {
				// WEEK yields the year and month, a dash, and the week-of-year number from
				// DateTimeUtil.
				dateFormatStr = DateTimeUtil.getNow("yyyy-MM") + "-" + DateTimeUtil.getNowWeekOfYear();//格式化周时比较特殊
			} else {
				dateFormatStr = DateTimeUtil.getNow(dateFormatStr);
			}
			tableName = srcLogDbName + dateFormatStr;
		}
		return tableName;
	}
}
