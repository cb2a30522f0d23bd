/*
 * Updates per-API average response-time statistics as a finally-stage strategy, without writing a
 * log entry. Health-check URLs are skipped. For other requests, saveApiLog does nothing unless
 * AppContext holds a service config. When it does, saveApiLog passes the config id, plus the total
 * time and success flag from paramsMap, to UrlPerformanceAndAccessLog.updateAverageResTime. An
 * empty success view is returned on every path.
 */
package cn.dornetec.framework.scsplugs.strategy.system;

import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

@BeanConfig(appId = "core", beanId = "SystemServiceFinallyStrategy", beanName = "系统API请求量计算策略(系统)",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class SystemServiceFinallyStrategy implements IBaseServiceControlStrategy {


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
            // The casts unbox, so "success" must be stored as an Integer and "totalTime" as a Long
            // in paramsMap.
            int success = (int) paramsMap.get("success"); //接口请求是否成功
            long totalTime = (long) paramsMap.get("totalTime"); //接口请求总耗时
            // The statistics are keyed by the service config id, so every URL sharing one config
            // feeds the same average.
            UrlPerformanceAndAccessLog.updateAverageResTime(serviceConfig.getId(), totalTime, success);
        }

    }



}
