/*
 * Normalizes the response body field of the view document into a serialized document. A body that
 * looks like a JSON object is parsed and re-serialized. Any other non-blank body is replaced by
 * the serialized view document, and a blank or missing body becomes an empty document. It acts on
 * requestType 2 or on an APIRedirectView.
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 对返回的数据进行包装
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "ResponseDataPackStrategy",
        beanName = "对返回的数据进行修改和包装",autowired = false,
        singleton = true, 
        hotMode=true
)
public class ResponseDataPackStrategy implements IBaseServiceControlStrategy {
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        // The requestType check comes first, so for requestType 2 the view id is never read.
        if (requestType==2||docAndView.getViewId().equals("APIRedirectView")) {
            Document bodyDoc=docAndView.getDoc();
            Document doc=new Document();
            String responseBody=bodyDoc.getString(ViewUtil.getResultResponseBodyId());
            if (StringUtils.isNotBlank(responseBody)) {
                // Only the trimmed outer braces are checked, e.g. " {"a":1} " is parsed, while
                // "[1,2]" or "<x/>" takes the else branch.
                if (responseBody.trim().startsWith("{")&&responseBody.trim().endsWith("}")) 
                    doc=DocumentUtil.json2doc(responseBody);
                else {
                    // Copies every field of the view document, including the raw body field
                    // itself, so the body is embedded in the new JSON rather than parsed.
                    doc.putAll(docAndView.getDoc());
                }
            }           
            // Overwrites the body field in place on the view document.
            bodyDoc.put(ViewUtil.getResultResponseBodyId(), JsonUtil.doc2Json(doc));
        }
        return ViewUtil.getSuccessView("");
    }
}
