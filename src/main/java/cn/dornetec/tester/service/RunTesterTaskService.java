/*
 * Runs one test plan from start to end. It first saves a report header. For each test case mapped
 * to the plan, it loads the service config, sends the HTTP request through ClientUtil and runs the
 * mapping's assertion code on the response. It saves a detail row for each case and updates that
 * mapping's counters. At the end it works out the pass rate, saves it to both the plan and the
 * report, and returns a summary string.
 */
package cn.dornetec.tester.service;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.dao.ITestReportDao;
import cn.dornetec.tester.dao.ITestReportDetailsDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;
import cn.dornetec.tester.model.P_TestPlanConfig;
import cn.dornetec.tester.model.P_TestReportDetailsEntry;
import cn.dornetec.tester.model.P_TestReportEntry;
import cn.dornetec.tester.model.P_TestServiceConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(
        appId = "apitest",
        beanId = "RunTesterTaskService",
        beanName = "执行测试任务",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = false
)
public class RunTesterTaskService {

    /**
     * These DAOs are never assigned in this class. The bean is declared autowired, so they must be
     * filled from outside before executeTestTask is called.
     */
    private ITestPlanConfigDao planConfigDao;
    private ITestCaseMapTestPlanDao caseMapTestPlanDao;
    private ITestServiceConfigDao testServiceConfigDao;
    private ITestReportDao reportDao;
    private ITestReportDetailsDao reportDetailsDao;

    public String executeTestTask(P_TestPlanConfig testPlanConfig) throws Exception {
        int successNum = 0;
        int errorNum = 0;
        // Must come first: the returned document supplies the reportId for every detail row, and
        // the same document is updated and saved again at the end.
        Document reportDoc = saveTestReport(testPlanConfig);
        List<P_TestCaseMapTestPlan> testCaseMapObjs = caseMapTestPlanDao.listByTestPlanId(testPlanConfig.getId());
        for(P_TestCaseMapTestPlan testCaseMapObj : testCaseMapObjs){
            String testCaseId = testCaseMapObj.getTestCaseId();
            // The mapping's testCaseId is used as the id of a test service config.
            P_TestServiceConfig testServiceConfig = testServiceConfigDao.getById(testCaseId);
            if(testServiceConfig != null){
                // The timer covers only the HTTP call. On success, endTime is taken before the
                // assertion runs.
                long startTime = System.currentTimeMillis();
                try {
                    ClientResponseEntry responseBodyEntry = executeTestService(testServiceConfig);
                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime-startTime;
                    String code = testCaseMapObj.getCode();
                    // The assertion code stored on the mapping is run as a method named "assert",
                    // keyed by the plan id, and is given the response. Its result is cast to
                    // boolean, so a null result throws and falls into the catch below as a
                    // failure.
                    boolean r = (boolean)DynamicCodeUtil.invoke(testPlanConfig.getId(), code,"assert", responseBodyEntry);
                    if(!r){
                        testCaseMapObj.setErrorNum(testCaseMapObj.getErrorNum() + 1);
                        errorNum = errorNum + 1;
                    }else{
                        successNum = successNum + 1;
                    }
                    saveTestReportDetails(r, DocumentUtil.getDocumentId(reportDoc),testPlanConfig,testServiceConfig,responseBodyEntry,totalTime);
                }catch (Exception e){
                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime-startTime;
                    try {
                        saveTestReportDetails(false, DocumentUtil.getDocumentId(reportDoc),testPlanConfig,testServiceConfig,null,totalTime);
                    }catch (Exception ex){
                        LogUtil.info(new StringBuilder("测试报告明细保存错误:").append(testCaseMapObj.getId()).toString());
                    }
                    testCaseMapObj.setErrorNum(testCaseMapObj.getErrorNum() + 1);
                    errorNum = errorNum + 1;
                }
            } else {
                // A missing config is counted as an error, and no detail row is written for it.
                LogUtil.info(new StringBuilder("测试任务运行错误:测试用例或者被测试服务不存在").append(testCaseMapObj.getId()).toString());
                testCaseMapObj.setErrorNum(testCaseMapObj.getErrorNum() + 1);
                errorNum = errorNum + 1;
            }
            // Runs for every mapping whatever the outcome, so testNum counts runs and errorNum
            // counts failed runs.
            testCaseMapObj.setTestNum(testCaseMapObj.getTestNum() +1);
            caseMapTestPlanDao.save(testCaseMapObj);
        }
        int totalNum = testCaseMapObjs.size();
        // An empty plan gives 0 instead of dividing by zero. For example, 2 successes out of 3
        // gives 0.6667, which is formatted as "66.7%". Zero mappings give "0.0%".
        float sucessRate = totalNum == 0 ? 0f : (float) successNum / totalNum;
        DecimalFormat df = new DecimalFormat("0.0%");
        String passRate = df.format(sucessRate);
        testPlanConfig.setPassRate(passRate);
        testPlanConfig.setLastRunTime(DateTimeUtil.getNow());
        planConfigDao.save(testPlanConfig);
        // These keys must match P_TestReportEntry's property names. The document is the one
        // returned by the first save, so it is turned back into a bean along with its earlier
        // fields.
        reportDoc.put("passRate", passRate);
        reportDoc.put("errorNum", errorNum);
        reportDoc.put("sucessNum", successNum);
        reportDao.save(DocumentUtil.doc2Bean(reportDoc, P_TestReportEntry.class));
        // Returns a summary of how many services passed and how many failed.
        return new StringBuilder("成功测试的服务数为(").append(successNum).append("),测试错误的服务数为(").append(errorNum).append(")").toString();
    }

    /**
     * Builds and saves one detail row. It repeats the URL, parameter and body handling of
     * executeTestService, but without the host prefix, the token header or GET encoding. The
     * stored values therefore reflect the request as configured.
     */
    private void saveTestReportDetails(boolean validateResult,String reportId, P_TestPlanConfig testPlanConfig, P_TestServiceConfig testCaseConfig, ClientResponseEntry responseBodyEntry, long totalTime) throws Exception {
        P_TestReportDetailsEntry reportDetailsEntry = new P_TestReportDetailsEntry();
        reportDetailsEntry.setAppId(testPlanConfig.getAppId());
        reportDetailsEntry.setReportId(reportId);
        reportDetailsEntry.setServiceId(testCaseConfig.getServiceId());
        reportDetailsEntry.setTestPlanId(testPlanConfig.getId());
        reportDetailsEntry.setTestCaseId(testCaseConfig.getId());
        reportDetailsEntry.setTestCaseName(testCaseConfig.getTitle());
        reportDetailsEntry.setTestUrl(testCaseConfig.getUrl());
        reportDetailsEntry.setValidateResult(validateResult);
        reportDetailsEntry.setMethod(testCaseConfig.getMethodType());
        // Converts milliseconds to seconds with two decimals. For example, 1234 ms becomes "1.23".
        float totalTimeMis = totalTime/1000f;
        DecimalFormat df = new DecimalFormat("0.00");
        String totalTimeStr = df.format(totalTimeMis);
        reportDetailsEntry.setTotalTime(totalTimeStr);
        // The response is null on the failure path, so the response fields stay unset.
        if(responseBodyEntry != null){
            reportDetailsEntry.setRequestUrl(responseBodyEntry.getRequestUrl());
            reportDetailsEntry.setResponseCode(String.valueOf(responseBodyEntry.getResponseCode()));
            reportDetailsEntry.setResponseBody(responseBodyEntry.getBody());
            reportDetailsEntry.setResponseHeader(responseBodyEntry.getHeaders().toString());
            reportDetailsEntry.setRequestState(responseBodyEntry.getState());
        }

        HashMap<String,String> headersMap = JsonUtil.json2map(testCaseConfig.getRequestProperty());//请求头参数

        String contentType = RequestUtil.getContentType(headersMap);
        // A content type of "*" means the Content-Type header is left out.
        if ("*".equals(contentType)){
            headersMap.remove("Content-Type");
        }

        if(headersMap != null){
            reportDetailsEntry.setHeader(headersMap.toString());
        }


        String inParamsJson = testCaseConfig.getInParams();
        boolean isRequestBody = testCaseConfig.getInParamsType().equals("2");//是否requestBody参数
        String requestBody = testCaseConfig.getRequestBody();
        boolean paramsEditType = testCaseConfig.getParamsEditType();// key-value键值对参数==false，postman编辑方式==true
        String restUrl = testCaseConfig.getUrl();


        List<Document> paramsDocs = null;
        HashMap<String,String> inParamsMap = new HashMap<>();
        // Parameters are processed only when the JSON is non-blank and is not an empty array.
        if (inParamsJson != null && StringUtils.isNotBlank(inParamsJson) && !inParamsJson.equalsIgnoreCase("[]")) {
            paramsDocs = JsonUtil.jsonArray2docs(inParamsJson);
            for (Document doc : paramsDocs) {
                String paramsName = doc.getString("paramsId").trim();
                String paramsValue = doc.getString("paramsValue");
                // A "{name}" placeholder in the URL is replaced by the value, and the parameter is
                // not added to the map. For example, /user/{id} with id=5 becomes /user/5. replace
                // changes every occurrence.
                if (restUrl.indexOf(new StringBuilder("{").append(paramsName).append("}").toString()) != -1){//url参数
                    restUrl = restUrl.replace((new StringBuilder("{").append(paramsName).append("}").toString()), paramsValue);
                }else{
                    inParamsMap.put(paramsName, paramsValue);
                }
            }
            // In key-value mode with body type "2", a JSON object is built from all parameters,
            // including any already used for URL placeholders. For example, a=1 (int) and b=x
            // (String) give {"a":1,"b":"x"}.
            if (!paramsEditType && isRequestBody){ //key-value键值对编辑方式,生成requestBody body
                requestBody = "";
                for(Document doc : paramsDocs){
                    // A comma goes before every entry except the first, because requestBody is
                    // blank only before the first entry.
                    if (StringUtils.isNotBlank(requestBody)) requestBody = requestBody + ",";
                    String paramsName = doc.getString("paramsId").trim();
                    String paramsValue = doc.getString("paramsValue");
                    String paramsType = doc.getString("paramsType").toLowerCase();
                    // Types in this list are written unquoted, as JSON literals. The value is
                    // inserted raw, so it must already be valid JSON.
                    if(paramsType.equals("boolean") ||
                            paramsType.equals("number") ||
                            paramsType.equals("int") ||
                            paramsType.equals("integer") ||
                            paramsType.equals("long") ||
                            paramsType.equals("double") ||
                            paramsType.equals("bit") ||
                            paramsType.equals("float")){
                        requestBody = requestBody + "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":" + paramsValue;
                    }else{  //对字符串拼接双引号
                        requestBody = requestBody + "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":\"" + StringEscapeUtils.escapeJava(paramsValue) + "\"";
                    }
                }
                requestBody = new StringBuilder("{").append(requestBody).append("}").toString();
                reportDetailsEntry.setRequestBody(requestBody);
            }
            // Parameters are recorded only when there are some. The request body is recorded only
            // when it was built here from key-value pairs.
            reportDetailsEntry.setInParams(inParamsMap.toString());
        }
        reportDetailsDao.save(reportDetailsEntry);
    }

    /**
     * Creates the report header with the plan name, the current time, appId and creator. It
     * returns the saved document so the caller can reuse its id and update it later.
     */
    private Document saveTestReport(P_TestPlanConfig testPlanConfig) throws Exception {
        P_TestReportEntry testReportEntry = new P_TestReportEntry();
        testReportEntry.setReportName(testPlanConfig.getConfigName());
        testReportEntry.setRuntTime(DateTimeUtil.getNow());
        testReportEntry.setAppId(testPlanConfig.getAppId());
        testReportEntry.setCreator(testPlanConfig.getCreator());
        return reportDao.save(testReportEntry);


    }

    /**
     * Builds the HTTP request from a test service config, sends it and returns the response.
     * Exceptions are passed up to executeTestTask's catch.
     */
    private ClientResponseEntry executeTestService(P_TestServiceConfig testCaseService) throws Exception {
        String restUrl = testCaseService.getUrl(); //请求URL

            // The check is a case-insensitive "http" prefix, so https URLs pass as well. Relative
            // paths get the current server host in front.
            if (!restUrl.toLowerCase().startsWith("http")) restUrl =  ServerContext.getCurrentServerHost()+restUrl;

            String method = testCaseService.getMethodType();
            String inParamsJson = testCaseService.getInParams();
            String userId = testCaseService.getUserId();
            String password = testCaseService.getPassword();
            String headers = testCaseService.getRequestProperty();
            boolean isRequestBody = testCaseService.getInParamsType().equals("2");//是否requestBody参数
            String requestBody = testCaseService.getRequestBody();
            boolean paramsEditType = testCaseService.getParamsEditType();// key-value键值对参数==false，postman编辑方式==true
            String testerId = testCaseService.getTesterId();//token值
            HashMap<String,String> headersMap= JsonUtil.json2map(headers);//请求头参数
            String contentType = RequestUtil.getContentType(headersMap);
            if ("*".equals(contentType)){
                headersMap.remove("Content-Type");
            }

            String identityToken = testerId;
            // A testerId shorter than 55 characters is passed to JwtTokenService.getToken to get a
            // token. A longer one is used as the token directly. The header is added only when the
            // result is non-blank.
            if(identityToken.length()<55 ){
                identityToken = JwtTokenService.getToken(testerId);
            }
            if(StringUtils.isNotBlank(identityToken)){
                headersMap.put("identitytoken", identityToken);
            }

            List<Document> paramsDocs = null;
            HashMap<String,String> inParamsMap = new HashMap<>();
            if (StringUtils.isNotBlank(inParamsJson) && !inParamsJson.equalsIgnoreCase("[]")) {
                paramsDocs = JsonUtil.jsonArray2docs(inParamsJson);
                for (Document doc : paramsDocs) {
                    String paramsName = doc.getString("paramsId").trim();
                    String paramsValue = doc.getString("paramsValue");

                    if (restUrl.indexOf(new StringBuilder("{").append(paramsName).append("}").toString()) != -1){//url参数
                        restUrl = restUrl.replace((new StringBuilder("{").append(paramsName).append("}").toString()), paramsValue);
                    }else if(method.equalsIgnoreCase("get") && paramsValue.indexOf("{") != -1){     //get请求，json串需要对“{”进行编码
                        inParamsMap.put(paramsName, CommonUtil.encodeUtf8(paramsValue));
                    }else{
                        inParamsMap.put(paramsName, paramsValue);
                    }
                }
                // Builds the same JSON object body as saveTestReportDetails does, typing each
                // value by paramsType.
                if (!paramsEditType && isRequestBody){ //key-value键值对编辑方式,生成requestBody body
                    requestBody = "";
                    for(Document doc : paramsDocs){
                        if (StringUtils.isNotBlank(requestBody)) requestBody = requestBody + ",";
                        String paramsName = doc.getString("paramsId").trim();
                        String paramsValue = doc.getString("paramsValue");
                        String paramsType = doc.getString("paramsType").toLowerCase();
                        if(paramsType.equals("boolean") ||
                                paramsType.equals("number") ||
                                paramsType.equals("int") ||
                                paramsType.equals("integer") ||
                                paramsType.equals("long") ||
                                paramsType.equals("double") ||
                                paramsType.equals("bit") ||
                                paramsType.equals("float")){
                           requestBody = requestBody + "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":" + paramsValue;
                        }else{  //对字符串拼接双引号
                            requestBody = requestBody + "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":\"" + StringEscapeUtils.escapeJava(paramsValue) + "\"";
                        }
                    }
                    requestBody = new StringBuilder("{").append(requestBody).append("}").toString();
                }else if(paramsEditType && !isRequestBody){ //postman编辑方式
                    if(requestBody.startsWith("{") && requestBody.endsWith("}")){
                        inParamsMap = JsonUtil.json2map(requestBody);//转换body参数为key,value键值对
                        if (method.equalsIgnoreCase("get")){//对get请求json串需要对特殊字符编码
                            for (String key :inParamsMap.keySet()){
                                String keyValue = inParamsMap.get(key);
                                // indexOf of an empty string returns 0, so for GET every value in
                                // the map is encoded.
                                if(keyValue.indexOf("")!=-1){
                                    keyValue = CommonUtil.encodeUtf8(keyValue);
                                    inParamsMap.put(key,keyValue);
                                }
                            }

                        }
                    }

                }

            }
            ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
            clientRequestEntry.setUrl(restUrl);
            clientRequestEntry.setMethod(method);
            clientRequestEntry.setRequestBodyFlag(isRequestBody);
            clientRequestEntry.setHeadersMap(headersMap);
            clientRequestEntry.setRequestBodyStr(requestBody);
            clientRequestEntry.setAddTraceId(true);
            clientRequestEntry.setUserId(userId);
            clientRequestEntry.setPwd(password);
            clientRequestEntry.setReadTimeOut(120000);
            // GET sends the map as URL parameters. Every other method sends it as post parameters,
            // while the body string and body flag are set in both cases.
            if (method.equalsIgnoreCase("get")) {
                clientRequestEntry.setUrlParamsMap(inParamsMap);
            } else {
                clientRequestEntry.setPostParamsMap(inParamsMap);
            }

            ClientResponseEntry responseEntry= ClientUtil.connectionUrl(clientRequestEntry);

        return responseEntry;
    }

}
