/*
 * Serves REST endpoints under /rest/core/procedure that manage stored-procedure configurations:
 * counting, reading, deleting, exporting and saving them, and reading procedure names and
 * parameters from a live database connection. Parameters found by /db/listparams carry fieldId,
 * inoutType and fieldNum, which are saved with a configuration and read later by generateService
 * and by ProcedureExecuterRest. Publishing builds an action URL config that points at
 * ProcedureExecuterRest.executeProcedure and stores the configuration id as procedureId, which is
 * how the executor finds the procedure to run.
 */
package cn.dornetec.designer.procedure.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.designer.procedure.dao.IProcedureConfigEntryDao;
import cn.dornetec.designer.procedure.model.P_ProcedureConfigEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 存储过程
 */
@BeanConfig(appId = "core", beanId = "ProcedureConfigEntryRest", beanName = "存储过程管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/procedure")
public class ProcedureConfigEntryRest {

    /**
     * Holds the stored-procedure configurations.
     */
    private IProcedureConfigEntryDao dao;
    /**
     * Holds published API definitions, used here to count and create APIs that refer to a
     * procedure configuration.
     */
    private IActionUrlConfigDao actionDao;

    @RestConfig(configName = "获取存储过程的数量", method = "GET", url = "/count")
    @Params(@Param(id = "appId", name = "应用appId", required = true))
    public DocAndView getCountByAppId(String appId) throws Exception {
        return ViewUtil.getJsonView(dao.getCountByFilters(Filters.eq("appId", appId)));
    }

    @RestConfig(configName = "根据ID获取记录", method = "GET", url = "/details/id")
    @Params(@Param(id = "id", name = "记录唯一id", required = true))
    public DocAndView getById(String id) throws Exception {
        return ViewUtil.getJsonView(dao.getById(id));
    }

    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params(@Param(id = "ids", name = "记录唯一ids", required = true))
    public DocAndView delete(String ids) throws Exception {
        return ViewUtil.getSuccessView(dao.deleteByIds(ids));
    }

    @RestConfig(configName = "导出记录", method = "POST", url = "/export")
    @Params(@Param(id = "ids", name = "记录唯一ids", required = true))
    public DocAndView export(String ids) throws Exception {
        // The export file is named after the first configuration with a non-blank configName, or
        // stays empty if none has one.
        String fileName = "";
        List<P_ProcedureConfigEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for (P_ProcedureConfigEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each exported entry is a document holding one key, the bean's table name, which maps
            // to the configuration as a document.
            outdoc.put(BeanUtil.getBeanTableName(P_ProcedureConfigEntry.class),
                    DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

    @RestConfig(configName = "保存过程配置", method = "POST", url = "/save")
    @Params({
            @Param(id = "configName", name = "配置名称", required = true),
            @Param(id = "dbConnId", name = "数据源id", required = true),
            @Param(id = "procedureId", name = "存储过程名称", required = true)
    })
    public DocAndView save() throws Exception {
        // The raw JSON params string is parsed into documents and removed from the context
        // document before getBean builds the bean. The parsed list is then set on the bean
        // directly.
        List<Document> params = DocumentUtil.jsonArray2docs(RequestUtil.getContextDocument().getString("params"));
        RequestUtil.getContextDocument().remove("params");
        P_ProcedureConfigEntry procedureConfigEntry = (P_ProcedureConfigEntry) RequestUtil.getBean(P_ProcedureConfigEntry.class);
        procedureConfigEntry.setParams(params);
        dao.save(procedureConfigEntry);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "列出指定数据源中数据库的存储过程列表", method = "POST", url = "/db/listprocedures")
    @Params(@Param(id = "dbConnId", name = "数据源的Id", required = true))
    public DocAndView listProcedures(String dbConnId) throws Exception {

        // Procedure names come from the connection's metadata for the chosen data source.
        Connection conn = RdbUtil.getConnection(dbConnId);
        List<Document> docs = RdbMetaDataUtil.getProcedures(conn);
        List<Document> pdocs = new ArrayList<>();
        HashSet<String> proSets = new HashSet<>();
        for (Document doc : docs) {
            // Anything after the first semicolon is dropped, so "p_sum;1" becomes "p_sum".
            // Metadata rows that differ only in that suffix then collapse into one name.
            String procedureName = StringUtils.substringBefore((doc.getString("PROCEDURE_NAME")),
                    ";");
            // The metadata document is reused as the output row, and only the procedureName key is
            // kept.
            doc.clear();
            // The set keeps only the first row for each name, so the list has no duplicates.
            if (!proSets.contains(procedureName)) {
                doc.put("procedureName", procedureName);
                pdocs.add(doc);
            }
            proSets.add(procedureName);
        }
        return ViewUtil.getJsonView(pdocs);
    }

    @RestConfig(configName = "列出指定存储过程的所有参数", method = "POST", url = "/db/listparams")
    @Params({
            @Param(id = "dbConnId", name = "数据源的Id", required = true),
            @Param(id = "procedureName", name = "存储过程名称", required = true)})
    public DocAndView listProceduresParams(String dbConnId, String procedureName)
            throws Exception {
        Connection conn = RdbUtil.getConnection(dbConnId);
        List<Document> docs = RdbMetaDataUtil.getProcedures(conn);
        int i = 0;
        List<Document> paramsDocs = new ArrayList<>();
        for (Document doc : docs) {
            String procedureNameItem = StringUtils.substringBefore((doc.getString("PROCEDURE_NAME")),
                    ";");
            // Names are compared without case, after the same semicolon trimming as in
            // listProcedures.
            if (procedureNameItem.equalsIgnoreCase(procedureName)) { //名称相同
                // i counts only matching rows, starting at 1. It becomes both fieldNum and id, so
                // the third matching parameter gets fieldNum 3. The executor later uses fieldNum
                // as the JDBC parameter index.
                i++;
                Document paramDoc = new Document();
                paramDoc.put("fieldId",
                        DocumentUtil.getString(doc, "COLUMN_NAME").replace("@", ""));
                paramDoc.put("fieldName",
                        DocumentUtil.getString(doc, "COLUMN_NAME").replace("@", ""));
                int columnType = DocumentUtil.getInteger(doc, "COLUMN_TYPE");
                paramDoc.put("inoutType",
                            columnType == 1 ? "IN" : (columnType == 2 ? "INOUT" : "OUT"));
                // Every discovered parameter starts with type "string". The executor reads this
                // fieldType when it converts output values.
                paramDoc.put("fieldType","string");
                paramDoc.put("fieldNum",i);
                paramDoc.put("id",i);
                paramsDocs.add(paramDoc);
            }
        }
        return ViewUtil.getJsonView(paramsDocs);
    }

    @RestConfig(configName = "分页查询", method = "GET", url = "/listByPage")
    @Params({
            @Param(id = "appId", name = "应用appId", required = true)
    })
    public DocAndView listByPage(String appId) throws Exception {
        Bson filters = Filters.eq("appId", appId);
        IBasePageBean<P_ProcedureConfigEntry> pageBean = dao.listByPage(filters);
        // Each row's serviceCount is the number of published APIs whose procedureId equals this
        // configuration's id. One count query runs per row on the page.
        for (P_ProcedureConfigEntry procedureConfigEntry : pageBean.getPageBeans()) {
            procedureConfigEntry.setServiceCount(String.valueOf(actionDao.getCountByFilters(
                    Filters.eq("procedureId", procedureConfigEntry.getId()))));
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "根据存储过程发布API", method = "POST", url = "/generateService")
    @Params({
            @Param(id = "produceId", name = "存储过程的配置id", required = true)
    })
    public DocAndView generateAPI() throws Exception {
        String appId = RequestUtil.getString("appId");
        String produceId = RequestUtil.getString("produceId");
        String url = RequestUtil.getString("ServiceUrl");
        String serviceName = RequestUtil.getString("ServiceName");
        String method = RequestUtil.getString("MethodType");
        // requestBodyFlag is true only for the exact text "true".
        boolean requestBodyFlag = RequestUtil.getString("requestBodyFlag").equals("true");
        P_ProcedureConfigEntry procedureConfigEntry = dao.getById(produceId);
        if (procedureConfigEntry == null) {
            return ViewUtil.getErrorView("存储过程不存在!");
        }

        List<Document> params = procedureConfigEntry.getParams();
        // The same URL with the same HTTP method cannot be published twice. The check runs before
        // anything is built or saved.
        if (actionDao.isExistByMapUrlAndMethodType(url, method)) {
            return ViewUtil.getErrorView("API的URL已经存在,发布失败!");
        }

        // The bean id is the executor's simple class name, which matches the beanId declared in
        // its BeanConfig. Together with executeProcedure, this routes calls to the new API into
        // that method.
        String beanId = ProcedureExecuterRest.class.getSimpleName();
        String beanMethodName = "executeProcedure";
        P_ActionUrlConfigEntry serviceObj = new P_ActionUrlConfigEntry();
        // The configuration id stored here is what executeProcedure later reads back through the
        // service config.
        serviceObj.setProcedureId(produceId);
        serviceObj.setProduces("application/json;charset=utf-8");
        serviceObj.setEffectiveUser("");
        serviceObj.setMockResponseConfigId("");
        serviceObj.setState("1");
        serviceObj.setCategoryId("");
        serviceObj.setRemark("");
        serviceObj.setAppId(appId);
        serviceObj.setMapUrl(url);
        serviceObj.setConfigName(serviceName);
        serviceObj.setConfigType("REST");
        serviceObj.setMethodType(method);
        serviceObj.setBeanId(beanId);
        serviceObj.setBeanMethodName(beanMethodName);
        serviceObj.setTransaction(true);
        serviceObj.setLogType(1);
        serviceObj.setScsPlugConfig("");
        serviceObj.setRequestBodyFlag(requestBodyFlag);
        serviceObj.setResponseSample("");
        serviceObj.setRemark("");
        // The API's configId is a new serial number generated for this appId under the "API" key.
        serviceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(appId, "API"));
        List<P_ActionUrlParamsConfigEntry> paramsBeans = new ArrayList<>();
        for (Document paramDoc : params) {
            // Only IN and INOUT parameters become request parameters. OUT values are returned by
            // the procedure rather than sent by the caller.
            if (paramDoc.getString("inoutType").equals("IN") || paramDoc.getString("inoutType").equals("INOUT")) {//取入参
                P_ActionUrlParamsConfigEntry paramsConfigObj = new P_ActionUrlParamsConfigEntry();
                paramsConfigObj.setFieldId(paramDoc.getString("fieldId"));
                paramsConfigObj.setFieldName(paramDoc.getString("fieldName"));
                paramsConfigObj.setFieldType(paramDoc.getString("fieldType"));
                // The stored fieldValue becomes the sample value. The executor also falls back to
                // this value when a request leaves the parameter blank.
                paramsConfigObj.setSampleValue(paramDoc.getString("fieldValue"));
                paramsConfigObj.setValidateBeanId("");
                paramsConfigObj.setValidateBeanId("");
                paramsConfigObj.setTip("");
                paramsConfigObj.setBreakFlag(true);
                paramsConfigObj.setRequired(true);
                // Each generated parameter is required and is read from the query string.
                paramsConfigObj.setIn("query");
                paramsConfigObj.setMaxLength(0);
                paramsBeans.add(paramsConfigObj);
            }
        }
        serviceObj.setParamsBeans(paramsBeans);
        // Saving passes a short operation label and description along with the new API definition.
        actionDao.save(serviceObj, "发布API", "从存储过程中创建API");

        return ViewUtil.getSuccessView("发布成功");
    }

}
