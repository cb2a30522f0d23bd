/*
 * Records a routed API call as a stored route configuration after the backend has answered it
 * successfully. The method first checks the request type, the response code and the URL suffix. It
 * then picks the owning appId and loads or creates the entry keyed by URL and HTTP method. It
 * fills the entry with fixed routing defaults, the backend URL, body and response samples, and one
 * parameter record per query or form field, then saves it. The request data comes from RequestUtil
 * and AppContext, so the strategy must run after the response code has been set.
 */
package cn.dornetec.framework.scsplugs.strategy.request;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 网关自动识别路由中的API,并生成相关配置
 * 
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "RecordRequestUrlStrategy",
        beanName = "自动录制路由中的API列表(指定appId)",
        autowired = false,
        singleton = true, 
        hotMode=true
)
public class RecordRequestUrlStrategy implements IBaseServiceControlStrategy {

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params, DocAndView docAndView,
            HashMap<String, Object> paramsMap) throws Exception {
        // Only requestType 2 with a 200 response is recorded, and static files and login pages are
        // skipped. A failed call therefore never creates or overwrites an entry.
        if (requestType==2 && docAndView.getResponseCode()==200&&!excludeUrl(requestUrl)) {
            String appId=controlStrategyEntry.getDefaultParamsValue();
            // appId precedence is non-blank params, then the strategy's default value, then
            // "gateway". For example, blank params with default "crm" give "crm", and both blank
            // give "gateway".
            if (StringUtils.isNotBlank(params)) {
                appId=params;
            }
            if (StringUtils.isBlank(appId)) {
                appId="gateway";
            }
            String contentType=RequestUtil.getContentType(RequestUtil.getHeaders());
            String method=RequestUtil.getRequestMethod();
            IActionUrlConfigDao apiConfigDao=BeanFactory.getBean(IActionUrlConfigDao.class);
            // The lookup key is URL plus HTTP method, so GET and POST on the same path are stored
            // as separate entries. A repeat call updates the existing entry.
            P_ActionUrlConfigEntry actionUrlConfigEntry=apiConfigDao.getByMapUrlAndMethodType(requestUrl, method);
            if (actionUrlConfigEntry==null) {
                LogUtil.info("准备注册API:"+method+"=>"+requestUrl);
                actionUrlConfigEntry = new P_ActionUrlConfigEntry();
            }else {
                LogUtil.info("准备更新API:"+method+"=>"+requestUrl);
            }
            // These fixed values are written on every save, so manual edits to them on a recorded
            // entry are overwritten the next time the URL is hit.
            actionUrlConfigEntry.setAppId(appId);
            actionUrlConfigEntry.setCategoryId("*");
            actionUrlConfigEntry.setMethodType(method);
            actionUrlConfigEntry.setMapUrl(requestUrl);
            actionUrlConfigEntry.setVersion("1.0");
            actionUrlConfigEntry.setAuthType(1);
            actionUrlConfigEntry.setConfigName(requestUrl);
            actionUrlConfigEntry.setBeanId("ServiceRegisterRest");
            actionUrlConfigEntry.setBeanMethodName("redirectUrl");
            actionUrlConfigEntry.setConfigType("REG");
            actionUrlConfigEntry.setBackendMethod("*");
            String backendUrl=requestUrl;
            // The first recorded backend URL wins and its query string is cut off, e.g.
            // "/api/user?id=7" becomes "/api/user". With none recorded, the gateway URL itself is
            // used.
            if (AppContext.getBackendRequestUrl().size()>0) {
                backendUrl=AppContext.getBackendRequestUrl().get(0);
                backendUrl= StringUtils.substringBefore(backendUrl, "?");
            }
        
            actionUrlConfigEntry.setBackendUrl(backendUrl);
            actionUrlConfigEntry.setBackendConnectTimeout(30000);
            actionUrlConfigEntry.setLoadBalanceId("WeightRoundRobinServer");
            // Samples are taken only for a POST whose content type starts with application/json.
            // Otherwise the flag is cleared, but samples saved earlier on an updated entry stay as
            // they were.
            if (contentType!=null&&contentType.startsWith("application/json")&&method.equalsIgnoreCase("post")) {
                actionUrlConfigEntry.setRequestBodyFlag(true);
                actionUrlConfigEntry.setRequestBodySampleStr(AppContext.getRequestBody());
                actionUrlConfigEntry.setResponseSample(docAndView.getCopyData().toString());
            }else
                actionUrlConfigEntry.setRequestBodyFlag(false);
            // The list is rebuilt each time, so the saved parameter docs reflect only the latest
            // call. Form fields are also marked "query", and a name present in both maps yields
            // two records.
            List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys=new ArrayList<>();
            for (String fieldId : AppContext.getInGetParamsMap().keySet()) {
                P_ActionUrlParamsConfigEntry paramsConfigObj=new P_ActionUrlParamsConfigEntry();
                paramsConfigObj.setFieldId(fieldId);
                paramsConfigObj.setFieldName(fieldId);
                paramsConfigObj.setFieldType("string");
                paramsConfigObj.setIn("query");
                paramsConfigObj.setSampleValue(AppContext.getInGetParamsMap().get(fieldId));
                paramsConfigEntrys.add(paramsConfigObj);
            }
            for (String fieldId : AppContext.getInPostParamsMap().keySet()) {
                P_ActionUrlParamsConfigEntry paramsConfigObj=new P_ActionUrlParamsConfigEntry();
                paramsConfigObj.setFieldId(fieldId);
                paramsConfigObj.setFieldName(fieldId);
                paramsConfigObj.setFieldType("string");
                paramsConfigObj.setIn("query");
                paramsConfigObj.setSampleValue(AppContext.getInPostParamsMap().get(fieldId));
                paramsConfigEntrys.add(paramsConfigObj);
            }
            actionUrlConfigEntry.setParamsDocs(paramsConfigEntrys);
            apiConfigDao.save(actionUrlConfigEntry,"创建","自动录制");
            LogUtil.info("API注册成功:"+method+"=>"+actionUrlConfigEntry.getMapUrl());
        }
        return ViewUtil.getSuccessView("");
    }
    
    /**
     * Matches by lower-cased suffix, e.g. "/static/App.JS" ends with ".js" and is excluded.
     * "login" excludes any URL ending in that word, such as "/user/login".
     */
    private boolean excludeUrl(String url) {
        List<String> fileType=CommonUtil.splitAsList(".jpg,.html,.js,.gif,.png,.css,.ico,.woff2,.svg,login,.jsp", ",");
        for (String type : fileType) {
            if (url.toLowerCase().endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
