/*
 * Runs one HTTP test of a target API for a tester and returns what was sent and what came back as
 * JSON. executeTestService reads all its input from the current request and builds the headers,
 * including an identity token. It fills URL placeholders, then sends the other parameters as URL
 * parameters, as POST parameters or as a JSON body it writes itself, and can attach stored files.
 * After one call through ClientUtil, it turns the request and response headers into text, caps
 * very large bodies and rebuilds the URL to display. It then calls saveTestRecord, which saves a
 * log entry and links the uploaded attachments to it; any exception is logged and returned as a
 * document holding only a body.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestServiceLogDao;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "apitest", beanId = "ExecuteTestServiceRest", beanName = "执行测试服务", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
public class ExecuteTestServiceRest {

    /**
     * Turns the ids in the fileList parameter into attachment records, whose stored paths lead to
     * the files to upload.
     */
    private IAttachmentRecordDao attachmentDao;
    /**
     * Saves one log entry for each executed test, in saveTestRecord.
     */
    private ITestServiceLogDao testServiceLogDao;

    @RestConfig(configName = "执行测试服务", method = "POST", url = "/rest/apitest/testService/execute")
    public DocAndView executeTestService() throws Exception {
        try {
            String restUrl = RequestUtil.getString("url");
            String method = RequestUtil.getString("methodType");
            String inParamsJson = RequestUtil.getString("inParams");
            String userId = RequestUtil.getString("userId");
            String password = RequestUtil.getString("password");
            String headers = RequestUtil.getString("requestProperty");

            // With no headers supplied, the call falls back to a JSON content type.
            if (StringUtils.isBlank(headers)) {
                headers = "{\"Content-Type\":\"application/json; charset=utf-8\"}";
            }

            String debugService = RequestUtil.getString("testDebugService");
            boolean isRequestBody = RequestUtil.getString("inParamsType").equals("2");
            String requestBody = RequestUtil.getString("requestBody").trim();
            boolean paramsEditType = RequestUtil.getString("paramsEditType").equals("true");
            String fileList = RequestUtil.getString("fileList");
            String testerId = RequestUtil.getString("testerId");

            //0:不是二进制上传，1:二进制上传，把文件内容直接作为二进制内容上传
            String binaryUpload = RequestUtil.getString("binaryUpload");

            HashMap<String, String> headersMap = JsonUtil.json2map(headers);
            String contentType = RequestUtil.getContentType(headersMap);

            // A wildcard content type is replaced according to the editor mode: the raw JSON
            // editor gets a JSON type and the parameter table gets form encoding.
            if (contentType != null && contentType.equals("*")) {
                if (paramsEditType) {
                    headersMap.put("content-type", "application/json;charset=utf-8");
                } else {
                    headersMap.put("content-type", "application/x-www-form-urlencoded;charset=utf-8");
                }
            }

            String identityToken = testerId;

            // A testerId of 55 or more characters is taken to be a token already and is sent
            // unchanged. A shorter one is treated as a user id: if it differs from the current
            // user, that person's cached context is cleared and a thread context is opened for
            // them, and then JwtTokenService issues a token for them.
            if (identityToken.length() < 55) {
                if (!testerId.equals(AppContext.getUserId())) {
                    OrgPersonCacheUtil.removePersonContextCacheByUserId(testerId);
                    AppThreadManager.open(AppContext.getRequest(), AppContext.getResponse(), testerId);
                }

                identityToken = JwtTokenService.getToken(testerId);
            }

            if (StringUtils.isNotBlank(identityToken)) {
                headersMap.put("identitytoken", identityToken);
            }

            // This check runs after the token step, so a blank URL still opens the context and
            // issues the token before the error view comes back.
            if (StringUtils.isBlank(restUrl)) {
                return ViewUtil.getErrorView("测试的URL不能为空!");
            }

            List<Document> paramsDocs = null;
            HashMap<String, String> inParamsMap = new HashMap<>();

            // Blank input, "[]" and "{}" all mean there are no table parameters, which leaves
            // inParamsMap empty and requestBody as submitted.
            if (StringUtils.isNotBlank(inParamsJson) && !inParamsJson.equalsIgnoreCase("[]") && !inParamsJson.equalsIgnoreCase("{}")) {
                paramsDocs = JsonUtil.jsonArray2docs(inParamsJson);

                for (Document doc : paramsDocs) {
                    String paramsName = doc.getString("paramsId").trim();
                    String paramsValue = doc.getString("paramsValue");

                    //url地址参数
                    if (restUrl.indexOf("{" + paramsName + "}") != -1) {
                        restUrl = restUrl.replace("{" + paramsName + "}", paramsValue);
                    } else if (method.equalsIgnoreCase("get") && paramsValue.indexOf("{") != -1) {
                        inParamsMap.put(paramsName, CommonUtil.encodeUtf8(paramsValue));
                    } else {
                        inParamsMap.put(paramsName, paramsValue);
                    }
                }

                // In table mode with body sending, the typed body is replaced by an object built
                // from every row, placeholder rows included. Numeric and boolean types are written
                // bare and all other types quoted and Java-escaped, so rows age:int=3 and
                // name:string=bob give {"age":3,"name":"bob"}.
                if (!paramsEditType && isRequestBody) {
                    requestBody = "";
                    String paramsType;

                    for (Document doc : paramsDocs) {
                        if (StringUtils.isNotBlank(requestBody)) {
                            requestBody += ",";
                        }

                        String paramsName = doc.getString("paramsId").trim();
                        String paramsValue = doc.getString("paramsValue");
                        paramsType = doc.getString("paramsType").toLowerCase();

                        if (paramsType.equals("boolean") || paramsType.equals("number") || paramsType.equals("int") ||
                                paramsType.equals("integer") || paramsType.equals("long") || paramsType.equals("double") ||
                                paramsType.equals("bit") || paramsType.equals("float")) {
                            requestBody += "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":" + paramsValue;
                        } else {
                            requestBody += "\"" + StringEscapeUtils.escapeJava(paramsName) + "\":\"" + StringEscapeUtils.escapeJava(paramsValue) + "\"";
                        }
                    }

                    requestBody = "{" + requestBody + "}";
                } else if (paramsEditType && !isRequestBody && requestBody.startsWith("{") && requestBody.endsWith("}")) {
                    inParamsMap = JsonUtil.json2map(requestBody);

                    if (method.equalsIgnoreCase("get")) {
                        for (String key : inParamsMap.keySet()) {
                            String keyValue = inParamsMap.get(key);

                            if (keyValue.indexOf("") != -1) {
                                keyValue = CommonUtil.encodeUtf8(keyValue);
                                inParamsMap.put(key, keyValue);
                            }
                        }
                    }
                }
            }

            // For GET the debug flag goes into the parameter map, which is sent on the URL later.
            // Other methods get it added to the URL directly, with "&" if a query string is
            // already there and "?" if not.
            if (StringUtils.isNotBlank(debugService) && debugService.equals("true")) {
                if (method.equalsIgnoreCase("GET")) {
                    inParamsMap.put("debugService", "true");
                } else {
                    if (restUrl.indexOf("?") != -1) {
                        restUrl += "&debugService=true";
                    } else {
                        restUrl += "?debugService=true";
                    }
                }
            }

            Document returnDoc = new Document();
            ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();

            clientRequestEntry.setUrl(restUrl);
            clientRequestEntry.setMethod(method);
            clientRequestEntry.setRequestBodyFlag(isRequestBody);
            clientRequestEntry.setHeadersMap(headersMap);
            clientRequestEntry.setRequestBodyStr(requestBody);
            clientRequestEntry.setAddTraceId(false);
            clientRequestEntry.setUserId(userId);
            clientRequestEntry.setPwd(password);
            // The read timeout is 1000*60*10 = 600000.
            clientRequestEntry.setReadTimeOut(1000 * 60 * 10);

            if (StringUtils.isNotBlank(fileList)) {
                List<P_AttachmentRecordEntry> listAttachment = attachmentDao.listByIds(fileList);
                List<File> files = new ArrayList<>();

                for (P_AttachmentRecordEntry attachmentObj : listAttachment) {
                    // Each file path is the ResourcePath base directory plus the record's stored
                    // relative path. Records whose file no longer exists are skipped without an
                    // error.
                    String fileFullPath = AttachmentUtil.getAttachmentBaseDir("ResourcePath") + attachmentObj.getFilePath();
                    File file = FileUtils.getFile(fileFullPath);

                    if (file.exists()) {
                        files.add(file);
                    }
                }

                if (files.size() > 0) {
                    // In binary mode only the first file found is sent, as the raw request body.
                    // Otherwise every file found is sent under the multipart field "file".
                    if (binaryUpload.equals("1")) {
                        clientRequestEntry.setRequestBodyStreamFlag(true);
                        clientRequestEntry.setRequestBodyStreamByte(FileUtils.readFileToByteArray(files.get(0)));
                    } else {
                        clientRequestEntry.getFileParamsMap().put("file", files);
                    }
                }
            }

            // GET sends the parameters on the URL; every other method sends them as POST
            // parameters.
            if (method.equalsIgnoreCase("get")) {
                clientRequestEntry.setUrlParamsMap(inParamsMap);
            } else {
                clientRequestEntry.setPostParamsMap(inParamsMap);
            }

            if (StringUtils.isNotBlank(debugService) && debugService.equals("true")) {
                clientRequestEntry.setDebug(true);
            }

            ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);

            String requestHeaderStr = "";

            // The headers become "key: value" lines for display, with Accept-Charset left out.
            for (String key : headersMap.keySet()) {
                if (!key.equalsIgnoreCase("Accept-Charset")) {
                    requestHeaderStr += key + ": " + headersMap.get(key) + "\n";
                }
            }

            String headerStr = "";
            HashMap<String, String> responseHeaders = responseEntry.getHeaders();

            if (responseHeaders != null) {
                for (String key : responseHeaders.keySet()) {
                    if (!key.equalsIgnoreCase("Accept-Charset")) {
                        headerStr += key + ": " + responseHeaders.get(key) + "\n";
                    }
                }
            } else {
                // A null header map is reported as a failed connection instead of as an empty
                // header list.
                headerStr = "链接失败,header:null";
            }

            returnDoc.put("header", headerStr);
            returnDoc.put("state", responseEntry.getState());

            String responseBody = responseEntry.getBody();

            // A body over 16,000,000 bytes in the default charset is replaced by a message giving
            // its byte length. A 20,000,000-byte body is therefore neither returned nor logged.
            if (StringUtils.isNotBlank(responseBody) && responseBody.getBytes().length > (1000 * 1000 * 16)) {
                responseBody = "Body长度为:" + responseBody.getBytes().length + ",请用其他测试工具或者改为下载模式的API";
            }

            returnDoc.put("body", responseBody);

            String requestUrl = responseEntry.getRequestUrl();

            // For GET, the displayed URL is rebuilt by adding each parameter in HashMap iteration
            // order, the first after "?" and the rest after "&", with values as stored in the map.
            if (method.equalsIgnoreCase("get")) {
                int i = 0;

                for (String key : inParamsMap.keySet()) {
                    if (i == 0) {
                        requestUrl += "?" + key + "=" + inParamsMap.get(key);
                        i = 1;
                    } else {
                        requestUrl += "&" + key + "=" + inParamsMap.get(key);
                    }
                }
            }

            returnDoc.put("requestUrl", requestUrl);

            returnDoc.put("requestHeader", requestHeaderStr);

            // The log gets the body from returnDoc, which may be the size message, not the raw
            // response.
            saveTestRecord(headerStr, returnDoc.getString("body"), requestUrl, requestBody, requestHeaderStr);

            // Closes the underlying response unless the client has already closed the body.
            if (!responseEntry.getBodyClosed()) {
                responseEntry.getResponse().close();
            }
            
            return ViewUtil.getJsonView(returnDoc);
        } catch (Exception e) {
            // A failure returns only a body message, with no header, state or URL fields.
            ExceptionUtil.log(e);
            Document returnDoc = new Document();
            returnDoc.put("body", "测试程序运行异常:" + e.getMessage());
            return ViewUtil.getJsonView(returnDoc);
        }
    }

    /**
     * Starts from an entry bound from the current request parameters and overwrites its five
     * display fields before saving it. It then uses the saved document's id to re-parent the
     * attachments listed in fileList, so they belong to this log entry.
     */
    private void saveTestRecord(String responseheaderStr, String responseBody, String requestUrl,
                                String requestBody, String requestHeader) throws Exception {
        P_TestServiceLogEntry obj = (P_TestServiceLogEntry) RequestUtil.getBean(P_TestServiceLogEntry.class);

        obj.setHeader(responseheaderStr);
        obj.setBody(responseBody);
        obj.setRequestBody(requestBody);
        obj.setCurrentUrl(requestUrl);
        obj.setRequestHeader(requestHeader);

        Document doc = testServiceLogDao.save(obj);
        String parentDocId = DocumentUtil.getDocumentId(doc);

        String fileList = RequestUtil.getString("fileList");
        if (StringUtils.isNotBlank(fileList)) {
            AttachmentUtil.updateParentDocId(fileList, parentDocId);
        }
    }
}
