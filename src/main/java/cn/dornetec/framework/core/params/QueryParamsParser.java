/*
 * Fills the current request's parameter store from the mapped URL, headers and configured
 * defaults, then records which parameters the caller actually supplied. initQueryParamter runs the
 * steps in a fixed order. First, path segments are matched against the "{name}" placeholders of
 * the configured URL. Next, header and default values are applied per parameter config. Only then
 * does getQueryParameterMap sort names into the GET and POST input maps held in AppContext.
 * Defaults are either literals with placeholders filled from the request context, or small JSON
 * configs that run a SQL query for the value.
 */
package cn.dornetec.framework.core.params;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 参数解析入口 </br>
 */
public class QueryParamsParser {
    /**
     * A comma is appended so that lookups of an extension plus "," match whole list entries only;
     * a list such as ".json,.xml" becomes ".json,.xml," and ".js," is not found in it.
     */
    private static String UrlParameterExtension = ConfigUtil.getConfig("UrlParameterExtension") + ",";

    /**
     * 初始化请求参数
     *
     * @param url
     * @param actionConfigEntry
     * @throws Exception
     */
    public static void initQueryParamter(String url, P_ActionUrlConfigEntry actionConfigEntry) throws Exception {
        //解析URL路径参数
        getPathParams(url, actionConfigEntry.getMapUrl());
        //处理Header参数及参数默认值
        getParamsByHeaderAndDefaultValue(actionConfigEntry);
        //设置传入参数标记
        getQueryParameterMap();
    }

    /**
     * 获取URL路径中的参数放进Request中
     *
     * @param requestUrl
     * @param mapConfigUrl
     */
    public static void getPathParams(String requestUrl, String mapConfigUrl) {
        // A template without any "{" has no path parameters, so nothing is parsed.
        if (mapConfigUrl.indexOf("{") == -1) {
            return;
        }

        boolean debug = false;
        // Segments are paired by position, so the request URL needs at least as many "/" segments
        // as the template; template "/user/{id}" and request "/user/42" split to ["", "user",
        // "{id}"] and ["", "user", "42"], giving id=42.
        String[] urlArray = requestUrl.split("/");
        String[] mapConfigUrlArray = mapConfigUrl.split("/");
        for (int x = 0; x < mapConfigUrlArray.length; x++) {
            String pathParamsName = mapConfigUrlArray[x];
            int spos = pathParamsName.indexOf("{");
            int epos = pathParamsName.indexOf("}");
            if ((StringUtils.isNotBlank(pathParamsName)) && (spos != -1) && (epos != -1)) {
                String paramsName = pathParamsName.substring(spos + 1, epos);
                String paramsValue = urlArray[x];

                //如果不是以}结束，那么就得分析URL扩展
                if (!pathParamsName.endsWith("}")) {
                    int xpos = paramsValue.lastIndexOf(".");
                    if (xpos != -1) {
                        String endFileName = paramsValue.substring(xpos, paramsValue.length());
                        if (UrlParameterExtension.indexOf(endFileName + ",") != -1) {
                            paramsValue = paramsValue.substring(0, xpos);
                        }
                    }
                }

                if (debug) {
                    LogUtil.debug("获取路径参数Name=" + paramsName + " value=" + urlArray[x]);
                }
                RequestUtil.put(paramsName, paramsValue);
            }
        }
    }


    /**
     * 从请求Header获取提取一些值,还需要处理参数的默认值
     *
     * @param actionConfigEntry
     * @throws Exception
     */
    public static void getParamsByHeaderAndDefaultValue(P_ActionUrlConfigEntry actionConfigEntry) throws Exception {
        List<P_ActionUrlParamsConfigEntry> allServiceParamsList = actionConfigEntry.getParamsBeans();
        for (P_ActionUrlParamsConfigEntry paramConfig : allServiceParamsList) {
            String fieldId = paramConfig.getFieldId();
            // The location is lowercased, so "Head" or "HEAD" also match "head" below; getIn must
            // not return null.
            String inLocation = paramConfig.getIn().toLowerCase();

            //处理从请求Header中获取参数，放进RequestUtil参数
            if (inLocation.equals("head")) {
                String fdValue = RequestUtil.getHeaders().get(fieldId);
                RequestUtil.put(fieldId, fdValue);
            }


            //如果参数为隐藏项，那么直接从defaultValue域中获取值
            if (paramConfig.getHidden()) {
                // Hidden parameters take their value only from the configured default, which is
                // trimmed and resolved only when not blank.
                String defaultValue = paramConfig.getDefaultValue().trim();
                if (StringUtils.isNotBlank(defaultValue)) {
                    defaultValue = parserParamsDefaultValue(defaultValue);
                }

                RequestUtil.put(fieldId, defaultValue);

                //把隐藏项的参数加入传入参数
                if (actionConfigEntry.getMethodType().equalsIgnoreCase("get")) {
                    //服务为GET中的入参，我们填入这里
                    AppContext.getInGetParamsMap().put(fieldId, defaultValue);
                } else if (actionConfigEntry.getMethodType().equalsIgnoreCase("post")) {
                    //服务为post中的入参,如果不是请求体传入，那么就加入这里
                    if (!actionConfigEntry.getRequestBodyFlag()) {
                        // For POST services that take a request body, the hidden value is kept out
                        // of the POST input map.
                        AppContext.getInPostParamsMap().put(fieldId, defaultValue);
                    }
                }
            } else {
                //非隐藏项时默认值只在请求中没有传入该参数时使用
                if ((StringUtils.isNotBlank(paramConfig.getDefaultValue())) && (StringUtils.isBlank(RequestUtil.getString(fieldId)))) {
                    String defaultValue = paramConfig.getDefaultValue().trim();
                    defaultValue = parserParamsDefaultValue(defaultValue);
                    RequestUtil.put(fieldId, defaultValue);
                }
            }
        }
    }


    /**
     * 解析参数的默认值配置
     * @param defaultValue
     * @return
     * @throws Exception
     */
    private static String parserParamsDefaultValue(String defaultValue) throws Exception {
        // Only values starting with "{type:" or "{\"type\":" and ending in "}" are read as JSON
        // configs; anything else is treated as a plain template.
        if (    ((defaultValue.startsWith("{type:")) || (defaultValue.startsWith("{\"type\":")))
                &&
                (defaultValue.endsWith("}"))
                ) {
            //处理defaultValue为配置方式运行程序
            HashMap<String, String> defaultConfigMap = JsonUtil.json2map(defaultValue);
            // A missing type, or a type other than sql or sqljson, leaves the value unchanged,
            // braces included.
            String codeType = defaultConfigMap.get("type");
            if (StringUtils.isNotBlank(codeType)) {
                //处理SQL执行自身的返回值,如
                //defaultValue 可配置为
                //{type:"sql",code:"select area_code from sys_area where area_code like '##PARAMS##'"}
                //{type:"sqljson",code:"select area_code,create_time from sys_area where area_code like '##PARAMS##'"}
                //SQL中的${变量}取请求中的值,作为预处理参数传入
                if (codeType.equalsIgnoreCase("sql")) {
                    String sql = defaultConfigMap.get("code");

                    List<Object> params = new ArrayList<Object>();
                    // The "${...}" placeholders are filled from the request context document;
                    // their values are collected into params in order and passed to the query with
                    // the rewritten SQL.
                    sql = SqlConfigUtil.replaceDollarParamsAsPrepared(sql, RequestUtil.getContextDocument(), params);
                    defaultValue = RdbUtil.getColumnValue(sql, params.toArray());

                    //处理sql+json的值设置
                } else if (codeType.equalsIgnoreCase("sqljson")) {
                    String sql = defaultConfigMap.get("code");

                    List<Object> params = new ArrayList<Object>();
                    sql = SqlConfigUtil.replaceDollarParamsAsPrepared(sql, RequestUtil.getContextDocument(), params);
                    // sqljson stores the whole query result as a JSON string instead of a single
                    // column value.
                    defaultValue = RdbUtil.getDoc(sql, params.toArray()).toJson();
                }
            }
        } else {
            //用请求上下文中的参数替换默认值中的参数
            defaultValue = DocumentUtil.replaceParams(defaultValue, RequestUtil.getContextDocument());
        }

        return defaultValue;
    }


    /**
     * 解析当前请求包含的参数项里面，注意必须放在最后面
     */
    public static void getQueryParameterMap() {
        // This must run after the path, header and default steps because values are read back
        // through RequestUtil, so the GET map holds resolved values; query "a=1&b" records a with
        // its stored value and b with null.
        String urlParams = AppContext.getRequest().getQueryString();
        if (StringUtils.isNotBlank(urlParams)) {
            String[] paramsItems = StringUtils.split(urlParams, "&");
            for (String paramItem : paramsItems) {
                int spos = paramItem.indexOf("=");
                if (spos != -1) {
                    String fdName = paramItem.substring(0, spos);
                    String fdValue = RequestUtil.getString(fdName);
                    //服务为GET中的入参，我们填入这里
                    AppContext.getInGetParamsMap().put(fdName, fdValue);
                } else {
                    AppContext.getInGetParamsMap().put(paramItem, null);
                }
            }
        }

        // Any request parameter not named in the query string is recorded as a POST input with its
        // current value.
        for (String key : AppContext.getRequest().getParameterMap().keySet()) {
            if (!AppContext.getInGetParamsMap().keySet().contains(key)) {
                AppContext.getInPostParamsMap().put(key, RequestUtil.getString(key));
            }
        }
    }
}
