/*
 * Handles a service exception. It logs the failed URL with its trace id, saves an exception log
 * built from the exception in paramsMap, and then returns an error view with code 500. The message
 * is the control strategy's returnStr when that is set. Otherwise a fallback chain chooses it: the
 * exception message for core apps or when no service config exists, the full stack trace for other
 * apps outside production, then the thread's stored exception message, and finally defaultMessage.
 */
package cn.dornetec.framework.scsplugs.strategy.system;

import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "core", beanId = "ServiceExceptionStrategy", beanName = "默认服务执行异常时策略(系统)",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class SystemServiceExceptionStrategy implements IBaseServiceControlStrategy {


    /**
     * Last-resort message, used only when every other source yields a blank string.
     */
    private String defaultMessage = "Service run exception, please contact the administrator to get the detailed log";

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
                                             P_ServiceControlStrategyEntry controlStrategyEntry,
                                             String params, DocAndView docAndView, HashMap<String, Object> paramsMap)
            throws Exception {

        // 使用控制节点returnStr
        String returnStr = controlStrategyEntry.getReturnStr();
        LogUtil.info("URL请求执行异常:"+requestUrl + " traceId="+ AppContext.getTraceId());
        // 保存API异常日志
        APIAccessAndExceptionLog.saveExceptionLog(AppContext.getRequest(), AppContext.getServiceConfig(), (Exception) paramsMap.get("exception"));
        // 开发模式将异常信息返回,生产模式不返回
        if(StringUtils.isBlank(returnStr)) {
            Exception e = (Exception) paramsMap.get("exception");
            if(AppContext.getServiceConfig() != null){
                // For a non-core app in production neither branch sets returnStr, so it stays
                // blank and falls to the later fallbacks; a stack trace is only ever returned
                // outside production.
                if(ServerContext.getCoreAppIds().contains(AppContext.getServiceConfig().getAppId())){ // 框架级异常返回
                    returnStr = e.getMessage();
                }else if(!BeanContainer.getProductionEnvironment()){ // 应用级返回
                    // 本地返回异常堆栈信息
                    returnStr = ExceptionUtil.exception2String(e);
                }
            }else{
                returnStr = e.getMessage();
            }
            // 当前线程异常信息
            if(StringUtils.isBlank(returnStr)) {
                returnStr = AppContext.getExceptionMsg();
            }
            // 默认异常信息
            if(StringUtils.isBlank(returnStr)) {
                returnStr = defaultMessage;
            }
        }
        // The view carries 500 in both code arguments.
        return ViewUtil.getErrorView(returnStr, 500, 500);
    }


}
