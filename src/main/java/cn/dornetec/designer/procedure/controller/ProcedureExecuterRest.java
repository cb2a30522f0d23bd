/*
 * Runs the stored procedure linked to the API that is currently being served, through a JDBC
 * CallableStatement. It finds the procedure configuration through the service config's procedureId
 * and builds a JDBC call string from its parameter list. It binds inputs from the request, or from
 * stored defaults, registers outputs as VARCHAR, executes, and collects result sets and output
 * values into one JSON document. SQL and other errors are caught and reported in the response with
 * state false, and the result set, statement and connection are closed in the finally block.
 */
package cn.dornetec.designer.procedure.controller;

import cn.dornetec.designer.procedure.dao.IProcedureConfigEntryDao;
import cn.dornetec.designer.procedure.model.P_ProcedureConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ProcedureExecuterRest", beanName = "存储过程执行器", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ProcedureExecuterRest {
    /**
     * Looks up the procedure configuration by the id linked to the current API.
     */
    private IProcedureConfigEntryDao procedureConfigEntryDaoo;

    public DocAndView executeProcedure() throws Exception {
        Document returnDoc = new Document();
        // The procedure id comes from the service config of the API being called, set when the API
        // was published.
        String produceId = AppContext.getServiceConfig().getProcedureId();
        P_ProcedureConfigEntry procedureConfigEntry = procedureConfigEntryDaoo.getById(produceId);
        if (procedureConfigEntry == null) {
            return ViewUtil.getErrorView("绑定的存储过程不存在!");
        }

        List<Document> params = procedureConfigEntry.getParams();
        List<Document> inParamsDocs = new ArrayList<>();
        List<Document> outParamsDocs = new ArrayList<>();
        List<Document> returnParamsDocs = new ArrayList<>();

        // Parameters are sorted by inoutType. INOUT goes into both the input and output lists, and
        // "RETURE" into both the return and output lists, so it is read back like any other
        // output.
        for (Document paramDoc : params) {
            if (paramDoc.getString("inoutType").equals("IN")) {//取入参
                inParamsDocs.add(paramDoc);
            } else if (paramDoc.getString("inoutType").equals("OUT")) {
                outParamsDocs.add(paramDoc);
            } else if (paramDoc.getString("inoutType").equals("INOUT")) {
                inParamsDocs.add(paramDoc);
                outParamsDocs.add(paramDoc);
            } else if (paramDoc.getString("inoutType").equals("RETURE")) {
                returnParamsDocs.add(paramDoc);
                outParamsDocs.add(paramDoc);
            }
        }

        String functionName = "";
        String procedureParams = "";
        String procedureName = procedureConfigEntry.getProcedureId();
        String dbConnId = procedureConfigEntry.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        // A procedureId already wrapped in braces is used as the full call string. Otherwise one
        // is built from the name and the parameter count.
        if (!((procedureName.startsWith("{")) && (procedureName.endsWith("}")))) {
            for (Document paramDoc : params) {
                //返回值参数在{? = call ...}的等号前面
                if (returnParamsDocs.contains(paramDoc)) {
                    continue;
                }
                if (StringUtils.isBlank(procedureParams)) {
                    procedureParams = "?";
                } else {
                    procedureParams += ",?";
                }
            }
            // With no placeholders the parentheses are left off entirely, giving "{call p}".
            if (StringUtils.isNotBlank(procedureParams)) {
                procedureParams = "(" + procedureParams + ")";
            }
            functionName = "{" + (returnParamsDocs.isEmpty() ? "" : "? = ") + "call " + procedureName + procedureParams + "}";
        } else {
            functionName = procedureName;
        }

        ResultSet rs = null;
        CallableStatement pstmt = null;

        try {
            pstmt = conn.prepareCall(functionName);
            for (Document inDoc : inParamsDocs) {
                // fieldNum is used directly as the 1-based JDBC parameter index, so it has to
                // match the placeholder positions in the call string.
                int parameterIndex = DocumentUtil.getInteger(inDoc, "fieldNum");
                String fieldId = DocumentUtil.getString(inDoc, "fieldId");
                String fieldValue = RequestUtil.getString(fieldId);
                // A blank request value falls back to the stored fieldValue default. The value is
                // always bound as a string through setObject.
                if (StringUtils.isBlank(fieldValue)) {
                    fieldValue = DocumentUtil.getString(inDoc, "fieldValue");
                }
                pstmt.setObject(parameterIndex, fieldValue);
            }
            for (Document outDoc : outParamsDocs) {
                int parameterIndex = DocumentUtil.getInteger(outDoc, "fieldNum");
                // Every output, including INOUT and return parameters, is registered as VARCHAR
                // and converted afterwards according to its fieldType.
                pstmt.registerOutParameter(parameterIndex, java.sql.Types.VARCHAR);
            }
            // An isResult of "1" means the procedure returns rows. That flag picks executeQuery
            // and, below, enables reading the result sets.
            if (procedureConfigEntry.getIsResult().equalsIgnoreCase("1")) {
                pstmt.executeQuery();
            } else {
                pstmt.execute();
            }

            List<Document> datadocs = null;
            if (procedureConfigEntry.getIsResult().equalsIgnoreCase("1")) {
                rs = pstmt.getResultSet();
                if (rs != null) {
                    datadocs = RdbUtil.resultSet2Docs(rs);
                    returnDoc.put("total", datadocs.size());
                    returnDoc.put(ViewUtil.getResultCodeId(), 0);
                    returnDoc.put(AppContext.getResponseDataKey(), datadocs);
                }
                int r = 0;
                // Extra result sets are numbered from 1: with two sets, the response holds total
                // and the data key for the first, then total_1 and the data key with suffix _1 for
                // the second.
                while (pstmt.getMoreResults()) {
                    r++;
                    rs = pstmt.getResultSet();
                    datadocs = RdbUtil.resultSet2Docs(rs);
                    returnDoc.put("total_" + r, datadocs.size());
                    returnDoc.put(ViewUtil.getResultCodeId(), 0);
                    returnDoc.put(AppContext.getResponseDataKey() + "_" + r, datadocs);
                }

            }
            for (Document outDoc : outParamsDocs) {
                int parameterIndex = DocumentUtil.getInteger(outDoc, "fieldNum");
                String fieldId = DocumentUtil.getString(outDoc, "fieldId");
                String fieldType = DocumentUtil.getString(outDoc, "fieldType");
                // An output's value is stored under its fieldId, after the response's data and
                // total keys have been filled.
                Object outValue = pstmt.getObject(parameterIndex);

                // The text value is converted by fieldType, without regard to case. Unknown types
                // keep the value as returned. "boolean" is true only for "true". A parse failure,
                // such as "abc" with type int, ends in the generic catch with code 500.
                if (outValue == null) {
                    // a null output parameter is returned as null
                } else if (fieldType.equalsIgnoreCase("int"))
                    outValue = Integer.parseInt(outValue.toString());
                else if (fieldType.equalsIgnoreCase("long"))
                    outValue = Long.parseLong(outValue.toString());
                else if (fieldType.equalsIgnoreCase("float"))
                    outValue = Float.parseFloat(outValue.toString());
                else if (fieldType.equalsIgnoreCase("double"))
                    outValue = Double.parseDouble(outValue.toString());
                else if (fieldType.equalsIgnoreCase("boolean"))
                    outValue = (outValue.toString().equalsIgnoreCase("true"));

                returnDoc.put(fieldId, outValue);
            }

            returnDoc.put("state", true);
        } catch (SQLException e) {
            returnDoc.put("state", false);
            // For SQL errors the result code is the database's vendor error code, and msg is the
            // exception message.
            returnDoc.put(ViewUtil.getResultCodeId(), e.getErrorCode());
            returnDoc.put("msg", e.getMessage());
        } catch (Exception e) {
            returnDoc.put("state", false);
            returnDoc.put(ViewUtil.getResultCodeId(), 500);
            // Other errors use result code 500 and put the exception object itself under msg.
            returnDoc.put("msg", e);
        } finally {
            if (rs != null) {
                RdbUtil.close(rs);
            }
            // the statement must be released even when no result set was read
            if (pstmt != null) {
                RdbUtil.close(pstmt);
            }
            // The connection is closed after the result set and statement, on both success and
            // failure.
            conn.close();
        }
        return ViewUtil.getJsonView(returnDoc);
    }
}
