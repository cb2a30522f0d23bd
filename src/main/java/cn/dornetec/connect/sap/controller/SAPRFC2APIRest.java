/*
 * Serves a configured SAP RFC call as a REST endpoint. The service config's connecter id selects
 * an RFC entry that names the data source, the function and the input, table and output parameter
 * lists. The request context, merged with the JSON body, feeds an optional input rule and then the
 * RFC's import and table parameters. The function runs inside a JCo context, and export and table
 * results are gathered under alias keys. The optional output rule then checks that result before
 * it is returned as JSON. runSapRule loads or compiles the rule class and dispatches to its
 * request or response hook.
 */
package cn.dornetec.connect.sap.controller;

import cn.dornetec.connect.sap.base.ISAPBaseEvent;
import cn.dornetec.connect.sap.dao.IConnectSapRFCDao;
import cn.dornetec.connect.sap.dao.ISAPConnectRuleDao;
import cn.dornetec.connect.sap.model.ConnectSapRFCEntry;
import cn.dornetec.connect.sap.model.P_SAPConnectRuleEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.sap.SAPConnUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 执行SAP RFC
 *
 */
@BeanConfig(appId="sapconnect", beanId="SAPRFC2APIRest",beanType="Controller",beanName="执行SAP RFC",
        autowired=true,singleton=true,hotMode=true)
public class SAPRFC2APIRest {
    // -----------------------------------------------------------------注入bean----------------------------------------------------------
    private IConnectSapRFCDao sapdao;
    /**
     * Supplies the rule that runSapRule loads by ruleId.
     */
    private ISAPConnectRuleDao ruleDao;

    // -----------------------------------------------------------------对外提供的方法----------------------------------------------------------


    @RestHelp("通过Restful API调用RFC函数")
    public DocAndView execute() throws Exception{
        // Collects every output value under its alias key; this is the document returned on
        // success.
        Document returnDoc = new Document();
        // 请求上下文,合并请求体中的参数
        Document requestDoc = AppContext.getContextDocument();
        // The body's JSON keys are put over the context document, so a body key replaces a context
        // value of the same name.
        String requestBody = AppContext.getRequestBody();
        if(StringUtils.isNotBlank(requestBody)){
            requestDoc.putAll(JsonUtil.json2doc(requestBody));
        }
        // The connecter id of the service config serving this request picks which RFC entry is
        // run.
        String connecterId = AppContext.getServiceConfig().getConnecterId();
        ConnectSapRFCEntry connectSapRFCEntry = this.sapdao.getById(connecterId);
        if(connectSapRFCEntry==null){
            return ViewUtil.getErrorView("RFC的配置不存在!");
        }
        String dbConnId = connectSapRFCEntry.getDataSourceId();
        String functionId = connectSapRFCEntry.getFunctionId();
        List<Document> inputParamsDocs = connectSapRFCEntry.getInParamsDocs();
        List<Document> tableParamsDocs = connectSapRFCEntry.getTableParamsDocs();

        // The input rule runs before any SAP connection is made, so a failing rule means SAP is
        // never called. A null result becomes an error view, an error view is returned as it is,
        // and any other view is ignored.
        String ruleId = connectSapRFCEntry.getRuleId();
        if(StringUtils.isNotBlank(ruleId)) {
            DocAndView dv = this.runSapRule(ruleId, requestDoc, 0);
            if(dv==null) {
                return ViewUtil.getErrorView("输入规则执行异常!");
            }else if(dv.getIsError()){
                return dv;
            }
        }

        //(1)连接SAP;
        JCoDestination destination = SAPConnUtil.connect(dbConnId);
        //(2)调用SAP函数;
        JCoFunction function = SAPConnUtil.getFunction(functionId,destination);
        //(3)输入参数;
        JCoParameterList importList = function.getImportParameterList();

        try{
            // Each input entry maps a request key to an RFC import parameter. For example,
            // paramsId ORDER_NO with alias orderNo reads requestDoc.orderNo and sets ORDER_NO;
            // with a blank alias it reads requestDoc.ORDER_NO.
            for(Document inputParamsDoc : inputParamsDocs) {
                String paramsType = inputParamsDoc.getString("paramsType");//参数类型
                String paramsId = inputParamsDoc.getString("paramsId");//参数ID,RFC本身的参数ID
                String paramsAliasId = inputParamsDoc.getString("paramsAliasId");//参数别名ID
                String paramsValue = inputParamsDoc.getString("paramsValue");//参数默认值
                if (StringUtils.isBlank(paramsAliasId)) {
                    paramsAliasId = paramsId;
                }
                if (paramsType.equals("structure")) {
                    // A structure value may arrive as a JSON string, which is parsed, or as an
                    // embedded Document. If the request lacks it, a non-blank default JSON in
                    // paramsValue is used, and each key then sets the structure field of that
                    // name.
                    Document structureDoc = requestDoc.get(paramsAliasId) instanceof String ? JsonUtil.json2doc(requestDoc.getString(paramsAliasId)) : (Document) requestDoc.get(paramsAliasId);
                    if (structureDoc == null && StringUtils.isNotBlank(paramsValue)) {
                        structureDoc = JsonUtil.json2doc(paramsValue);
                    }
                    JCoStructure jcoStructure = importList.getStructure(paramsId);
                    if (structureDoc != null) {
                        for (String key : structureDoc.keySet()) {
                            jcoStructure.setValue(key, structureDoc.get(key));
                        }
                    }
                } else if (paramsType.equals("table")) {
                    // Import table parameters are filled only when the request holds the alias
                    // key, with one appended row per supplied row Document.
                    if (requestDoc.containsKey(paramsAliasId)) {
                        JCoTable jcoTable = importList.getTable(paramsId);
                        List<Document> inputTableRows = getTableRows(requestDoc, paramsAliasId);
                        if (inputTableRows != null) {
                            for (Document rowItem : inputTableRows) {
                                jcoTable.appendRow();
                                for (String key : rowItem.keySet()) {
                                    jcoTable.setValue(key, rowItem.get(key));
                                }
                            }
                        }
                    }
                } else {
                    // For plain parameters the request value wins over the configured default; if
                    // both are absent, the parameter is left unset.
                    if (requestDoc.containsKey(paramsAliasId)) {
                        importList.setValue(paramsId, requestDoc.get(paramsAliasId));

                    } else if (StringUtils.isNotBlank(paramsValue)) {
                        importList.setValue(paramsId, paramsValue);
                    }
                }
            }
            //(5)输入TABLE参数;
            JCoParameterList jcoInParameterList = function.getTableParameterList();
            // Table-area entries typed "output" are skipped here, and any other type is filled
            // from the request the same way as import tables.
            for (Document tableParamsDoc : tableParamsDocs) {
                String tableName = tableParamsDoc.getString("paramsId");
                String paramType = tableParamsDoc.getString("paramsType");
                String paramsAliasId = tableParamsDoc.getString("paramsAliasId");
                if (StringUtils.isBlank(paramsAliasId)) {
                    paramsAliasId = tableName;
                }
                if(paramType.equalsIgnoreCase("output")){//输出表区的参数略过
                    continue;
                }
                if (requestDoc.containsKey(paramsAliasId)) {
                    JCoTable jcoTable = jcoInParameterList.getTable(tableName);
                    List<Document> inputTableRows = getTableRows(requestDoc, paramsAliasId);
                    if (inputTableRows != null) {
                        for (Document rowItem : inputTableRows) {
                            jcoTable.appendRow();
                            for (String key : rowItem.keySet()) {
                                jcoTable.setValue(key, rowItem.get(key));
                            }
                        }
                    }
                }
            }
            //(4)执行SAP函数;
            JCoContext.begin(destination);
            // JCoContext.begin is called before execute so the call runs in a stateful session on
            // this destination; the finally block ends it.
            function.execute(destination);
            //(6)获得返回参数;接口参数：EXPORT类型普通参数
            JCoParameterList output = function.getExportParameterList();
            List<Document> outputParamsDocc = connectSapRFCEntry.getOutParamsDocs();
            // Export parameters are read back by paramsId and stored under their alias, with the
            // same blank-alias fallback as the inputs.
            for(Document outputParamsDoc : outputParamsDocc){
                String paramsId = outputParamsDoc.getString("paramsId");
                String paramsType = outputParamsDoc.getString("paramsType");
                String paramsAliasId = outputParamsDoc.getString("paramsAliasId");
                if (StringUtils.isBlank(paramsAliasId)) {
                    paramsAliasId = paramsId;
                }
                if(paramsType.equalsIgnoreCase("structure")){
                    Document structureItemDoc = new Document();
                    JCoStructure jcoStructure = output.getStructure(paramsId);
                    // A structure is copied field by field through its metadata index, so every
                    // field appears in the result even when no value was set.
                    for(int i = 0; i < jcoStructure.getMetaData().getFieldCount(); i++){
                        String fieldId = jcoStructure.getMetaData().getName(i);
                        Object fieldValue = jcoStructure.getValue(i);
                        structureItemDoc.put(fieldId,fieldValue);
                    }
                    returnDoc.put(paramsAliasId,structureItemDoc);
                }else if(paramsType.equalsIgnoreCase("table")) {
                    List<Document> tableOutDocs = new ArrayList<Document>();
                    JCoTable jcoTable = output.getTable(paramsId);
                    // setRow moves the table cursor, and iterating the table then yields the
                    // fields of that current row, giving one Document per row.
                    for (int i = 0; i < jcoTable.getNumRows(); i++) {
                        jcoTable.setRow(i);
                        Document rowdoc = new Document();
                        for (JCoField fld : jcoTable) {
                            rowdoc.put(fld.getName(), fld.getValue());
                        }
                        tableOutDocs.add(rowdoc);
                    }
                    returnDoc.put(paramsAliasId,tableOutDocs);
                }else{
                    returnDoc.put(paramsAliasId,output.getValue(paramsId));
                }
            }
            //(7)获得返回参数;接口参数:Table表格取值
            if(tableParamsDocs.size()>0){
                JCoParameterList tableOutput = function.getTableParameterList();
                for(Document tableParamsDoc : tableParamsDocs){
                    List<Document> tableOutDocs = new ArrayList<Document>();
                    String tableName = tableParamsDoc.getString("paramsId");
                    String paramType = tableParamsDoc.getString("paramsType");
                    String paramsAliasId = tableParamsDoc.getString("paramsAliasId");
                    if (StringUtils.isBlank(paramsAliasId)) {
                        paramsAliasId = tableName;
                    }
                    if(paramType.equalsIgnoreCase("input")){//输入表区的参数略过
                        continue;
                    }
                    JCoTable jcoTable = tableOutput.getTable(tableName);
                    for(int i = 0; i < jcoTable.getNumRows(); i++){
                        jcoTable.setRow(i);
                        Document rowdoc = new Document();
                        for (JCoField fld: jcoTable){
                            rowdoc.put(fld.getName(), fld.getValue());
                        }
                        tableOutDocs.add(rowdoc);
                    }
                    returnDoc.put(paramsAliasId,tableOutDocs);
                }
            }
            if(StringUtils.isNotBlank(ruleId)) {
                // The output rule sees the assembled returnDoc. Only a null or error view changes
                // the response; otherwise returnDoc itself is returned, not the rule's view.
                DocAndView dv = this.runSapRule(ruleId, returnDoc, 1);
                if(dv==null) {
                    return ViewUtil.getErrorView("输出规则执行异常!");
                }else if(dv.getIsError()){
                    return dv;
                }
            }
        }catch (Exception e){
            throw e;
        }finally {
            // This runs for the early returns inside the try as well as for exceptions, so every
            // path that reaches the try ends the stateful context.
            JCoContext.end(destination);
        }

        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Runs a rule's request hook (action 0) or response hook (action 1) with paramDoc. It returns
     * null when the rule does not exist, when loading or compiling the class yields nothing, or
     * when action is any other value.
     */
    public DocAndView runSapRule(String ruleId,Document paramDoc,int action) throws Exception {
        DocAndView dv =null;
        P_SAPConnectRuleEntry ruleConfig = this.ruleDao.getByRuleId(ruleId);
        if(ruleConfig!=null){
            String code = ruleConfig.getRuleCode();
            String classPath = ruleConfig.getClassPath();
            // A rule with a blank classPath cannot be loaded or compiled, so it throws instead of
            // returning null.
            if(!StringUtils.isNotBlank(classPath)){
                throw new Exception(ruleConfig.getRuleName()+"的属性中没有指定classPath,退出执行!");
            }
            ISAPBaseEvent scrpitNodeEvent;
            //插件类名在本地存在的话,会优先本地加载,否则编译规则代码
            if(ClassLoaderUtil.getClassFile(classPath)!=null){
               scrpitNodeEvent = (ISAPBaseEvent) ClassLoaderUtil.loadClassForDevModel(classPath,"");
            }else{
                scrpitNodeEvent = (ISAPBaseEvent) ClassLoaderUtil.javaCodeToObject(classPath, code, false);
            }
            // A null instance is only logged, and the resulting null return is turned into an
            // error view by execute.
            if(scrpitNodeEvent==null){//规则代码编译失败
                LogUtil.info("错误:规则代码编译失败"+ruleId);
            }else if(action==0){
                dv = scrpitNodeEvent.request(paramDoc);
            }else if(action==1){
                dv = scrpitNodeEvent.response(paramDoc);
            }

        }else{
            LogUtil.info("错误:规则不存在"+ruleId);
        }
        return dv;
    }

    //表参数可以是JSON数组,也可以是请求参数中的JSON字符串
    private static List<Document> getTableRows(Document requestDoc, String paramsAliasId) {
        // A string value is parsed as a JSON array of rows, and any other value is read as a list
        // of Documents.
        return requestDoc.get(paramsAliasId) instanceof String ? JsonUtil.jsonArray2docs(requestDoc.getString(paramsAliasId)) : requestDoc.getList(paramsAliasId, Document.class);
    }
}
