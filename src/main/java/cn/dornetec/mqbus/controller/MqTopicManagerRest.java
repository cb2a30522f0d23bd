/*
 * Exposes REST endpoints under /rest/mqbus/topic for managing message topic records, with each
 * handler delegating to the IMqTopicManagerDao in the dao field and wrapping the result in a view
 * from ViewUtil. List, getById and select return JSON, delete and save return success views, and
 * export returns a file stream. The select endpoint reshapes every topic into value/text pairs.
 * The export endpoint wraps each chosen record under the DAO's table name and then serializes the
 * whole list as one JSON payload.
 */
package cn.dornetec.mqbus.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.dao.IMqTopicManagerDao;
import cn.dornetec.mqbus.model.P_MqTopicManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * @Title: MqTopicManagerRest.java
 */
@BeanConfig(appId = "mqbus", beanId = "MqTopicManagerRest", beanName = "MQ主题管理", beanType = "Controller")
@RestConfig(url = "/rest/mqbus/topic")
public class MqTopicManagerRest {

    /**
     * Shared by every handler, and all persistence in this class goes through it.
     */
    private IMqTopicManagerDao dao;

    @RestConfig(configName = "分页列出消息发布者", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_MqTopicManager> pageBean = dao.listByPage();
        // The page bean returned by the DAO is passed to the JSON view unchanged.
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "选择主题", method = "GET", url = "/select")
    public DocAndView select() throws Exception {
        // Builds one value/text pair per topic. The value is the topic string, and the text joins
        // the config name and topic, so name Orders with topic order.created gives
        // Orders(order.created). A null name gives null(order.created) through string
        // concatenation.
        List<Document> docs = new ArrayList<>();
        List<P_MqTopicManager> objs = dao.listAll();
        for (P_MqTopicManager obj : objs) {
            Document doc = new Document();
            doc.put("value", obj.getTopic());
            doc.put("text", obj.getConfigName() + "(" + obj.getTopic() + ")");
            docs.add(doc);
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "根据id清空数据", method = "POST", url = "/delete")
    @Params(value = {@Param(id = "ids", name = "唯一ids", required = true)})
    public DocAndView deleteById(String ids) throws Exception {
        // r is whatever count the DAO reports for the given ids, and it is sent back to the caller
        // in the success view.
        int r = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(r);
    }

    @RestConfig(configName = "根据id获取配置信息", method = "GET", url = "/getById")
    @Params(value = {@Param(id = "id", name = "监听器的唯一id", required = true)})
    public DocAndView getById(String id) throws Exception {
        P_MqTopicManager obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "保存或更新设置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        P_MqTopicManager obj = (P_MqTopicManager) RequestUtil.getBean(P_MqTopicManager.class);
        // The Document returned by dao.save is not used, so the client gets only the fixed success
        // message.
        dao.save(obj);
        return ViewUtil.getSuccessView("保存成功!");
    }

    @RestConfig(configName = "导出配置", method = "GET", url = "/export")
    @Params(value = {@Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true)})
    public DocAndView exportById(String ids) throws Exception {
        // fileName comes from the first config whose name is not blank. For example, ids matching
        // configs named "" and Orders yield Orders.bson. With no matching ids, or no named config,
        // the fallback gives MqTopicManager.bson.
        String fileName = null;
        List<P_MqTopicManager> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for (P_MqTopicManager cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each record is nested under the DAO's table name, so the exported JSON carries the
            // collection it came from.
            outdoc.put(dao.getTableName(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        if (StringUtils.isBlank(fileName)) {
            fileName = "MqTopicManager";
        }
        // getBytes() with no argument encodes the JSON in the platform default charset.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes());
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }
}
