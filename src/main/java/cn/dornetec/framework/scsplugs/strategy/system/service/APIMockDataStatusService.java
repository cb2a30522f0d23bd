/*
 * Checks whether the current API is in mock mode and, if so, answers with stored mock data. For a
 * request of type 1 whose service config state is "4", it looks up the mock config in
 * MockConfigCacheUtil by the config's mock response ID. It turns that config's body into a JSON
 * view with result 0. Other requests get an empty success view.
 */
package cn.dornetec.framework.scsplugs.strategy.system.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.mock.service.MockConfigCacheUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Module 模块的名称: 根据当前API请求是否开启了API Mock模式，如果是则直接应答MOCK数据并制止后续的请求继续往下执行。<br>
 */
public class APIMockDataStatusService {
	/*
	 * 本API是否处于MOCK模型开启中,开启情况下,则构建MOCK通道进行数据应答并制止后续请求继续往下执行
	 * @param requestType
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	public static DocAndView checkServiceMockStatus(int requestType,
			String requestUrl) throws Exception {
		// 读取当前请求对应的服务调用配置
		P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
		if (requestType == 1
				&& serviceConfig != null && serviceConfig.getState() != null
				&& serviceConfig.getState().equals("4")) {
			String mockResponseConfigId = serviceConfig
					.getMockResponseConfigId();
			P_MockResponseConfigEntry mockResponseConfigObj = null;
			if (StringUtils.isNotBlank(mockResponseConfigId)) {
				mockResponseConfigObj = MockConfigCacheUtil
						.getMockDataConfig(mockResponseConfigId);
			}
			// A blank mock ID leaves the object null, so it gets the same error view as an ID that
			// has no cached entry.
			if (mockResponseConfigObj != null) {
				String responseBody = mockResponseConfigObj.getResponseBody();
				DocAndView docAndView = ViewUtil.getJsonView(responseBody);
				docAndView.setResult(0);// 制止后续请求继续往下执行
				return docAndView;
			} else {
				return ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
			}
		}
		return ViewUtil.getSuccessView("");
	}
}
