/*
 * Removes the response headers named in a comma-separated params list. For requestType 2 it edits
 * the headers of the backend client response found under "responseEntry" in paramsMap. Otherwise
 * it edits the view's response headers. Null params leave the headers as they were.
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回的响应头过滤插件过滤响应头
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "ResponseHeaderFilterStrategy",
        beanName = "返回的响应头过滤插件",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ResponseHeaderFilterStrategy implements IBaseServiceControlStrategy {

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        Map<String, String> headers=null;
        if (requestType==2) {
            ClientResponseEntry responseEntry=(ClientResponseEntry)paramsMap.get("responseEntry");
            headers=responseEntry.getHeaders();
        }else
            headers=docAndView.getResponseHeader();
        if (params!=null) {
            // Names are used as given, with no trimming. For example, "Server, X-Powered-By" tries
            // to remove "Server" and " X-Powered-By", and a name not present is ignored.
            String[] removeItems=params.split(",");         
            for (String headerItem : removeItems) {
                headers.remove(headerItem);
            }
        }
        return ViewUtil.getSuccessView("");
    }
}
