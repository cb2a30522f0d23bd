/*
 * Throttles each user by requests per second and by calls per day, using qps and maxreq from the
 * user context, where 0 means no limit. Super admins, anonymous users, services outside a non-"*"
 * acl list, and type-1 requests to the apps "core" or "base" skip both checks. The per-user Guava
 * RateLimiters and the daily counters live in static maps shared by all threads.
 */
package cn.dornetec.framework.scsplugs.strategy.system.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.org.model.P_OrgPersonContext;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @Module 模块名称：请求限流及控制<br>
 * 1.按用户控制QPS(每秒多少个请求量)以及每日API的最大请求次数<br>
 * 2.QPS采用Google Guava中的RateLimiter工具类进行控制,取不到令牌时直接返回错误而不阻塞<br>
 * 3.每日的请求次数采用内存中的Map进行计数<br>
 */
public class RequestRateLimiterForUserIdService {
	// 每个用户对应的RateLimiter
	private static ConcurrentHashMap<String, RateLimiter> limiterMap = new ConcurrentHashMap<String, RateLimiter>();
	// 每个用户每天的请求次数Map<userId#[yyyy-MM-dd],执行次数>
	private static ConcurrentHashMap<String, Integer> userDayRS = new ConcurrentHashMap<String, Integer>();

	public static DocAndView checkUserRateLimiter(int requestType,
			String requestUrl, String params) throws Exception {
		P_OrgPersonContext userContext = AppContext.getUserContext();
		String userId = userContext.getUserId();
		int qps = userContext.getQps();
		int maxreq = userContext.getMaxreq();
		if (userContext.isSystemSuperAdmin() || userId.equals(PersonUtil.ANONYMOUS)) {// 超级管理员或匿名用户不用进行运控
			return ViewUtil.getSuccessView("");
		} else {
			if (userContext.getAclServiceNames() != null
					&& !userContext.getAclServiceNames().equals("*")) {// 当前服务不在用户的服务范围内,则跳过本限制
				String currentServiceName = ServerContext
						.getCurrentServiceName();
				if (userContext.getAclServiceNames()
						.indexOf(currentServiceName) == -1) {
					return ViewUtil.getSuccessView("");
				}
			}
			// ==================
			// 通用应用或基础服务不进行运控
			// ==================
			P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
			if (requestType == 1
					&& serviceConfig != null) {
				String appId = serviceConfig.getAppId();
				// 1.如果当前应用ID值为"core"或"base",则直接忽略访问量运控
				if (appId.equals("core") || appId.equals("base")) {
					return ViewUtil.getSuccessView("");
				}
			}

			// ==================
			// QPS限流控制(基于Token桶算法实现)
			// ==================
			// ->从当前用户上下文中读取QPS
			if (qps != 0) {// qps为0,则表示没 有限制
				{// 1.采用基于Token桶限流算法实现

					Double rateNum = Double.valueOf(qps);
					// Calling get and then putIfAbsent keeps one limiter per user when two threads
					// create one at the same time; the thread that loses adopts the stored
					// instance.
					RateLimiter limiter = limiterMap.get(userId);
					if (limiter == null) {
						limiter = RateLimiter.create(rateNum);
						RateLimiter existing = limiterMap.putIfAbsent(userId, limiter);
						if (existing != null) {
							limiter = existing;
						}
					}
					// Keeps the limiter in step with a changed qps: raising qps from 5 to 10
					// resets the existing limiter's rate instead of creating a new one.
					if (rateNum.doubleValue() != limiter.getRate()) {// ->如果动态修改了Qps的值,则重新设置当值
						limiter.setRate(rateNum);
					}

					if (!limiter.tryAcquire()) {// ->判断当前访问是否超过了限定速度,tryAcquire不会阻塞等待令牌
						return ViewUtil.getErrorView("系统正忙，请稍后再试!");
					}
				}
			}
			// ==================
			// 每日最大调用次数控制
			// ==================
			// ->从请求静态MAP中读取当前请求次数数据
			if (maxreq != 0) {
				// Keys join the userId, "#" and the yyyy-MM-dd date, so on a new date the count
				// starts again at 1.
				String dayNum = DateTimeUtil.getNow("yyyy-MM-dd");
				String keyId = userId + "#" + dayNum;
				int totalRequestCount = 1;
				// The lock makes the read, increment and put one step across threads, which the
				// map's own thread safety does not cover.
				synchronized (userDayRS) {
				if (userDayRS.get(keyId) == null) {// 不存在当天的次数值,则删除该用户其它日期的值
					// On a user's first call of a day, the loop removes at most one older key for
					// that user and then breaks. The "userId#" prefix keeps user "u1" from
					// matching the keys of "u12".
					for (String keyItem : userDayRS.keySet()) {
						if (keyItem.startsWith(userId + "#")) {// 表示是同一个用户,
																// 则进行删除
																// 其它时间的无用值
							userDayRS.remove(keyItem);
							break;
						}
					}
				} else {
					totalRequestCount = userDayRS.get(keyId);
					totalRequestCount = totalRequestCount + 1;
				}
				// With maxreq 3, the fourth call finds 3 stored, computes 4 and is refused; the
				// stored count stays at 3, so refused calls are not counted.
				if (totalRequestCount > maxreq) {// 已超过最大执行次数,直接返回
					return ViewUtil.getErrorView("此帐号已超过最大每日最大调用次数("
							+ maxreq + ")");
				} else {// 没有超过最大执行次数,则更一下最新的执行次数
					userDayRS.put(keyId, totalRequestCount);
				}
				}
			}
		}

		return ViewUtil.getSuccessView("");

	}

}
