/*
 * redirectUrl takes the API configuration bound to the current call from AppContext and hands it
 * to RedirectAPIClient.forward. Whatever forward returns becomes the response.
 */
package cn.dornetec.framework.config.controller;

import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.view.base.DocAndView;

/**
 * 网关注册类API的转发服务:API配置(configType=REG)绑定本Bean的redirectUrl方法,
 * 将当前请求按配置中的后端地址、方法、参数映射和Header规则转发到后端API,并返回后端的响应.
 */
@BeanConfig(appId = "core", beanId = "ServiceRegisterRest", beanName = "注册API转发服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class ServiceRegisterRest {

	@RestHelp("将当前请求转发到注册API配置的后端地址")
	public DocAndView redirectUrl() throws Exception {
		// The configuration comes from the request context, not from parameters. Which backend is
		// called therefore depends entirely on the configuration attached to the current call.
		P_ActionUrlConfigEntry actionUrlConfigEntry = AppContext.getServiceConfig();
		//外部请求的Header是否透传由配置中的backendHaderTransparent决定
		return RedirectAPIClient.forward(actionUrlConfigEntry, true);
	}
}
