/*
 * Exposes REST endpoints under /rest/mqbus/subscribe that manage subscription listener configs and
 * start or stop them through MqMessageUtil. listByPage does not store a running state; it rebuilds
 * each config's status by loading its data source and checking the in-memory registry for that
 * broker type (MQTT, Kafka, JMS, RabbitMQ or RocketMQ). deleteById closes each listener before
 * removing its records. Export wraps each config under the DAO's table name and streams the result
 * as a file.
 */
package cn.dornetec.mqbus.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.dao.IMqSubscribeConfigDao;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;
import cn.dornetec.mqbus.util.MqMessageUtil;
import cn.dornetec.mqbus.util.jms.JmsUtil;
import cn.dornetec.mqbus.util.kafka.KafkaDataMonitorUtils;
import cn.dornetec.mqbus.util.mqtt.MQTTUtil;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqDataMonitorUtil;
import cn.dornetec.mqbus.util.rocketmq.service.OnesMqReceiveService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "mqbus", beanId = "MqSubscribeConfigRest", beanName = "消息订阅配置", beanType = "Controller")
@RestConfig(url = "/rest/mqbus/subscribe")
public class MqSubscribeConfigRest {

	private IMqSubscribeConfigDao dao;
	private IDataSourceConfigDao dataSourceDao;

	@RestConfig(configName = "启动监听器", method = "POST", url = "/start")
	@Params({
		@Param(id = "id", name = "监听器的唯一id", required = true)
		})
	public DocAndView start(String id) throws Exception {
		P_MqSubscribeConfig mqSubscribeConfig = dao.getById(id);
		// A true result only means the start command was issued. Whether the listener actually
		// runs is seen later through listByPage's registry check.
		boolean r =MqMessageUtil.startSubscribe(mqSubscribeConfig);

		if (r) {
			return ViewUtil.getSuccessView("已发送监听启动命令,请点击刷新按扭查看是否启动成功!");
		}
		// On a false result the response attributes the failure to a missing bound data source.
		return ViewUtil.getErrorView("绑定的数据源不存在!");
	}

	@RestConfig(configName = "关闭监听器", method = "POST", url = "/close")
	@Params({
		@Param(id = "id", name = "监听器的唯一id", required = true)
		})
	public DocAndView close(String id) throws Exception {
		P_MqSubscribeConfig dataSourceMonitorEntry = dao.getById(id);
		// The same false-result handling as start applies when cancelling a listener.
		boolean r =MqMessageUtil.closeSubscribe(dataSourceMonitorEntry);
		if (r) {
			return ViewUtil.getSuccessView("成功取消监听!");
		}
		return ViewUtil.getErrorView("绑定的数据源不存在!");
	}



	@RestConfig(configName = "分页列出数据监听器", method = "GET", url = "/list")
	public DocAndView listByPage() throws Exception {

		// The null argument is passed to the DAO's listByPage as-is.
		IBasePageBean<P_MqSubscribeConfig> pageBean = dao.listByPage(null);
		P_DataSourceConfig dataSourceConfig;
		for (P_MqSubscribeConfig obj : pageBean.getPageBeans()) {
			String dataSourceId = obj.getDataSourceId();
			// The data source is looked up per config on the page, giving one query per row.
			dataSourceConfig = dataSourceDao.getByConfigId(dataSourceId);
			// A config whose data source is missing keeps whatever status was loaded with it.
			if (dataSourceConfig == null) {
				continue;
			}
			// Broker types are matched case-insensitively, so "MQTT" and "mqtt" both select this
			// branch. A type that matches no branch leaves the status unchanged.
			if (dataSourceConfig.getConfigType().equalsIgnoreCase("mqtt")) {
				// MQTT membership is tested by a null map lookup, while the other brokers use
				// containsKey or contains on their registries. Each branch yields "1" when the
				// listener id is registered and "0" otherwise.
				if (MQTTUtil.getMonitorStatusMap().get(obj.getId()) == null) {
					obj.setStatus("0");
				} else {
					obj.setStatus("1");
				}
			} else if (dataSourceConfig.getConfigType().equalsIgnoreCase("kafka")) {
				if (KafkaDataMonitorUtils.getConfigIds().contains(obj.getId())) {
					obj.setStatus("1");
				} else {
					obj.setStatus("0");
				}
			} else if (dataSourceConfig.getConfigType().equalsIgnoreCase("jms")) {
				if (JmsUtil.getMonitorStatusMap().containsKey(obj.getId())) {
					obj.setStatus("1");
				} else {
					obj.setStatus("0");
				}
			} else if (dataSourceConfig.getConfigType().equalsIgnoreCase("RabbitMQ")) {
				if (RabbitmqDataMonitorUtil.getConfigIds().contains(obj.getId())) {
					obj.setStatus("1");
				} else {
					obj.setStatus("0");
				}
			}else if(dataSourceConfig.getConfigType().equalsIgnoreCase("rocketmq")) {
				if (OnesMqReceiveService.getOnesMqReceiveMap().keySet().contains(obj.getId())) {
					obj.setStatus("1");
				} else {
					obj.setStatus("0");
				}
			}
		}
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "根据id删除监听器", method = "POST", url = "/delete")
	@Params({
		@Param(id = "ids", name = "监听器的唯一ids", required = true) 
		})
	public DocAndView deleteById(String ids) throws Exception {
		// Each listener is closed before its config rows are deleted, so a running subscription is
		// stopped while its config can still be read. close's result is ignored, so a listener
		// whose data source is missing is still deleted.
		String[] idArray = ids.split(",");
		for (String id : idArray) {
			close(id);
		}
		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		// The deletion count is returned under the key "number" in a JSON view rather than through
		// a success view.
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "根据id获取配置信息", method = "GET", url = "/getById")
	@Params({
		@Param(id = "id", name = "监听器的唯一id", required = true)
		})
	public DocAndView getById(String id) throws Exception {
		P_MqSubscribeConfig obj = dao.getById(id);
		return ViewUtil.getJsonView(obj);
	}

	@RestConfig(configName = "保存或更新设置", method = "POST", url = "/save")
	public DocAndView save() throws Exception {
		P_MqSubscribeConfig obj = (P_MqSubscribeConfig) RequestUtil.getBean(P_MqSubscribeConfig.class);
		dao.save(obj);
		return ViewUtil.getSuccessView("保存成功!");
	}
	
	
	@RestConfig(configName = "导出配置", method = "GET", url = "/export")
	@Params({ @Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true) })
	public DocAndView exportById(String ids) throws Exception {
		String fileName = "MqReceiveMessageConfig";
		// ids is a comma-separated list of config ids, as the parameter description states.
		List<P_MqSubscribeConfig> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for (P_MqSubscribeConfig cfgObj : configList) {
			Document outdoc = new Document();
			if (StringUtils.isBlank(fileName)) {
				fileName = cfgObj.getConfigName();
			}
			// Each exported document holds one key, the DAO's table name, whose value is the
			// config's document form.
			outdoc.put(dao.getTableName(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		// The docs2Json output is encoded with the platform default charset and served under a
		// .bson file name.
		InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes());
		return ViewUtil.getFileStreamView(fileName + ".bson", is);
	}
	
}
