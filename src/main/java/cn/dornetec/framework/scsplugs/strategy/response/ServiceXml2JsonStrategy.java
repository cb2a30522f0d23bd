/*
 * Converts the backend's XML answer into JSON for the caller, reading the raw body from the view
 * document and writing the converted string back into the view.
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

/**
 * 后端XML转前端JSON
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "ServiceXml2JsonStrategy",
        beanName = "后端XML转前端JSON策略",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ServiceXml2JsonStrategy implements IBaseServiceControlStrategy {

    /**
     * Reads the backend's XML answer from "ResponseBody" and puts the converted JSON back under
     * "ResponseBody".
     */
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        // Document.getString casts the stored value, so a body field holding a non-string value
        // throws ClassCastException here.
        String xmlStr=docAndView.getDoc().getString(ViewUtil.getResultResponseBodyId());
        String jsonStr=JsonUtil.xml2json(xmlStr);
        // Stored under the literal key "ResponseBody", while the read uses ViewUtil's body id.
        // This strategy leaves the content type unchanged.
        docAndView.put("ResponseBody", jsonStr);
        return ViewUtil.getSuccessView("");
    }
}
