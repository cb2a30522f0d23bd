/*
 * Exposes REST endpoints under /rest/mqbus/producer that list, fetch, save, delete and export
 * message-producer configurations held by IMqMessageProducerDao. createAPI can also publish an
 * HTTP API for a producer through the shared action-URL config DAO. The API entry it saves carries
 * the producer id as its connecterId. listByPage reads that link back by counting entries with
 * that connecterId into each producer's serviceCount. Export wraps each selected config under the
 * DAO's table name and returns the serialized list as a downloadable stream.
 */
package cn.dornetec.mqbus.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.dao.IMqMessageProducerDao;
import cn.dornetec.mqbus.model.P_MqMessageProducer;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "mqbus", beanId = "MqMessageProducerRest", beanName = "MQ消息发布者", beanType = "Controller")
@RestConfig(url = "/rest/mqbus/producer")
public class MqMessageProducerRest {

    /**
     * Application id stamped on every API entry built by createAPI, and also passed to the
     * serial-number generator for the entry's configId.
     */
    private String appId = "mqbus";

    private IMqMessageProducerDao dao;

    /**
     * Resolved from BeanFactory when the controller instance is created. It is shared by
     * listByPage for counting and by createAPI for the duplicate check and the save.
     */
    private IActionUrlConfigDao apiConfigDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);

    @RestConfig(configName = "分页列出消息发布者", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_MqMessageProducer> pageBean = dao.listByPage();

        // Runs one count query per producer on the current page, so the cost grows with page size.
        // A producer with no linked APIs gets the string "0".
        for (P_MqMessageProducer obj : pageBean.getPageBeans()) {
            Bson filters = Filters.eq("connecterId", obj.getId());
            String count = String.valueOf(apiConfigDao.getCountByFilters(filters));
            obj.setServiceCount(count);
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "根据id清空数据", method = "POST", url = "/delete")
    @Params({ @Param(id = "ids", name = "唯一ids", required = true) })
    public DocAndView deleteById(String ids) throws Exception {
        // The ids string goes to the DAO unchanged, and the count it returns is echoed in the
        // success view.
        int r = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(r);
    }

    @RestConfig(configName = "根据id获取配置信息", method = "GET", url = "/getById")
    @Params({ @Param(id = "id", name = "监听器的唯一id", required = true) })
    public DocAndView getById(String id) throws Exception {
        // Whatever the DAO returns, including a missing record, is rendered as JSON without a null
        // check.
        P_MqMessageProducer obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "保存或更新设置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        P_MqMessageProducer obj = (P_MqMessageProducer) RequestUtil.getBean(P_MqMessageProducer.class);
        dao.save(obj);
        return ViewUtil.getSuccessView("保存成功!");
    }

    @RestConfig(configName = "导出配置", method = "GET", url = "/export")
    @Params({ @Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true) })
    public DocAndView exportById(String ids) throws Exception {
        String fileName = "MqMessageProducer";
        // ids is a comma-separated list, as the parameter description states. An empty result
        // still produces a file holding an empty list.
        List<P_MqMessageProducer> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for (P_MqMessageProducer cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each output document has a single key, the DAO's table name, mapping to the bean's
            // document form. Exporting two producers therefore yields two one-key documents.
            outdoc.put(dao.getTableName(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // String.getBytes() with no argument encodes using the platform default charset.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes());
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }

    @RestConfig(configName = "发布API服务", method = "POST", url = "/create/api")
    public DocAndView createAPI() throws Exception {
        String methodType = RequestUtil.getString("methodType");
        String connecterId = RequestUtil.getString("connecterId");
        String serviceName = RequestUtil.getString("serviceName");
        String serviceUrl = RequestUtil.getString("serviceUrl");
        // Only the exact lowercase string "true" enables a request body. Values such as "True" or
        // "1" evaluate to false.
        boolean requestBodyFlag = RequestUtil.getString("requestBodyFlag").equals("true");
        P_MqMessageProducer mqMessageProducer = dao.getById(connecterId);
        // The producer is looked up before the URL check, so an unknown producer is reported even
        // when the URL is also taken.
        if (mqMessageProducer == null) return ViewUtil.getErrorView("消息发布者配置不存在!");
        String requestBodySampleStr = "";
        List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys = new ArrayList<>();

        // Uniqueness is checked per URL plus method type. The same serviceUrl can therefore be
        // registered once for GET and once for POST.
        if (apiConfigDao.isExistByMapUrlAndMethodType(serviceUrl, methodType))
            return ViewUtil.getErrorView("API URL已经存在!");
        P_ActionUrlConfigEntry serviceObj = new P_ActionUrlConfigEntry();
        serviceObj.setProduces("application/json;charset=utf-8");
        serviceObj.setEffectiveUser("");
        serviceObj.setMockResponseConfigId("");
        serviceObj.setState("1");
        serviceObj.setRemark("");
        serviceObj.setAppId(appId);
        serviceObj.setMapUrl(serviceUrl);
        serviceObj.setConfigName(serviceName);
        serviceObj.setConfigType("REST");
        serviceObj.setMethodType(methodType);
        // Every generated API dispatches to the execute method of the MessageQueue2APIRest bean.
        // The connecterId set below ties each call back to this producer.
        serviceObj.setBeanId("MessageQueue2APIRest");
        serviceObj.setBeanMethodName("execute");
        serviceObj.setTransaction(false);
        serviceObj.setLogType(1);
        serviceObj.setScsPlugConfig("");
        serviceObj.setRequestBodyFlag(requestBodyFlag);
        // The JSON body data type is set only when a request body is expected; otherwise it is
        // left unset.
        if (requestBodyFlag) serviceObj.setRequestBodyDataType("JSON");
        serviceObj.setRequestBodySampleStr(requestBodySampleStr);
        serviceObj.setConnecterId(connecterId);
        serviceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(appId, "API"));
        if (paramsConfigEntrys.size() > 0) serviceObj.setParamsBeans(paramsConfigEntrys);

        // The two strings are passed to the DAO's save alongside the entry, labelling it as an
        // automatically created API.
        apiConfigDao.save(serviceObj, "自动创建API", "根据消息发布者自动创建API配置");
        return ViewUtil.getSuccessView("创建API成功");
    }
}
