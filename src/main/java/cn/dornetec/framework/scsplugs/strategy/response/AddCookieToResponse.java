/*
 * Adds one cookie, configured as "name=value" in params, to the response sent back to the caller.
 * The parsed cookie gets path "/" and is handed to the view as a one-element list. The method
 * returns a success view whether or not a cookie was added.
 */
package cn.dornetec.framework.scsplugs.strategy.response;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * 追加Cookie到前端调用端插件
 *
 */
@BeanConfig(
        appId = "core",
        beanType = "ControlStrategy",
        beanId = "AddCookieToResponse",
        beanName = "追加Cookie到调用端插件",autowired = false,
        singleton = true, 
        hotMode=true
)
public class AddCookieToResponse implements IBaseServiceControlStrategy {

    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
            P_ServiceControlStrategyEntry controlStrategyEntry, String params,
            DocAndView docAndView, HashMap<String, Object> paramsMap) throws Exception {
        if (params!=null) {
            List<Cookie> cookies=new ArrayList<>();
            // Splits at the first "=": "a=b=c" gives the value "b=c", and text without "=" adds no
            // cookie. Null params also add none.
            String[] cookieConfig=params.split("=", 2);
            if (cookieConfig.length>1) {
                Cookie cookie=new Cookie(cookieConfig[0],cookieConfig[1]);
                // Path "/" makes the browser send the cookie for every path on the host, not just
                // the URL that set it.
                cookie.setPath("/");
                cookies.add(cookie);
                // Reached only when an "=" was found, so the view's cookies are not set for params
                // without one.
                docAndView.setCookie(cookies);
            }
        }
        return ViewUtil.getSuccessView("");
    }
}
