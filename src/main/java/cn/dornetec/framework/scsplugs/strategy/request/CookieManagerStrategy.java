/*
 * Adds an entry to the cookie map of the client request object it receives and always reports
 * success.
 */
package cn.dornetec.framework.scsplugs.strategy.request;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

/**
 *  Cookie的自动管理插件。
 */
@BeanConfig(appId = "core", beanId = "CookieManagerStrategy", beanName = "Cookie自动管理策略", beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class CookieManagerStrategy implements
		IBaseServiceControlStrategy {

	@Override
	public DocAndView executeControlStrategy(int requestType,
			String requestUrl,
			P_ServiceControlStrategyEntry controlStrategyEntry, String params,
			DocAndView docAndView,
			HashMap<String, Object> paramsMap) throws Exception {
		// Requires paramsMap to hold the client request under "clientRequestEntry", which
		// checkConnectionClientStrategy supplies. Service-level checks pass their own map, where
		// this key may be absent.
		ClientRequestEntry clientRequestEntry=(ClientRequestEntry) paramsMap.get("clientRequestEntry");   //获取客户端请求实体
		clientRequestEntry.getCookies().put("userid", "testuser");  //测试，不是实际
		return ViewUtil.getSuccessView("");
	}

}
