/*
 * Wraps the request in a SOAP envelope before forwarding, with the same steps as the request-side
 * ServiceJson2XmlStrategy but under its own bean id. The JSON body is converted to XML inside a
 * runRule element, and a blank body is replaced by the context document's JSON. The envelope then
 * becomes the new request body in AppContext.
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
        beanId = "ServiceRequestJson2XmlStrategy",
        beanName = "前端JSON转后端XML策略",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ServiceRequestJson2XmlStrategy implements IBaseServiceControlStrategy {
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        String body=AppContext.getRequestBody();
        StringBuilder xmlStr=new StringBuilder();
        // The opening tags end in CRLF line breaks and declare the soapenv and ser prefixes that
        // the closing tags appended after the converted body rely on.
        xmlStr.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ser=\"http://server.ws.dornetec.cn/\">\r\n" + 
                "   <soapenv:Header/>\r\n" + 
                "   <soapenv:Body>\r\n" + 
                "   <ser:runRule>\r\n");
        if (StringUtils.isNotBlank(body)) 
            xmlStr.append(JsonUtil.json2xml(body));
        else
            xmlStr.append(JsonUtil.json2xml(AppContext.getContextDocument().toJson()));
        xmlStr.append("</ser:runRule></soapenv:Body></soapenv:Envelope>");
        // Clears the POST parameters first, so only the envelope body remains as request data in
        // AppContext.
        AppContext.getInPostParamsMap().clear();;
        AppContext.setRequestBody(xmlStr.toString());
        return ViewUtil.getSuccessView("");
    }
}
