/*
 * Writes one access-log entry per API call, run as a finally-stage strategy.
 * executeControlStrategy skips health-check URLs and otherwise hands the response code and view to
 * saveApiLog. saveApiLog does nothing when AppContext holds no service config. Otherwise it
 * gathers the client IP, the success flag and timings from paramsMap, the response header and
 * body, and the URL with its query string, then passes them to
 * APIAccessAndExceptionLog.saveAccessLog. A success view is returned whether or not an entry was
 * written.
 */
package cn.dornetec.framework.scsplugs.strategy.system;

import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

@BeanConfig(appId = "core", beanId = "ServiceAccessLogStrategy",  beanName = "系统日志记录策略Finally策略(系统)",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class SystemServiceAccessLogStrategy implements IBaseServiceControlStrategy {


    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
                                             P_ServiceControlStrategyEntry controlStrategyEntry,
                                             String params, DocAndView docAndView, HashMap<String, Object> paramsMap)
            throws Exception{
        // 过滤/health请求
        if (requestUrl.startsWith("/rest/core/health")) {
            return ViewUtil.getSuccessView("");
        }
        // 保存日志
        saveApiLog(requestUrl, paramsMap, docAndView.getResponseCode(), docAndView);
        return ViewUtil.getSuccessView("");
    }

    /**
     * 保存日志
     */
    private void saveApiLog(String requestUrl, HashMap<String, Object> paramsMap, int responseCode, DocAndView docAndView) {
        // 当前API服务配置不为空
        P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
        if (serviceConfig != null) {
            String ip = RequestUtil.getRemoteAddr(); //请求IP地址
            // The casts unbox, so the caller must store "success" as an Integer and "totalTime"
            // and "startTime" as Long values under these keys.
            int success = (int) paramsMap.get("success"); //接口请求是否成功
            String responseHeader = docAndView.getResponseHeader().toString();
            String responseBody = "";
            // Views with id FileStreamView are logged as a fixed placeholder instead of being
            // serialised, so binary content is kept out of the log; every other view is stored as
            // its JSON form.
            if(docAndView.getViewId().equals("FileStreamView")){
                responseBody = "未记录的二进制流";
            }else{
                responseBody = docAndView.toJson();
            }
            long totalTime = (long) paramsMap.get("totalTime"); //接口请求总耗时
            long startTime = (long) paramsMap.get("startTime");
            String requestMethod = RequestUtil.getRequestMethod();
            // The URL argument is replaced with one rebuilt from the current request so the logged
            // URL carries its query parameters.
            requestUrl = RequestUtil.addQueryParamsToUrl(AppContext.getRequest(), requestUrl);
            // 保存日志
            APIAccessAndExceptionLog.saveAccessLog(requestUrl, requestMethod, ip, serviceConfig, success, responseHeader,
                    responseBody, totalTime, "", "", responseCode, startTime);
        }
    }

}
