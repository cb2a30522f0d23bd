/*
 * Rewrites a forwarded WSDL response in place. It takes the client response from the shared
 * parameter map and replaces every occurrence of one fixed URL prefix with a longer one that adds
 * a gateway path segment. It then stores the body back on the same response object. The returned
 * success view only lets the chain continue, because the rewritten text travels through the
 * mutated ClientResponseEntry.
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 修复WSDL转发时wsdl内容中的BaseUrl错误路径
 */
@BeanConfig(appId = "core", beanId = "WebServiceWsdlBaseUrlFixed",  beanName = "修复WSDL转发时wsdl内容中的BaseUrl错误路径",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class WebServiceWsdlBaseUrlFixed implements IBaseServiceControlStrategy {


    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl, P_ServiceControlStrategyEntry controlStrategyEntry,
                                             String params, DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        // The caller must have put a ClientResponseEntry into paramsMap under "responseEntry"
        // before this strategy runs.
        ClientResponseEntry responseEntry = (ClientResponseEntry) paramsMap.get("responseEntry");
        String body = "";
        // 增加网关地址
        body = responseEntry.getBody();
        // A blank or null body skips the replacement and is written back as it was.
        if(StringUtils.isNotBlank(body)){
            body = body.replace("http://203.0.113.10:8081/workflow", "http://203.0.113.10:8081/gateway/webservice/workflow");
        }
        responseEntry.setBody(body);
        return ViewUtil.getSuccessView("");
    }


}
