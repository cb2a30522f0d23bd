/*
 * Rewrites the backend response body by replacing a fixed host name with a fixed gateway path,
 * both hard-coded literals. It reads and writes the client response stored under "responseEntry"
 * in paramsMap. Unlike the other strategies here, its bean config sets neither singleton nor
 * hotMode.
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
 * 路由转换结果处理:替换后端返回内容中的域名为网关地址
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "RouterResponseParserPlugin",
        beanName = "路由转换结果处理插件",autowired = false
)
public class RouterResponseParserPlugin implements IBaseServiceControlStrategy {

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        ClientResponseEntry responseEntry=(ClientResponseEntry) paramsMap.get("responseEntry");
        String body=responseEntry.getBody();
        if (StringUtils.isNotBlank(body)) {
            // String.replace swaps every literal occurrence, with no regex and no check that the
            // match is part of a link.
            body=body.replace("www.sohu.com", "localhost:8080/gateway/sohu");
        }
        // A blank body is written back unchanged.
        responseEntry.setBody(body);
        return ViewUtil.getSuccessView("");
    }
}
