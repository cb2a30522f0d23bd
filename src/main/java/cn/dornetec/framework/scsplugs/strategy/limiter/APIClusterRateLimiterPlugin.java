/*
 * Limits calls per strategy record to a configured number per second, using a Redis-backed limiter
 * shared across the cluster. When Redis cannot be reached, calls are let through. The plugin
 * instance keeps one limiter per strategy id in a map and changes its rate in place when the
 * configured number changes. A Redis failure is recorded in the cache, and later calls skip the
 * limiter while that entry exists.
 */
package cn.dornetec.framework.scsplugs.strategy.limiter;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisRateLimiter;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * API集群限流插件的策略,该插件需要用到Redis
 * paramsValue 为每秒允许的请求个数，超过则拒绝执行
 * 
 *
 */
@BeanConfig(appId = "core", beanId = "APIClusterRateLimiterPlugin", beanName = "API集群限流策略需要Redis(集群)", beanType = "ControlStrategy", autowired = false)
public class APIClusterRateLimiterPlugin implements
		IBaseServiceControlStrategy {
	private ConcurrentHashMap<String, RedisRateLimiter> limiterMap = new ConcurrentHashMap<String, RedisRateLimiter>();
	private String redisConnectionConfigName = "redisConnectionStatus";
	private String redisConnectionKeyName = "redisConnectionClient";

	@Override
	public DocAndView executeControlStrategy(int requestType,
			String requestUrl,
			P_ServiceControlStrategyEntry controlStrategyEntry, String params,
			DocAndView docAndView,
			HashMap<String, Object> paramsMap) throws Exception {
		// A non-blank params value, such as a binding value from the dispatcher, overrides the
		// record default. When both are blank, no limiting happens.
		String paramValue = controlStrategyEntry.getDefaultParamsValue();
		if (StringUtils.isNotBlank(params)) {
			paramValue = params;  //注意此处，如果做了绑定，则绑定的值优先
		}
		if (StringUtils.isNotBlank(paramValue)) {
			// A non-numeric value throws here, and the dispatcher turns that into an error view.
			int rateNum = Integer.valueOf(paramValue);
			String redisConnectionFlag = (String) CacheFactory.get(
					redisConnectionConfigName, redisConnectionKeyName);
			if (redisConnectionFlag != null) {
				//redis集群连接断开,此处策略忽略,直接通过
				return ViewUtil.getSuccessView("");
			}
			// Limiters are keyed by strategy record id, so two records using this plugin keep
			// separate counts.
			RedisRateLimiter limiter = limiterMap.get(controlStrategyEntry.getId());
			if (limiter == null) {
				limiter = new RedisRateLimiter(TimeUnit.SECONDS, rateNum);
				limiterMap.put(controlStrategyEntry.getId(), limiter);
			}
			// If the record changes from "10" to "20", the existing limiter is set to 20 permits
			// per second instead of a new one being built.
			if (rateNum != limiter.getPermitsPerSecond()) {
				limiter.setPermitsPerSecond(rateNum);
			}

			try {
				// A Redis error here is caught and the call passes, after Redis is marked as down
				// in the cache.
				boolean acquire = limiter.acquire(JRedisUtil.getJedis(),controlStrategyEntry.getId());
				if (!acquire) {
					return ViewUtil.getErrorView(controlStrategyEntry.getReturnStr());
				}
			} catch (Exception e) {
				//探测redis集群的连接，避免多次提示
				CacheFactory.put(redisConnectionConfigName, redisConnectionKeyName,
						e.getMessage(), 300); //5分钟探测一次redis集群连接
				e.printStackTrace();
			}
		}
		return ViewUtil.getSuccessView("");
	}

}
