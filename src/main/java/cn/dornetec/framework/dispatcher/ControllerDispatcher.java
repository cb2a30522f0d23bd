/*
 * Maps a request URL and HTTP method to an API config entry and runs the controller bean that
 * entry names. Lookup first tries exact URL matches from a cache backed by the DAO. If none exist,
 * it trims the URL one segment at a time, queries each prefix, and checks every candidate's
 * template segment by segment against the full URL. executeControllerBean takes the entry found
 * this way, hands JOIN entries to JoinServiceDispatcher, and otherwise calls the bean method,
 * wrapping the result in a DocAndView.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.config.service.ServiceCacheUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.params.RequestParamsToMethod;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 类名:ControllerDispatcher
 * 功能:通过控制类业务服务通过策略模式，读取服务配置，执行业务类服务方法.
 */
public class ControllerDispatcher {

	/**
	 * 找不到控制器Bean时的提示
	 */
	private static String NotFoundTheControllerBean = "Can't found the controller bean by ?";
	/**
	 * Bean类型不是controller时的提示
	 */
	private static String MustBeControllerBean = "The java bean ? type must be of controller,and now is ?!";
	/**
	 * 未指定Java类中的方法名称时的提示
	 */
	private static String NotMethodNameErrorMsg = "Error: URL controller does not specify the name of the bean(?) java method!";

	/**
	 * RestDao对象
	 */
	private static IActionUrlConfigDao actionDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);

	/**
	 * 通过服务Id获得动作配置对象
	 * 
	 * @param serviceId 服务Id
	 * @return P_ActionUrlConfigEntry
	 * @throws Exception
	 */
	public static P_ActionUrlConfigEntry getServiceConfigById(String serviceId) throws Exception {
		// Looks up the config by id in the DAO directly, with no caching.
		return actionDao.getRestById(serviceId);
	}

	/**
	 * 通过请求url得到对应的服务配置，先精确匹配，再后退进行表达式模糊匹配
	 * 
	 * @param requestUrl 请求的url
	 * @return P_ActionUrlConfigEntry
	 * @throws Exception
	 */
	public static P_ActionUrlConfigEntry getServiceConfigByRequestUrl(String requestUrl,String methodType) throws Exception {
		// A URL ending in "/" never matches, and ActionDispatcher answers such a request with 404.
		if (requestUrl.endsWith("/")) {
			return null;
		}
		//缓存匹配 
		List<P_ActionUrlConfigEntry> serviceConfigList =null;
		P_ActionUrlConfigEntry serviceConfig=null;
		String matchUrl = requestUrl;
		//缓存匹配精确匹配接口配置
		serviceConfigList=ServiceCacheUtil.getServiceConfigCache(requestUrl,methodType);
		// Double-checked lookup under the class lock, so concurrent misses for the same key query
		// the DAO once. Only non-null lists are cached, so a null from the DAO is queried again
		// next time.
		if(serviceConfigList==null) {
			synchronized (ControllerDispatcher.class) {
				serviceConfigList=ServiceCacheUtil.getServiceConfigCache(requestUrl,methodType);
				if(serviceConfigList==null) {
					serviceConfigList = actionDao.listByMapUrlAndMethodType(requestUrl,methodType,false);
					if(serviceConfigList!=null) {
						ServiceCacheUtil.setServiceConfigCache(requestUrl, methodType, serviceConfigList);
					}
				}
			}
		}
		// Set for any non-empty exact list, even when every entry has state "3". In that case
		// fuzzy matching is skipped and null is returned.
		boolean exactMatching=false;
		if(serviceConfigList!=null && serviceConfigList.size()>0) {
			exactMatching=true;
			AppContext.getDebug();
			// Entries with state "3" are skipped. An entry whose version equals the "version"
			// header wins at once; otherwise the last eligible entry is kept. For example, entries
			// v1, v2, v3 with header v2 give v2, and with no header they give v3.
			for(P_ActionUrlConfigEntry cfgObj: serviceConfigList) {
				if(cfgObj.getState().equals("3")) {
					continue;
				}
				String apiVersion=RequestUtil.getHeaders().get("version");
				if(apiVersion!=null && apiVersion.equals(cfgObj.getVersion())) {
					serviceConfig=cfgObj;
					break;
				}else {
					serviceConfig=cfgObj;
				}
			}
		}
		//表达式模糊匹配接口配置
		if(serviceConfig==null && !exactMatching) {
			// Prefixes are tried from longest to shortest, up to 30 of them. For
			// /api/user/12/detail the queries are /api/user/12, /api/user and /api. The loop stops
			// when the last "/" is at index 0, so the empty prefix is never queried.
			int i = matchUrl.lastIndexOf("/");
			//后退匹配:逐级截去URL末段，模糊查询对应的服务配置，直到匹配到服务配置
			int x=0;
			int max=30;
			while (i > 0 && x<max) {
				x++;
				matchUrl = matchUrl.substring(0, i);
				i = matchUrl.lastIndexOf("/");
				//调用模糊查询接口。
				serviceConfigList=ServiceCacheUtil.getMatchUrlServiceConfigCache(matchUrl,methodType);
				if(serviceConfigList==null) {
					serviceConfigList = actionDao.listByMapUrlAndMethodType(matchUrl,methodType,true);
					// The fuzzy result is cached even when it is empty, so prefixes with no
					// configs skip the DAO on later requests.
					ServiceCacheUtil.setMatchUrlServiceConfigCache(matchUrl,methodType, serviceConfigList);
				}
				if (serviceConfigList.size() > 0) {
					if(AppContext.getDebug()) {
						LogUtil.debug("模糊查询:" + matchUrl + ",结果:" + serviceConfigList.toString());
					}
					//表达式匹配URL找到系统配置的上下文URL
					for(P_ActionUrlConfigEntry cfgObj: serviceConfigList) {
						// Unlike the exact-match loop, this check allows a null state.
						if(cfgObj.getState()!=null && cfgObj.getState().equals("3")) {
							continue;
						}
						//追加表达式匹配
						String mapConfigUrl = cfgObj.getMapUrl();
						// The whole request URL, not the trimmed prefix, is tested against the
						// candidate's template.
						if (!matchMapUrl(requestUrl, mapConfigUrl)) {
							continue;
						} else {
							serviceConfig=cfgObj;
							break;
						}
					}
					//匹配到服务配置后跳出循环
					if (serviceConfig != null) {
						// The first prefix with a matching entry ends the search, so longer
						// prefixes take precedence.
						break;
					}
				}
			}
		}
		if (serviceConfig != null) {
			LogUtil.debug("最后匹配的API为=" + serviceConfig.getMethodType()+":"+ serviceConfig.getMapUrl() + " version:"+serviceConfig.getVersion());
		}
		return serviceConfig;
	}

	//带路由表达式的URL，匹配路由值
	private static boolean matchMapUrl(String requestUrl, String mapConfigUrl) {
		// Segment counts must be equal. A template segment that contains both "{" and "}", or is
		// blank, matches any value; every other segment must match exactly. For example,
		// /api/user/{id} matches /api/user/12 but not /api/user/12/x, which has 5 segments against
		// 4.
		String[] reqUrlArray = requestUrl.split("/");
		String[] mapConfigUrlArray = mapConfigUrl.split("/");
		if (reqUrlArray.length != mapConfigUrlArray.length) {
			return false;
		} else {
			for (int x = 0; x < mapConfigUrlArray.length; x++) {
				String pathParamsName = mapConfigUrlArray[x];
				String urlParamsName = reqUrlArray[x];
				if (StringUtils.isNotBlank(pathParamsName)) {
					if (pathParamsName.indexOf("{") == -1 || pathParamsName.indexOf("}") == -1) {
						if (!pathParamsName.equals(urlParamsName)) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * 执行java的bean 返回json字符串以及错误码和应答码
	 * 
	 * @param actionConfigEntry P_ActionUrlConfigEntry
	 * @param requestUrl 根据请求的url
	 * @return DocAndView  文档视图对象
	 * @throws Exception  抛出异常
	 */
	public static DocAndView executeControllerBean(P_ActionUrlConfigEntry actionConfigEntry,String requestUrl) throws Exception {
		String beanId = actionConfigEntry.getBeanId();
		String methodName = actionConfigEntry.getBeanMethodName();
		DocAndView dv=null;
		// JOIN entries are handled before any bean checks, so they need no bean id or method name.
		if ("JOIN".equalsIgnoreCase(actionConfigEntry.getConfigType())) {
			//聚合服务:执行joinRestId中的各个API并合并结果
			return JoinServiceDispatcher.executeJoinServer();
		}
		// A blank method name produces a 500 error view instead of an exception.
		if (StringUtils.isNotBlank(methodName)) {
			Object beanObj = BeanFactory.getBean(beanId);
			if (beanObj == null) {
				// This exception, and the one for a wrong bean type, propagates to
				// ActionDispatcher's catch block and its ServiceRunException stage.
				throw new Exception(LogUtil.formatStr(NotFoundTheControllerBean, new Object[] { beanId }));
			}
			P_BeanConfigEntry beanConfigEntry = BeanContainer.getBeanConfig(beanId);
			// The bean type is compared case-insensitively, so "Controller" also passes.
			if (!beanConfigEntry.getBeanType().equalsIgnoreCase("controller")) {
				throw new Exception(LogUtil.formatStr(MustBeControllerBean, new Object[] { beanId, beanConfigEntry.getBeanType() }));
			}
			List<P_ActionUrlParamsConfigEntry> allServiceParamsList=actionConfigEntry.getParamsBeans();
			// 1.生成执行方法参数
			Object[] params = RequestParamsToMethod.getObjectMethodPathParams(beanObj, methodName, actionConfigEntry.getRequestBodyFlag(),allServiceParamsList);
			if (AppContext.getDebug()) {
				String paramsStr = "";
				if (params != null) {
					paramsStr = StringUtils.join(params, ",");
				}
				String debugInfo = "ControllerDispatcher执行方法" + beanId + "." + methodName + "(" + paramsStr + ")";
				LogUtil.debug(debugInfo);
			}
			// 2.执行类方法
			Object returnObject = BeanEngine.call(beanObj, methodName, params);
			// A DocAndView keeps its own content type and is given the route's produces value only
			// when its own is blank and produces is neither blank nor "*". Any other return value,
			// null included, is wrapped as a JSON view whose content type is set to produces
			// without that check.
			if (returnObject instanceof DocAndView) {
				dv = (DocAndView) returnObject;
				if(dv!=null && StringUtils.isBlank(dv.getContentType())) {
					if (StringUtils.isNotBlank(actionConfigEntry.getProduces()) && !actionConfigEntry.getProduces().equals("*")) {
						dv.setContentType(actionConfigEntry.getProduces());
					}
				}
			} else {
				dv=ViewUtil.getJsonView(returnObject);
				dv.setContentType(actionConfigEntry.getProduces());
			}
			//设置响应对象是否序列化空值
			P_ApplicationConfigEntry applicationConfigEntry=ApplicationConfigCacheUtil.getApplicationConfig(actionConfigEntry.getAppId());
			if(applicationConfigEntry!=null) {
				dv.setSerializeNull(applicationConfigEntry.getSerializeNull());
			}
			return dv;
		} else {
			String errorMsg = LogUtil.formatStr(NotMethodNameErrorMsg, new Object[] { beanId });
			dv=ViewUtil.getErrorView(errorMsg, 500, 500);
			LogUtil.info(errorMsg);
			return dv;
		}
	}
}
