/*
 * Puts a request on an async queue when its API is not set for synchronous answers. For a type-1
 * request whose service config has syncFlag false, it passes the config and the HTTP method to
 * RequestQueue. If queuing succeeds, it returns a JSON view with state true, a message and result
 * 0; if it fails, it returns a 500 error view. Other requests get an empty success view.
 */
package cn.dornetec.framework.scsplugs.strategy.system.service;

import cn.dornetec.framework.async.service.RequestQueue;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * @Module 模块的名称: API异步请求产生的请求队列保存服务<br>
 * 主要功能包括:<br>
 *        1、当前API未开启同步模式时将请求加入异步队列<br>
 */
public class APISyncQueueSaveService {
	/*
	 * 本API是否处于同步应答模式开启中,否则构建异步通道进行数据应答并制止后续请求继续往下执行
	 * @param requestType
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	public static DocAndView checkServiceSyncStatus(int requestType,
			String requestUrl) throws Exception {
		// 读取当前请求对应的服务调用配置
		P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
		if (requestType == 1
				&& serviceConfig != null && serviceConfig.getSyncFlag()==false) {
			boolean r = RequestQueue.addToRequestQueue(serviceConfig,RequestUtil.getRequestMethod());
			if (r) {
				DocAndView dv = ViewUtil.getJsonView();
				dv.getDoc().put(ViewUtil.getResultStateId(), true);
				dv.getDoc().put(ViewUtil.getResultMsgId(), "API请求已成功加入到异步队列中!");
				dv.getDoc().remove("JSONSTRING");
				dv.setResult(0);// 制止后续请求继续往下执行
				return dv;
			}
			// A false return from addToRequestQueue lands here, with 500 given as both codes.
			return ViewUtil.getErrorView("Service call failed!", 500, 500);
		}
		return ViewUtil.getSuccessView("");
	}
}
