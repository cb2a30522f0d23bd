/*
 * Rewrites the incoming request body as a SOAP envelope before it is forwarded. The JSON body, or
 * the context document as JSON when the body is blank, is converted to XML inside a runRule
 * element of the envelope body. The result replaces the request body held in AppContext.
 */
package cn.dornetec.framework.scsplugs.strategy.request;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 前端发送到网关的请求是JSON格式转换为后端请求的是XML格式
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "ServiceJson2XmlStrategy",
        beanName = "JSON转后端XML策略",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ServiceJson2XmlStrategy implements IBaseServiceControlStrategy {
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        String body=AppContext.getRequestBody();
        StringBuilder xmlStr=new StringBuilder();
        xmlStr.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ser=\"http://server.ws.dornetec.cn/\">\r\n" + 
                "   <soapenv:Header/>\r\n" + 
                "   <soapenv:Body>\r\n" + 
                "   <ser:runRule>\r\n");
        // A blank or whitespace-only body falls back to the context document serialized as JSON,
        // so the envelope is never built from an empty body.
        if (StringUtils.isNotBlank(body)) 
            xmlStr.append(JsonUtil.json2xml(body));
        else
            xmlStr.append(JsonUtil.json2xml(AppContext.getContextDocument().toJson()));
        xmlStr.append("</ser:runRule></soapenv:Body></soapenv:Envelope>");
        // Empties the POST parameter map before the body is replaced, so later readers of
        // AppContext see no POST parameters, only the envelope body.
        AppContext.getInPostParamsMap().clear();;
        AppContext.setRequestBody(xmlStr.toString());
        return ViewUtil.getSuccessView("");
    }
}
