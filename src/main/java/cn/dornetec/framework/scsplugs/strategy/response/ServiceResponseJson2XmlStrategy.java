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
        beanId = "ServiceResponseJson2XmlStrategy",
        beanName = "后端JSON转前端XML策略",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ServiceResponseJson2XmlStrategy implements IBaseServiceControlStrategy {

    /**
     * Turns a copy of the response data into XML and sets the content type to text/xml. The XML
     * goes under "JSONSTRING", or under "ResponseBody" for a registered API's APIRedirectView,
     * which writes that field.
     */
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        docAndView.setContentType("text/xml;charset=utf-8");
        Document doc=docAndView.getCopyData();
        // Wrapping in "<xml>" keeps one root element when the document has more than one top-level
        // key.
        String xmlStr=new StringBuilder("<xml>").append(JsonUtil.json2xml(doc.toJson())).append("</xml>").toString();
        docAndView.put(docAndView.getViewId().equals("APIRedirectView") ? ViewUtil.getResultResponseBodyId() : "JSONSTRING", xmlStr);
        return ViewUtil.getSuccessView("");
    }
}
