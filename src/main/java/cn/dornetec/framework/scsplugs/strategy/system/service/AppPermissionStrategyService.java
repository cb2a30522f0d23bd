/*
 * Decides whether the current caller may run the requested API, returning a success view to let it
 * pass or an error or login view to refuse it. permissionControlCheck lets a system super admin
 * who did not log in by app key through once the IP check passes. Other callers are checked only
 * on type-1 requests, through checkApiPermission. That method reads the service config from
 * AppContext and applies, in order, the login-URL, auth-type, creator, IP, app-permission and
 * service-permission rules.
 */
package cn.dornetec.framework.scsplugs.strategy.system.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.IPUtil;
import cn.dornetec.framework.permission.service.UrlPermissionControl;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * @Module 模块的名称: 应用权限及API到应用的访问权限控制<br>
 */
public class AppPermissionStrategyService {

	private static String apiAppyErrorMsg = "本API需要申请后才能进行调用!";

	/*
	 * 1.应用认证权限控制,注意本方法中只是控制应用进行认证后确定是否有当前应用的调用权限<br>
	 * 2.如果应用认证API的授权模式(authType) 不是免token模式即(authType!=0),则进一步根据appId的值来判断当前用户的调用权限<br>
	 * 3.根据caller.aclServiceNames属性判断是否需要进行IP白名单校验,值为null或*表示所有API都需要校验,<br>
	 * 值为api1,api2,api3表示仅api1、api2、api3需要校验<br>
	 * 4.需要校验时,根据caller.ip属性的白名单机制判断IP白名单是否匹配<br>
	 * @param requestType
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	public static DocAndView permissionControlCheck(int requestType,
			String requestUrl) throws Exception {
		// 1.判断当前登录用户是否为系统超级管理员
		if (((AppContext.getUserContext().isSystemSuperAdmin()) && (AppContext.getUserContext().getAppKeyUserFlag()==false))) {
			// The user context's ip value is the first argument to IPUtil.checkIpStrategy; a false
			// result refuses with 403 before any other rule runs.
			String whitelist = AppContext.getUserContext().getIp();
			boolean ipResult = IPUtil.checkIpStrategy(whitelist, "");
			if (ipResult == false) {
				return ViewUtil.getErrorView("帐号与IP不匹配拒绝访问!",403, 403);
			}
			// 系统超级管理员可放行所有API调用
			return ViewUtil.getSuccessView("");
		} else {
			if (requestType == 1) {
				return checkApiPermission(requestUrl);
			} else {
				return ViewUtil.getSuccessView("");
			}
		}

	}

	/**
	 * Returns on the first rule that decides. A missing service config, a login URL (matched after
	 * lower-casing requestUrl) or an authType of 0 each pass. The API's own creator also passes,
	 * unless the login is by app key.
	 */
	private static DocAndView checkApiPermission(String requestUrl)
			throws Exception {

		P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
		if (serviceConfig == null) {
			// 1.Api不在控制列表中,放行
			return ViewUtil.getSuccessView("");
		} else {
			// 2.判断当前用户是否远程登录URL,如果是则直接放行
			if (AppThreadManager.getLoginUrls()
					.contains(requestUrl.toLowerCase())) {
				return ViewUtil.getSuccessView("");
			}
			// 3.如果当前API免认证,则直接放行
			if (serviceConfig.getAuthType() == 0) {
				return ViewUtil.getSuccessView("");
			} else {
				// 2.如果本API不是当前帐号创建,则执行权限判断
				if ((AppContext.getUserContext().getAppKeyUserFlag()) // ->如果本认证是AppKey认证,则执行权限判断
						|| (serviceConfig.getCreator() == null)
						|| (serviceConfig.getCreator() != null && serviceConfig
								.getCreator().equals(AppContext.getUserId()) == false)) {// ->非本帐号创建,则通过API的访问权限列表进行权限判断
					// 2.1.根据caller.aclServiceNames属性判断是否需要进行IP白名单校验,
					// 值为null或*表示所有API都需要校验,
					// 值为api1,api2,api3表示仅api1、api2、api3需要校验
					boolean checkIpStrategyFlag = false;
					// A null aclServiceNames or "*" means every API needs the IP check. Otherwise
					// the check runs only when the current service name is found by a plain
					// substring search, so a list "api1,api2" matches service "api1".
					if (AppContext.getUserContext().getAclServiceNames() != null) {
						// 2.1.1如果aclServiceNames值为*,则所有API都需要校验
						if (AppContext.getUserContext().getAclServiceNames()
								.equals("*")) {
							checkIpStrategyFlag = true;
						}
						// 2.1.2如果aclServiceNames值不为*,而且当中包括了本API的服务名称,则需要校验
						else {
							String currentServiceName = ServerContext
									.getCurrentServiceName();
							if (AppContext.getUserContext()
									.getAclServiceNames().indexOf(currentServiceName) != -1) {
								checkIpStrategyFlag = true;
							}
						}
					} else {
						checkIpStrategyFlag = true;
					}
					if (checkIpStrategyFlag) {
						// IP白名单控制机制
						String whitelist = AppContext.getUserContext().getIp();
						boolean ipResult = IPUtil.checkIpStrategy(whitelist, "");
						if (ipResult == false) {
							return ViewUtil.getErrorView("帐号与IP不匹配拒绝访问!",403, 403);
						}
					}

					String appId = serviceConfig.getAppId();
					// checkAppPermission returns a code: 3 passes, 0 gives the login view and 2 a
					// 403 error. Any other value goes on to the app-key and per-service checks.
					int appPermission = UrlPermissionControl
							.checkAppPermission(appId);
					if (appPermission == 3) {
						return ViewUtil.getSuccessView("");// 2.2>3放行本API的执行
					} else {
						if (appPermission == 0) {// 2.3 ->0标识未登录,则返回登录视图
							return ViewUtil.getLoginView();
						} else// 2.4 ->2标识没有本应用的调用权限
						{
							if (appPermission == 2) {
								return ViewUtil
										.getErrorView("您没有调用本应用下API的权限,错误编码:"
												+ appPermission, 403, 403);
							} else {
								// App-key logins are refused with 406 unless the API's authType is
								// 3.
								if (serviceConfig.getAuthType() != 3 && AppContext
										.getUserContext().getAppKeyUserFlag()) {
									return ViewUtil
											.getErrorView(
													"当前API不支持appkey认证模式,请使用token认证",
													406, 406);
								} else {
									if (UrlPermissionControl
											.checkServicePermission(serviceConfig) == false) {
										return ViewUtil
												.getErrorView("您没有调用本API的权限!",403, 403);
									} else {
										return ViewUtil.getSuccessView("");
									}
								}
							}
						}

					}
				} else {
					return ViewUtil.getSuccessView("");
				}
			}
		}
	}

}
