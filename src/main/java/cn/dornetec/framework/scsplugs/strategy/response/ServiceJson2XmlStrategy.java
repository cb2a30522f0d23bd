/*
 * Turns the response data into XML for the caller. The content type becomes text/xml, and a copy
 * of the view data, serialized as JSON and converted, is wrapped in an xml root element and stored
 * under "JSONSTRING".
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.bson.Document;

/**
 * 后端JSON转前端XML
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "ServiceJson2XmlStrategy",
        beanName = "后端JSON转前端XML策略",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ServiceJson2XmlStrategy implements IBaseServiceControlStrategy {

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        // Set without a charset, unlike ServiceResponseJson2XmlStrategy, which adds utf-8.
        docAndView.setContentType("text/xml");
        Document doc=docAndView.getCopyData();
        // For copy data {"a":1} the result is "<xml>", then json2xml of that JSON, then "</xml>",
        // so the converted fields sit under one root element.
        String xmlStr=new StringBuilder("<xml>").append(JsonUtil.json2xml(doc.toJson())).append("</xml>").toString();
        docAndView.put("JSONSTRING", xmlStr);
        return ViewUtil.getSuccessView("");
    }
}
