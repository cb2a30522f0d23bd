/*
 * Runs the configured control-strategy plugins for one control point of a call and returns either
 * the first failing view or a success view. Both public entry points work out an app id and the
 * service's own plugin config, then pass them to one dispatcher. The dispatcher walks a statically
 * cached list of strategy records and runs each record whose control point, enabled state and app
 * scope all match, in list order. The list is loaded lazily from the DAO on first use, and only
 * the setter replaces it after that.
 */
package cn.dornetec.framework.scsplugs.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.dao.IServiceControlStrategyDao;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 服务控制策略执行器
 * 
 */
public class ServiceControlStrategy {
	/**
	 * Shared by all callers. A null value means the list is not loaded yet, so the next dispatch
	 * queries the DAO again.
	 */
	private static List<P_ServiceControlStrategyEntry> allServiceContrlStrategy = null;
	private static IServiceControlStrategyDao serviceControlStrategyDao = null;

	/**
	 * Looks the DAO up in the bean container on the first call and keeps it. While the container
	 * returns null, each call tries again.
	 */
	private static IServiceControlStrategyDao getServiceControlStrategyDao() {
		if (serviceControlStrategyDao == null) {
			serviceControlStrategyDao = (IServiceControlStrategyDao) BeanFactory
					.getBean(IServiceControlStrategyDao.class);
		}
		return serviceControlStrategyDao;
	}

	/**
	 * 执行服务的控制策略
	 * 
	 * @param requestUrl
	 *            请求地址
	 * @param actionConfigEntry
	 *            服务配置实体
	 * @param controlPoint
	 *            控制点
	 * @param serviceRunResultDocAndView
	 *            服务执行的结果 如果为null 则证明是执行前控制策略
	 * @param paramsMap
	 *            其他参数MAP
	 * @return
	 * @throws Exception
	 */
	public static DocAndView checkServiceStrategy(String requestUrl,
			P_ActionUrlConfigEntry actionConfigEntry, String controlPoint,
			DocAndView serviceRunResultDocAndView,
			HashMap<String, Object> paramsMap) throws Exception {
		// With these empty defaults, a call without a service config still runs strategies scoped
		// to every app. App-list and binding scopes can never match it.
		String appId = "";
		String scsPlugConfig = "";
		if (actionConfigEntry != null) {
			appId = actionConfigEntry.getAppId();
			scsPlugConfig = actionConfigEntry.getScsPlugConfig();
		}
		return executeControlStrategyPlugs(1, requestUrl, appId, scsPlugConfig,
				controlPoint, serviceRunResultDocAndView, paramsMap);
	}

	/**
	 * 连接客户端的策略
	 * 
	 * @param obj
	 * @param controlPoint
	 * @return
	 * @throws Exception
	 */
	public static DocAndView checkConnectionClientStrategy(Object obj,
			String controlPoint) throws Exception {
		String appId = "";
		String scsPlugConfig = "";
		int requestType = 0;
		P_ActionUrlConfigEntry actionConfigEntry = AppContext.getServiceConfig();
		if (actionConfigEntry != null) {
			appId = actionConfigEntry.getAppId();
			scsPlugConfig = actionConfigEntry.getScsPlugConfig();
			requestType = 1;
		}

		// When the context holds no service config, no plugin runs and the check passes.
		if (requestType == 0) {
			return ViewUtil.getSuccessView("");
		} else {
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("ParamsObject", obj);
			// The same object goes under both keys so that a plugin reading either name finds it.
			// CookieManagerStrategy reads clientRequestEntry.
			paramsMap.put("clientRequestEntry", obj); // 兼容2个
			return executeControlStrategyPlugs(requestType,
					RequestUtil.getRequestURL(), appId, scsPlugConfig,
					controlPoint, null, paramsMap);
		}

	}

	/**
	 * 执行插件（先判断是否需要执行）
	 * 
	 * @param requestType
	 *            请求类型
	 * @param requestUrl
	 *            请求地址
	 * @param appId
	 *            应用ID
	 * @param scsPlugConfig
	 * @param controlPoint
	 *            控制点
	 * @param serviceRunResultDocAndView
	 *            服务执行结果
	 * @param paramsMap
	 *            服务执行的附加参数
	 * @return
	 * @throws Exception
	 */
	private static DocAndView executeControlStrategyPlugs(int requestType,
			String requestUrl, String appId, String scsPlugConfig,
			String controlPoint, DocAndView serviceRunResultDocAndView,
			HashMap<String, Object> paramsMap) throws Exception {

		List<P_ServiceControlStrategyEntry> strategies = allServiceContrlStrategy;
		if (strategies == null) {
			if (getServiceControlStrategyDao() == null) {
				LogUtil.info("");
				// Without the DAO no strategies can be loaded, so the whole check fails with an
				// error view instead of passing.
				return ViewUtil.getErrorView("错误:容器中的java bean未初始化完全!");
			} else {
				// Loads the records with the argument "1". A null result is stored as null and
				// fetched again on the next call, and the check passes in the meantime.
				strategies = getServiceControlStrategyDao()
						.listAllConfigs("1");
				allServiceContrlStrategy = strategies;
				if (strategies == null) {
					return ViewUtil.getSuccessView("");
				}
			}
		}

		// Maps each configId to its entry in the service's plugin config JSON array. Entries with
		// a blank configId are dropped, and a later duplicate configId replaces an earlier one.
		HashMap<String, Document> servicePlugconfigMap = new HashMap<String, Document>();
		if (StringUtils.isNotBlank(scsPlugConfig)) {
			List<Document> plugConfigDocs = JsonUtil
					.jsonArray2docs(scsPlugConfig);
			String configId;
			for (Document doc : plugConfigDocs) {
				configId = doc.getString("configId");
				if (StringUtils.isNotBlank(configId)) {
					servicePlugconfigMap.put(configId, doc);
				}
			}
		}

		for (P_ServiceControlStrategyEntry controlStrategyEntry : strategies) {
			if (controlStrategyEntry.getControlPoint() == null) {
				continue;
			}

			if (!controlStrategyEntry.getControlPoint().equalsIgnoreCase(
					controlPoint)) {
				continue;
			}

			// 是否启用标志状态=1才启用
			if (!controlStrategyEntry.getState().equals("1")) {
				continue;
			}

			String controlAppIds = controlStrategyEntry.getControlAppIds();
			String beanId = controlStrategyEntry.getBeanId();
			String paramsValue = controlStrategyEntry.getDefaultParamsValue();
			boolean canRunFlag = false;

			// A blank app scope is treated as "*", which matches every app.
			if (StringUtils.isBlank(controlAppIds)) {
				controlAppIds = "*";
			}

			if (controlAppIds.equals("*")) {
				canRunFlag = true;
			} else if (controlAppIds.equalsIgnoreCase("binding")) {
				// 绑定控制器
				if (servicePlugconfigMap.keySet().contains(
						controlStrategyEntry.getConfigId())) {
					// Binding scope runs only when the service config names this record's
					// configId. A non-blank paramsValue in that entry replaces the record default
					// and reaches the plugin as params.
					String bandingParamsValue = servicePlugconfigMap.get(
							controlStrategyEntry.getConfigId()).getString(
							"paramsValue");
					if (StringUtils.isNotBlank(bandingParamsValue)) {
						paramsValue = bandingParamsValue;
					}

					canRunFlag = true;
				}
			} else {
				// Otherwise the scope is a comma list. For "crm,erp", the app id "erp" runs the
				// plugin, while a blank app id never matches.
				if (StringUtils.isNotBlank(appId)) {
					List<String> controlAppIdList = CommonUtil.splitAsList(
							controlAppIds, ",");
					if (controlAppIdList.contains(appId)) {
						canRunFlag = true;
					}
				}
			}

			if (!canRunFlag) {
				continue;
			}
			// A record with a blank bean id passes without running anything.
			if (StringUtils.isNotBlank(beanId)) {
				try {
					if (AppContext.getDebug()) {
						LogUtil.debug("准备执行服务控制策略==="
								+ controlStrategyEntry.getConfigName() + "("
								+ beanId + ")" + "==="
								+ controlStrategyEntry.getControlPoint());
					}
					IBaseServiceControlStrategy serviceControlStrategy = (IBaseServiceControlStrategy) BeanFactory
							.getBean(beanId);
					// An unknown bean id is only logged and does not stop later strategies.
					if (serviceControlStrategy == null) {
						LogUtil.info("提示:未找到控制策略Id=" + beanId);
					} else {
						DocAndView docAndView = serviceControlStrategy
								.executeControlStrategy(requestType, requestUrl,
										controlStrategyEntry, paramsValue,
										serviceRunResultDocAndView, paramsMap);
						// The first non-success result ends the loop and is returned, so later
						// matching strategies are skipped.
						if (!docAndView.getIsSuccess()) {
							return docAndView;
						}
					}
				} catch (Exception e) {
					// Any exception from a plugin becomes a generic error view naming the bean id.
					// This includes parameter parsing errors inside the plugin.
					ExceptionUtil.log(e);
					return ViewUtil.getErrorView("错误:服务控制策略执行出错(" + beanId + ")!");
				}
			}
		}
		return ViewUtil.getSuccessView("");
	}

	public static List<P_ServiceControlStrategyEntry> getAllServiceContrlStrategy() {
		return allServiceContrlStrategy;
	}

	/**
	 * Replaces the cached records for all callers. Passing null forces a reload from the DAO on
	 * the next dispatch.
	 */
	public static void setAllServiceContrlStrategy(
			List<P_ServiceControlStrategyEntry> allServiceContrlStrategy) {
		ServiceControlStrategy.allServiceContrlStrategy = allServiceContrlStrategy;
	}

}
