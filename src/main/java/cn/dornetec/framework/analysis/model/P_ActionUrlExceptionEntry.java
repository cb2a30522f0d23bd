/*
 * Holds one exception log record: the request URL and its mapped URL config, the exception message
 * and the context's collected messages, date and hour, server, system, trace and span ids,
 * department, inbound params, body, headers, referer and tags. The class annotations bind it to
 * connection "logClient", database "LOGDB" and table "P_ActionUrlAccessLog", and it inherits
 * shared record fields from BaseEntry. saveExceptionLog fills it through the setters and passes it
 * as the second argument of the log DAO's saveLog.
 */
package cn.dornetec.framework.analysis.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

@DBConn(value="logClient")
@DBName(name="LOGDB")
@Table(name="P_ActionUrlAccessLog")
public class P_ActionUrlExceptionEntry extends BaseEntry{
    //请求Url
    private String requestUrl;
    //接口配置的映射Url
    private String actionMapUrl;
    /**
     * Taken from the URL config's id; it is empty for calls with no URL config, which use the
     * system-internal placeholder.
     */
    private String actionUrlId;
    //请求方式post,get等
    private String methodType;
    /**
     * Comes from the exception's getMessage, so it can be null.
     */
    private String exceptionMsg;
    /**
     * Holds the request context's collected exception messages, each prefixed with "\n", rather
     * than a Java stack trace.
     */
    private String exceptionTrace;
    /**
     * Day in "yyyy-MM-dd" form; exceptionHour holds the two-digit hour ("HH"), so records can be
     * grouped by day and by hour.
     */
    private String exceptionDate;
    private String exceptionHour;
    //请求服务器
    private String serverId;
    private String serverIP;
    private String systemId;
    private String traceId;
    //当前执行方法id号
    private String spanId;
    /*
     * 日记类型
     * 1异常日记
     */
    private String logType="1";
    /**
     * Starts empty; saveExceptionLog overwrites it with the user's department code when a user
     * context exists.
     */
    private String deptCode="";

    /**
     * Filled as "Get请求参数:... Post请求参数:..." plain text, not JSON, and only when a context document
     * exists.
     */
    private String inParams;
    /**
     * Bodies longer than 60000 characters are replaced by a length message before being stored
     * here.
     */
    private String inRequestBody;
    /**
     * JSON of the request headers, with identitytoken replaced by "***" when masking is on.
     */
    private String inHeaderStr;
    private String referer;
    private List<String> tags;

    
    public String getDeptCode() {
        return deptCode;
    }
    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }
    public String getLogType() {
        return logType;
    }
    public void setLogType(String logType) {
        this.logType = logType;
    }
    public String getReferer() {
        return referer;
    }
    public void setReferer(String referer) {
        this.referer = referer;
    }
    /**
     * Returns the stored list itself, so adding to it changes this record's tags.
     */
    public List<String> getTags() {
        return tags;
    }
    public void setTags(List<String> tags) {
        this.tags = tags;
    }
    public String getInRequestBody() {
        return inRequestBody;
    }
    public void setInRequestBody(String inRequestBody) {
        this.inRequestBody = inRequestBody;
    }
    public String getInHeaderStr() {
        return inHeaderStr;
    }
    public void setInHeaderStr(String inHeaderStr) {
        this.inHeaderStr = inHeaderStr;
    }
    public String getSpanId() {
        return spanId;
    }
    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }
    public String getTraceId() {
        return traceId;
    }
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
    public String getSystemId() {
        return systemId;
    }
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
    public String getServerIP() {
        return serverIP;
    }
    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }
    public String getServerId() {
        return serverId;
    }
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    public String getExceptionTrace() {
        return exceptionTrace;
    }
    public void setExceptionTrace(String exceptionTrace) {
        this.exceptionTrace = exceptionTrace;
    }
    public String getActionUrlId() {
        return actionUrlId;
    }
    public void setActionUrlId(String actionUrlId) {
        this.actionUrlId = actionUrlId;
    }
    public String getRequestUrl() {
        return requestUrl;
    }
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
    public String getActionMapUrl() {
        return actionMapUrl;
    }
    public void setActionMapUrl(String actionMapUrl) {
        this.actionMapUrl = actionMapUrl;
    }
    public String getInParams() {
        return inParams;
    }
    public void setInParams(String inParams) {
        this.inParams = inParams;
    }
    public String getMethodType() {
        return methodType;
    }
    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }
    public String getExceptionMsg() {
        return exceptionMsg;
    }
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }
    public String getExceptionDate() {
        return exceptionDate;
    }
    public void setExceptionDate(String exceptionDate) {
        this.exceptionDate = exceptionDate;
    }
    public String getExceptionHour() {
        return exceptionHour;
    }
    public void setExceptionHour(String exceptionHour) {
        this.exceptionHour = exceptionHour;
    }
}
