/*
 * Builds API access log records and exception log records from the current request's context and
 * hands them to one writer DAO. The writer is chosen lazily from local config
 * "apilog.writer.type", fetched from BeanFactory and cached in a static field. saveAccessLog reads
 * AppContext and ServerContext state, works out the log type and how much request and response
 * detail to keep, attaches business tags from parserApiBuinessDataTag, then calls saveLog(logObj,
 * null). saveExceptionLog builds an exception entry and calls saveLog(null, exObj). Both methods
 * catch and log their own exceptions, so a logging failure is not passed on to the caller.
 */
package cn.dornetec.framework.analysis.service;

import cn.dornetec.framework.analysis.dao.IApiAccessLogDao;
import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.analysis.model.P_ActionUrlExceptionEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class APIAccessAndExceptionLog {
    /**
     * Cached on first use by getActionUrlAccessLogDao; apiAccessLogDao is cached the same way by
     * getApiAccessLogDao.
     */
    private static IActionUrlAccessLogDao actionUrlAccessLogDao = null;
    private static IApiAccessLogDao apiAccessLogDao = null;
    /**
     * Bean ids that getLogType treats as API calls (type "0") even when they belong to a core app.
     */
    private static Set<String> ApiBeanIds=CommonUtil.splitAsSet("ServiceRegisterRest,WebServiceForwardRest,DubboForwardRest,ESBExecuteProcessRest,ETLExecuteProcessRest,RestToWebServiceRest");
    /**
     * Read once at class load; any value other than "true" turns off masking of the identitytoken
     * header.
     */
    private static boolean encodeTokenStrFlag=ConfigUtil.getConfig("apilog.encode.identitytoken", "true").equals("true");
    /**
     * Zero disables request-body truncation; a non-numeric value makes Integer.parseInt throw
     * while the class is initialised.
     */
    private static int maxSaveRequestBodyLength=Integer.parseInt(ConfigUtil.getConfig("apilog.save.requestbody.maxlength", "0"));
    public static IApiAccessLogDao getApiAccessLogDao(){
        if(apiAccessLogDao==null){
            // Maps the short writer names to bean ids: "mongo" becomes DirectlyWrite2Mongodb,
            // "file" or "json" becomes DirectlyWrite2File, "rdb" becomes DirectlyWrite2rdb, and
            // any other value is used as the bean id unchanged.
            String logBeanId=ConfigUtil.getLocalConfig("apilog.writer.type", "mongo");
            if(logBeanId.equals("mongo"))logBeanId="DirectlyWrite2Mongodb";
            else 
            if(logBeanId.equals("file")||logBeanId.equals("json"))logBeanId="DirectlyWrite2File";
            else if(logBeanId.equals("rdb"))logBeanId="DirectlyWrite2rdb";
            apiAccessLogDao=(IApiAccessLogDao)BeanFactory.getBean(logBeanId);
        }
        return apiAccessLogDao;
    }

    public static IActionUrlAccessLogDao getActionUrlAccessLogDao(){
        if(actionUrlAccessLogDao==null){
            // Looked up by interface type rather than by a configured bean id.
            actionUrlAccessLogDao=(IActionUrlAccessLogDao)BeanFactory.getBean(IActionUrlAccessLogDao.class);
        }
        return actionUrlAccessLogDao;
    }
    
    private static P_ActionUrlConfigEntry getSystemActionUrlConfigEntry(){
        // Placeholder config for calls that have no URL config: log type 2, empty map URL and id,
        // named "系统内部调用".
        P_ActionUrlConfigEntry urlObj=new P_ActionUrlConfigEntry();
        urlObj.setAppId(AppContext.getAppId());
        urlObj.setLogType(2);
        urlObj.setMapUrl("");
        urlObj.setId("");
        urlObj.setConfigName("系统内部调用");
        return urlObj;
    }
    /**
     * 获取日记类型
     * 0接口日记,2核心系统日记,2.1用户保存操作,4登录日记
     * @param urlObj
     */
    public static String getLogType(P_ActionUrlConfigEntry urlObj){
        // Apps outside the core app set always get "0". For core apps the checks run in order:
        // LoginRest gives "4", the user-save URL gives "2.1", a bean in ApiBeanIds gives "0", and
        // anything else gives "2". A null beanId throws NullPointerException here.
        String appId=urlObj.getAppId();
        if(ServerContext.getCoreAppIds().contains(appId)){
            String beanId=urlObj.getBeanId();
            if(beanId.equals("LoginRest"))return "4";
            if(urlObj.getMapUrl().equals("/rest/core/org/user/save")){ 
                return "2.1";//用户保存操作
            }
            if(ApiBeanIds.contains(beanId))return "0";
            else return "2";
        }
        else return "0";
    }
    /**
     * Records one request in the access log, keeping full detail only when the level decided below
     * is 2 or debug is on; the start time is epoch milliseconds and the response header and body
     * are stored as given.
     */
    @SuppressWarnings("all")
    public static void saveAccessLog(String requestUrl,String requestMethod,String ip,P_ActionUrlConfigEntry urlObj,int success,String responseHader,String responseBody,long runTotalTime,String parentSpanId,String spanId,int responseCode,long startTime){
        try{
            if(urlObj==null)return;
            // Only URL configs whose log type is 1 or 2 are logged; every other value returns
            // without saving.
            if(urlObj.getLogType()!=1&&urlObj.getLogType()!=2)return;
            // Blank span ids fall back to the ones held in the request context.
            if(StringUtils.isBlank(parentSpanId))parentSpanId=AppContext.getParentSpandId();
            if(StringUtils.isBlank(spanId))spanId=AppContext.getSpanId();
            String rolesCode="";
            String deptCode="";
            if(AppContext.getUserContext()!=null){
                rolesCode=StringUtils.join(AppContext.getUserContext().getRolesCode(), ",");
                deptCode=AppContext.getUserContext().getDepartmentCode();
            }
            String runAppIds=ServerContext.getCurrentServerRunAppId();
            String appId=urlObj.getAppId();
            // runAppIds is a comma list; when it is blank, every app is logged.
            if(StringUtils.isNotBlank(runAppIds)&&!CommonUtil.splitAsList(runAppIds, ",").contains(appId)){
                //当前服务器不运行该appId时不记录日记
                return;
            }
            String exceptionLog="";
            // Each message gets a leading "\n", so a non-empty result starts with a newline.
            for(String msg:AppContext.getExceptionLog()){   
                exceptionLog+="\n"+msg;
            }
            Date accessDate=DateTimeUtil.getNowDate();
            P_ActionUrlAccessLogEntry logObj=new P_ActionUrlAccessLogEntry(); 
            logObj.setAppId(urlObj.getAppId());
            logObj.setAccessDate(DateTimeUtil.formatDateTime(accessDate, "yyyy-MM-dd"));
            logObj.setActionMapUrl(urlObj.getMapUrl());
            logObj.setActionUrlId(urlObj.getId());
            logObj.setActionName(urlObj.getConfigName());
            logObj.setSystemId(AppContext.getSystemId());
            logObj.setMethodType(requestMethod);
            logObj.setRequestUrl(requestUrl);
            logObj.setSuccess(String.valueOf(success));
            logObj.setRunTotalTime(runTotalTime);
            logObj.setUserId(AppContext.getUserId());
            logObj.setRolesCode(rolesCode);
            logObj.setIp(ip);
            logObj.setServerId(ServerContext.getCurrentServerId());
            logObj.setServiceName(ServerContext.getCurrentServiceName());
            logObj.setServerIP(ServerContext.getCurrentServerIP());
            logObj.setPort(ServerContext.getCurrentServerPort());
            logObj.setTraceId(AppContext.getTraceId());
            logObj.setParentSpanId(parentSpanId);
            logObj.setSpanId(spanId);
            logObj.setActionTime(DateTimeUtil.getNow());
            logObj.setUserName(AppContext.getUserName());
            logObj.setExceptionLog(exceptionLog);
            logObj.setDeptCode(deptCode);
            logObj.setParentServiceName(AppContext.getParentServiceName());
            logObj.setResponseCode(responseCode);
            // startTime is converted to "yyyy-MM-dd HH:mm:ss" as the time the request was
            // received, while actionTime is the time of logging.
            logObj.setReceiveTime(DateTimeUtil.long2dateString(startTime, "yyyy-MM-dd HH:mm:ss"));
            String logType=getLogType(urlObj);
            // apiSaveLogType starts as the config's level (1 or 2). A core-system ("2") POST is
            // raised to 2, so the inputs of write calls are kept. For example, config 1, core app,
            // bean not in ApiBeanIds, POST gives logType "2" and level 2.
            int apiSaveLogType=urlObj.getLogType();
            if(logType.equals("2")&&requestMethod.equalsIgnoreCase("post")){
                apiSaveLogType=2;
            }
            // Login records ("4") are dropped here, after the record has been built but before
            // anything is saved.
            if(logType.equals("4"))return;//过滤掉登录日记
            // User-save records are stored as type "2" but keep the config's own level, because
            // the POST rule above only matched "2".
            if(logType.equals("2.1")){//用户的保存修改操作
                logType="2";
                apiSaveLogType=urlObj.getLogType();
            }
            logObj.setLogType(logType);
            // Any response code other than 200 forces full detail; for example a GET with level 1
            // that returns 500 still keeps its params, body, headers and response.
            if(responseCode!=200)apiSaveLogType=2;
            //把后台接口请求URL记录
            if(AppContext.getBackendRequestUrl().size()>0&&logType.equals("0")){
                String backendUrl=StringUtils.join(AppContext.getBackendRequestUrl(),",");
                logObj.setBackendUrl(backendUrl);
            }
            // Operating system, device, browser and browser version are parsed from the request's
            // User-Agent header.
            UserAgent userAgent= UserAgent.parseUserAgentString(RequestUtil.getUserAgent());
            if(userAgent!=null){
                OperatingSystem os=userAgent.getOperatingSystem();
                logObj.setOsName(os.getName());
                logObj.setDeviceName(os.getDeviceType().getName());
                Browser browser=userAgent.getBrowser();
                logObj.setBrowserName(browser.getName());
                Version version=browser.getVersion(RequestUtil.getUserAgent());
                if(version!=null)logObj.setBrowserVersion(version.getVersion());
            }
            // The referer is read only when there is a current request.
            if(AppContext.getRequest()!=null){
               logObj.setReferer(RequestUtil.getHeaders().get("referer"));          
            }
            if(apiSaveLogType==2||AppContext.getDebug()){
                if(AppContext.getContextDocument()!=null)logObj.setInParams(JsonUtil.doc2Json(AppContext.getContextDocument()));
                if(urlObj.getRequestBodyFlag()){
                    // With a maximum of 10000 and a body of 15000 characters, a cutlength of 2000
                    // keeps the first 2000 characters; a cutlength of 0 stores "内容长度:15000"
                    // instead.
                    if(maxSaveRequestBodyLength>0&&AppContext.getRequestBody().length()>maxSaveRequestBodyLength){
                        int cutlength=Integer.parseInt(ConfigUtil.getConfig("apilog.save.requestbody.cutlength","0"));
                        if(cutlength>0)logObj.setInRequestBody(AppContext.getRequestBody().substring(0, cutlength));
                        else logObj.setInRequestBody("内容长度:"+AppContext.getRequestBody().length());
                    }else logObj.setInRequestBody(AppContext.getRequestBody());
                }
                HashMap<String,String> headers=RequestUtil.getHeaders();
                // The masked value is put into the headers map before it is turned into JSON, so
                // the stored header string shows "***" for the token.
                if(encodeTokenStrFlag)headers.put("identitytoken", "***");
                logObj.setInHeaderStr(JsonUtil.map2json(headers));
                logObj.setResponseHeaderStr(responseHader);
                logObj.setResponseBody(responseBody);
            }
            // Context tags come first, then the config's comma-separated tags are appended to that
            // same list.
            logObj.setTags(AppContext.getLogTags());
            logObj.getTags().addAll(CommonUtil.splitAsList(urlObj.getTags(),","));
            logObj.setId(DocumentUtil.getNewDocumentId());
            // Runs after the response body is set; when full detail is off the response body is
            // not set, so response tags resolve against an empty document.
            logObj.setBusinessDataTags(parserApiBuinessDataTag(urlObj,logObj));
            getApiAccessLogDao().saveLog(logObj,null);
        }catch(Exception e){
            ExceptionUtil.log(e);
            LogUtil.info("接口调用日记保存出错!");
        }
    }
    //解析XML时不加载外部实体
    private static org.dom4j.Document parseXml(String xml) throws Exception{
        // read throws on malformed XML; the caller's catch turns that into an error result.
        SAXReader reader=new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xml));
    }
    //解析业务关键字段
    @SuppressWarnings({ "all", "unused" })
    private static String parserApiBuinessDataTag(P_ActionUrlConfigEntry urlObj,P_ActionUrlAccessLogEntry logObj){
        try{
            String buinessDataTag=urlObj.getBusinessDataTagConfigs();
            if(StringUtils.isBlank(buinessDataTag)||buinessDataTag.equals("[]"))return "";
            Document returnDoc=new Document();
            List<Document> buinessDataTagDocs=JsonUtil.jsonArray2docs(buinessDataTag);
            // RestToWebService: the request body is XML read by XPath, and the response is parsed
            // as JSON only when it looks like a {...} object; otherwise it stays an empty
            // document.
            if(urlObj.getConfigType().equalsIgnoreCase("RestToWebService")){
               String reqxmlbody=AppContext.getRequestBody().trim();
               org.dom4j.Document xmlreqdoc=parseXml(reqxmlbody);
               
               Document responseDoc=new Document();
               String responseBody=logObj.getResponseBody();
               if(StringUtils.isNotBlank(responseBody)&&responseBody.startsWith("{")&&responseBody.endsWith("}"))
                responseDoc=JsonUtil.json2doc(responseBody);
               for(Document buinessDataTagDoc:buinessDataTagDocs){
                    String dataType=DocumentUtil.getString(buinessDataTagDoc,"dataType");
                    String dataValue=DocumentUtil.getString(buinessDataTagDoc,"dataValue");
                    String fieldId=DocumentUtil.getString(buinessDataTagDoc,"fieldId");
                    String fieldValue="";
                    if(dataType.equals("request")&&StringUtils.isNotBlank(dataValue)&&dataValue.startsWith("/")){
                        Node node= xmlreqdoc.selectSingleNode(dataValue);
                        if(node!=null)fieldValue=node.getStringValue();
                        // Request entries are always stored, as "" when the XPath matches no node;
                        // response entries are stored only when their dataValue starts with "/".
                        returnDoc.put(fieldId,fieldValue);
                    }else if(dataType.equals("response")){
                        if(StringUtils.isNotBlank(dataValue)&&dataValue.startsWith("/")){
                            fieldValue=SystemVarintUtil.replaceDocumentParams(dataValue,responseDoc);
                            returnDoc.put(fieldId,fieldValue);
                        }
                    }
               }
            }
            else if(urlObj.getConfigType().equalsIgnoreCase("WEBSERVICE")){
               String reqxmlbody=AppContext.getRequestBody().trim();
               org.dom4j.Document xmlreqdoc=parseXml(reqxmlbody);
               String resxmlbody=logObj.getResponseBody();
               org.dom4j.Document xmlresdoc=StringUtils.isNotBlank(resxmlbody)?parseXml(resxmlbody):null;
               for(Document buinessDataTagDoc:buinessDataTagDocs){
                    String dataType=DocumentUtil.getString(buinessDataTagDoc,"dataType");
                    String dataValue=DocumentUtil.getString(buinessDataTagDoc,"dataValue");
                    String fieldId=DocumentUtil.getString(buinessDataTagDoc,"fieldId");
                    String fieldValue="";
                    if(dataType.equals("request")&&StringUtils.isNotBlank(dataValue)&&dataValue.startsWith("/")){
                        Node node= xmlreqdoc.selectSingleNode(dataValue);
                        if(node!=null)fieldValue=node.getStringValue();
                        returnDoc.put(fieldId,fieldValue);
                    }else if(dataType.equals("response")){
                        if(StringUtils.isNotBlank(dataValue)&&dataValue.startsWith("/")){
                            Node node= xmlresdoc==null?null:xmlresdoc.selectSingleNode(dataValue);
                            if(node!=null)fieldValue=node.getStringValue();
                            returnDoc.put(fieldId,fieldValue);
                        }
                    }
               }
                
            }
            else{
                // Default JSON path: context params are copied first, then a JSON object body
                // overwrites matching keys. For example, context {id:1} and body {"id":2} give id
                // 2.
                Document reqDoc=new Document();
                reqDoc.putAll(AppContext.getContextDocument());
                //可以解决在url里面获取业务关键字
                String reqbody=AppContext.getRequestBody().trim();
                if(StringUtils.isNotBlank(reqbody)&&reqbody.startsWith("{")&&reqbody.endsWith("}"))
                    reqDoc.putAll(JsonUtil.json2doc(reqbody));
                Document responseDoc=new Document();
                String responseBody=logObj.getResponseBody();
                if(StringUtils.isNotBlank(responseBody)&&responseBody.startsWith("{")&&responseBody.endsWith("}"))
                 responseDoc=JsonUtil.json2doc(responseBody);
                for(Document buinessDataTagDoc:buinessDataTagDocs){
                    String dataType=DocumentUtil.getString(buinessDataTagDoc,"dataType");
                    String dataValue=DocumentUtil.getString(buinessDataTagDoc,"dataValue");
                    String fieldId=DocumentUtil.getString(buinessDataTagDoc,"fieldId");
                    String fieldValue="";
                    // Unlike the XML paths, dataValue here need not start with "/"; it is handed
                    // to SystemVarintUtil.replaceDocumentParams as is.
                    if(dataType.equals("request")&&StringUtils.isNotBlank(dataValue)){
                        fieldValue=SystemVarintUtil.replaceDocumentParams(dataValue,reqDoc);
                        returnDoc.put(fieldId,fieldValue);
                    }else if(dataType.equals("response")){
                        if(StringUtils.isNotBlank(dataValue)){
                            fieldValue=SystemVarintUtil.replaceDocumentParams(dataValue,responseDoc);
                            returnDoc.put(fieldId,fieldValue);
                        }
                    }
                }
             }
            return JsonUtil.doc2Json(returnDoc);

        }
        catch(Exception e){
            // On any failure the result is {"exceptionMsg": message}, so the log shows why the
            // tags are missing; if even that cannot be serialised, the result is "".
            Document doc=new Document();
            doc.put("exceptionMsg", e.getMessage());
            ExceptionUtil.log(e);
            try {
                return JsonUtil.doc2Json(doc);
            } catch (Exception e1) {
                e1.printStackTrace();
                return "";
            }
        }
        
    }
    public static void saveExceptionLog(HttpServletRequest request,P_ActionUrlConfigEntry urlObj,Exception e){
        // Without a request the method is recorded as "get", and a null URL config is replaced by
        // the system-internal placeholder; both happen before the try block.
        String method="get";
        if(request!=null)method=request.getMethod();
        if(urlObj==null)urlObj=getSystemActionUrlConfigEntry();
        try{
            String deptCode="";
            String exceptionMsg="";
            // Each message gets a leading "\n"; the joined text is stored as the exception trace.
            for(String msg:AppContext.getExceptionLog()){ 
                exceptionMsg+="\n"+msg;
            }
            if(AppContext.getUserContext()!=null)
                deptCode=AppContext.getUserContext().getDepartmentCode();
            P_ActionUrlExceptionEntry exObj=new P_ActionUrlExceptionEntry();
            String url= ServletContext.getRequestFullUrl();
            exObj.setAppId(urlObj.getAppId());
            exObj.setCreateTime(DateTimeUtil.getNow());
            exObj.setCreator(AppContext.getUserId());
            exObj.setCreatorName(AppContext.getUserName());
            exObj.setRequestUrl(url);
            exObj.setActionUrlId(urlObj.getId());
            exObj.setActionMapUrl(urlObj.getMapUrl());
            // Date and hour are taken from separate clock reads, which lets records be grouped by
            // day and by hour.
            exObj.setExceptionDate(DateTimeUtil.getNow("yyyy-MM-dd") );
            exObj.setExceptionHour(DateTimeUtil.getNow("HH"));
            exObj.setExceptionMsg( e.getMessage());
            exObj.setExceptionTrace(exceptionMsg);
            exObj.setMethodType(method);
            exObj.setServerId(ServerContext.getCurrentServerId());
            exObj.setServerIP(ServerContext.getCurrentServerIP());
            exObj.setSystemId(AppContext.getSystemId());
            exObj.setTraceId(AppContext.getTraceId());
            exObj.setSpanId(AppContext.getSpanId());
            exObj.setLogType("1");
            exObj.setDeptCode(deptCode);
            String requestBody=AppContext.getRequestBody();
            // A body longer than 60000 characters is stored only as its length; for example 70000
            // characters are saved as "内容长度为:70000".
            if(StringUtils.isNotBlank(requestBody)&&requestBody.length()>60000)requestBody="内容长度为:"+requestBody.length();
            exObj.setInRequestBody(requestBody);
            HashMap<String,String> headers=RequestUtil.getHeaders();
            
            if(encodeTokenStrFlag)headers.put("identitytoken", "***");
            exObj.setInHeaderStr(JsonUtil.map2json(headers));
            // The GET and POST param maps are written as plain text and only when a context
            // document exists.
            if(AppContext.getContextDocument()!=null){
                String paramsStr="Get请求参数:"+AppContext.getInGetParamsMap()+" Post请求参数:"+AppContext.getInPostParamsMap();
                exObj.setInParams(paramsStr);
            }
            // The referer comes from a new getHeaders call rather than from the map masked above.
            exObj.setReferer(RequestUtil.getHeaders().get("referer"));
            exObj.setTags(AppContext.getLogTags());
            
            exObj.setId(DocumentUtil.getNewDocumentId());
            // The access-log argument is null here, so the writer stores only the exception entry.
            getApiAccessLogDao().saveLog(null,exObj);
        }
        catch(Exception ex){
            // Failures are logged and not thrown, so exception logging does not raise a further
            // error.
            ExceptionUtil.log(ex);
        }

    }

}
