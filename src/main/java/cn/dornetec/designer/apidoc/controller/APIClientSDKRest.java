/*
 * Produces Java source text for calling a configured API through RestClient, and returns that text
 * as a JSON view. It loads the URL config by id and puts the current server host in front of the
 * mapped URL. It then emits a builder chain with the HTTP method and request-body flag, plus one
 * call per configured parameter, chosen by where that parameter goes. Request-body parameters are
 * collected into one JSON document and emitted after the loop.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "APIClientSDKRest", beanName = "生成调用API的SDK代码", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/openapi/clientsdk")
public class APIClientSDKRest {

    private IActionUrlConfigDao actionUrlConfigDao;

    @RestConfig(configName = "生成Java客户端SDK", method = "GET", url = "/java")
    @Params({
            @Param(id = "id", name = "API的唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView getJavaClientSDK(String urlConfigId) throws Exception {
        P_ActionUrlConfigEntry actionUrlObj = actionUrlConfigDao.getRestById(urlConfigId);

        String url = actionUrlObj.getMapUrl();
        String baseUrl = ServerContext.getCurrentServerHost();
        // The host and the mapped URL are joined as they are, with no separator added, so the
        // mapped URL must carry its own leading slash.
        url = baseUrl + url;

        //生成通过RestClient调用此API的代码:路径参数、Header、URL参数、Post参数或请求体
        boolean requestBodyFlag = actionUrlObj.getRequestBodyFlag();
        String method = actionUrlObj.getMethodType();
        StringBuilder code = new StringBuilder("import cn.dornetec.framework.client.RestClient;\n\n");
        // The URL is escaped with escapeJava so quotes or backslashes in it cannot end the
        // generated string literal early.
        code.append("RestClient restClient = RestClient.getInstance()\n\t\t.setUrl(\"").append(StringEscapeUtils.escapeJava(url)).append("\")");
        code.append("\n\t\t.setHttpMethod(\"").append(method).append("\")\n\t\t.setRequestBody(").append(requestBodyFlag).append(")");
        Document bodyDoc = new Document();
        // Routing order matters: "path" and "head" parameters always become addPathParams and
        // addHeaders, even when a request body is used. Any other parameter goes into the JSON
        // body if requestBodyFlag is set, or else to addUrlParams for GET and DELETE, or else to
        // addPostParams. Example: a POST with the body flag and params token (head) and name gives
        // .addHeaders("token", …), and name is placed in the body document.
        for (P_ActionUrlParamsConfigEntry paramsConfig : actionUrlObj.getParamsBeans()) {
            String in = paramsConfig.getIn();
            String addMethod;
            if ("path".equalsIgnoreCase(in)) {
                addMethod = "addPathParams";
            } else if ("head".equalsIgnoreCase(in)) {
                addMethod = "addHeaders";
            } else if (requestBodyFlag) {
                // A null sample value becomes ""; continue skips the per-parameter call below
                // because this value is emitted later inside the body string.
                bodyDoc.put(paramsConfig.getFieldId(), StringUtils.defaultString(paramsConfig.getSampleValue()));
                continue;
            } else if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("DELETE")) {
                addMethod = "addUrlParams";
            } else {
                addMethod = "addPostParams";
            }
            code.append("\n\t\t.").append(addMethod).append("(\"").append(paramsConfig.getFieldId()).append("\", \"")
                    .append(StringEscapeUtils.escapeJava(StringUtils.defaultString(paramsConfig.getSampleValue()))).append("\")");
        }
        if (requestBodyFlag) {
            // The body is turned into JSON once, after all parameters are collected, and then
            // escaped so its quotes become \" in the literal. With no body parameters, this still
            // emits an empty JSON object.
            code.append("\n\t\t.setRequestBodyStr(\"").append(StringEscapeUtils.escapeJava(bodyDoc.toJson())).append("\")");
        }
        // Ends the builder statement and adds a line that runs the call and reads the response
        // body as a string.
        code.append(";\nString responseBody = restClient.call().getResponseBody();\n");
        return ViewUtil.getJsonView(code.toString());
    }
}
