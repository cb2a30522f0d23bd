/*
 * Builds a configured OkHttpClient for each outgoing call, starting from one of two long-lived
 * parents created once in the private constructor: a plain client and an https client.
 * getHttpClient copies the chosen parent with newBuilder, so the new client shares the parent's
 * connection pool. It then applies timeouts, an optional cached dispatcher, the redirect policy,
 * Basic authentication, a cookie-merging interceptor and finally ApiRequestInterceptor.
 * Dispatchers are cached in a ConcurrentHashMap keyed by the two concurrency limits. Cookies come
 * from the caller's map merged with a map stored in AppContext's context map under
 * ClientUtil.ADDCOOKIEKEY.
 */
package cn.dornetec.framework.client.okhttp;

import cn.dornetec.framework.client.okhttp.interceptor.ApiRequestInterceptor;
import cn.dornetec.framework.core.context.AppContext;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang.StringUtils;

/**
 * OkHttpClient工厂。
 * 所有客户端由同一个基础客户端派生,共用连接池;每次按请求的超时、并发数、认证、Cookie等设置得到一个客户端
 */
public class OkHttpClientFactory {

	/**
	 * 超时为0时使用的默认值(毫秒)
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	private static final int DEFAULT_READ_TIMEOUT = 60000;
	private static final int DEFAULT_WRITE_TIMEOUT = 60000;

	/**
	 * 调用类型为1(API网关转发)时不自动跟随重定向,由ClientUtil把重定向响应原样返回给调用方
	 */
	private static final int REDIRECT_TYPE_FORWARD = 1;

	/**
	 * Created eagerly when the class loads. If the constructor throws, class initialisation fails
	 * and every later use of the class fails as well.
	 */
	private static final OkHttpClientFactory instance = new OkHttpClientFactory();

	/**
	 * 基础客户端,持有共用的连接池和默认的调度器
	 */
	private final OkHttpClient baseClient;

	/**
	 * https请求使用的客户端(信任所有证书,用于访问使用自签名证书的后端服务)
	 */
	private final OkHttpClient sslClient;

	/**
	 * 指定了并发数时使用的调度器,key为 最大并发数_每个主机最大并发数
	 */
	private final ConcurrentHashMap<String, Dispatcher> dispatcherMap = new ConcurrentHashMap<String, Dispatcher>();

	private OkHttpClientFactory() {
		// The parent of every plain client; derived clients share its connection pool and, when no
		// limits are given, its dispatcher.
		baseClient = new OkHttpClient.Builder().build();
		// The https parent is copied from baseClient, so both parents share one connection pool.
		OkHttpClient.Builder sslBuilder = baseClient.newBuilder();
		try {
			X509TrustManager trustManager = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			sslBuilder.sslSocketFactory(sslSocketFactory, trustManager);
			sslBuilder.hostnameVerifier((hostname, session) -> true);
		} catch (Exception e) {
			// A failure while setting up the TLS context is rethrown unchecked, which stops the
			// constructor and so the singleton's creation.
			throw new IllegalStateException("初始化SSL客户端失败", e);
		}
		sslClient = sslBuilder.build();
	}

	public static OkHttpClientFactory getInstance() {
		return instance;
	}

	/**
	 * 获取一个设置好的OkHttpClient客户端
	 * 
	 * @param isSSL 是否为https请求
	 * @param conntionTimeOut 连接超时(毫秒),0时使用默认值
	 * @param readTimeOut 读取超时(毫秒),0时使用默认值
	 * @param writeTimeOut 写入超时(毫秒),0时使用默认值
	 * @param maxRequests 最大并发请求数,0时使用默认值
	 * @param maxRequestsPerHost 每个主机的最大并发请求数,0时使用默认值
	 * @param addTraceId 是否在请求头中传递调用链信息
	 * @param userId 认证用户名,与密码都不为空时服务端要求认证(401)时以Basic方式认证
	 * @param pwd 认证密码
	 * @param redirectType 调用类型,1为API网关转发(不跟随重定向)
	 * @param cookies 请求的Cookie,与当前线程中RequestUtil.addRequestCookies加入的Cookie一起发送
	 * @return
	 */
	public OkHttpClient getHttpClient(boolean isSSL, int conntionTimeOut, int readTimeOut, int writeTimeOut,
			int maxRequests, int maxRequestsPerHost, boolean addTraceId, String userId, String pwd, int redirectType,
			Map<String, String> cookies) {
		// newBuilder copies the parent's settings and shares its pool, so each call gets its own
		// client object without opening a new pool.
		OkHttpClient.Builder builder = isSSL ? sslClient.newBuilder() : baseClient.newBuilder();
		// Zero and negative values fall back to the defaults, e.g. conntionTimeOut 0 gives 10000
		// ms, while readTimeOut 5000 stays 5000 ms.
		builder.connectTimeout(conntionTimeOut > 0 ? conntionTimeOut : DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.readTimeout(readTimeOut > 0 ? readTimeOut : DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);
		builder.writeTimeout(writeTimeOut > 0 ? writeTimeOut : DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
		// One positive limit is enough to switch to a cached dispatcher. Inside it, the limit left
		// at zero keeps okhttp's own default.
		if (maxRequests > 0 || maxRequestsPerHost > 0) {
			builder.dispatcher(getDispatcher(maxRequests, maxRequestsPerHost));
		}
		// Both plain redirects and redirects between http and https are disabled, so a 3xx
		// response reaches the caller unchanged.
		if (redirectType == REDIRECT_TYPE_FORWARD) {
			builder.followRedirects(false);
			builder.followSslRedirects(false);
		}
		// Credentials are not sent up front. okhttp calls the authenticator only after the server
		// answers with a challenge.
		if (StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(pwd)) {
			final String credential = Credentials.basic(userId, pwd);
			builder.authenticator((route, response) -> {
				// 已经带了认证信息仍被拒绝时不再重试
				if (response.request().header("Authorization") != null) {
					return null;
				}
				// Returning a new request makes okhttp resend it with the Basic header. The check
				// above means a second rejection returns the 401 response to the caller.
				return response.request().newBuilder().header("Authorization", credential).build();
			});
		}
		// The cookie string is computed once, when the client is built. Cookies added to the
		// context afterwards do not reach requests sent through this client.
		final String cookieStr = getCookieStr(cookies);
		if (cookieStr.length() > 0) {
			builder.addInterceptor(chain -> {
				Request request = chain.request();
				String oldCookie = request.header("Cookie");
				// An existing Cookie header is extended, not replaced, e.g. request cookie sid=1
				// merged with a=1 gives sid=1; a=1. A name present in both places is sent twice.
				String newCookie = StringUtils.isBlank(oldCookie) ? cookieStr : oldCookie + "; " + cookieStr;
				return chain.proceed(request.newBuilder().header("Cookie", newCookie).build());
			});
		}
		// Added last, so it receives the request after the cookie interceptor has set the Cookie
		// header.
		builder.addInterceptor(new ApiRequestInterceptor(addTraceId));
		return builder.build();
	}

	/**
	 * 相同并发设置的请求共用一个调度器
	 */
	private Dispatcher getDispatcher(int maxRequests, int maxRequestsPerHost) {
		// For example, limits 64 and 5 give the key 64_5, and 0 and 5 give 0_5, a different
		// dispatcher even though both set 5 per host.
		String key = maxRequests + "_" + maxRequestsPerHost;
		// computeIfAbsent creates at most one dispatcher per key even under concurrent calls.
		// Entries are never removed, so each distinct pair of limits keeps its dispatcher for the
		// life of the process.
		return dispatcherMap.computeIfAbsent(key, k -> {
			Dispatcher dispatcher = new Dispatcher();
			if (maxRequests > 0) {
				dispatcher.setMaxRequests(maxRequests);
			}
			if (maxRequestsPerHost > 0) {
				dispatcher.setMaxRequestsPerHost(maxRequestsPerHost);
			}
			return dispatcher;
		});
	}

	/**
	 * 合并请求的Cookie与当前线程上下文中要加入的Cookie,拼成Cookie请求头的值,如 a=1; b=2
	 */
	@SuppressWarnings("unchecked")
	private String getCookieStr(Map<String, String> cookies) {
		// A fresh map, so the caller's map is never modified. Context cookies are put in after the
		// caller's, so on a name clash the context value wins.
		Map<String, String> allCookies = new HashMap<String, String>();
		if (cookies != null) {
			allCookies.putAll(cookies);
		}
		Object addCookies = AppContext.getContextMap().get(ClientUtil.ADDCOOKIEKEY);
		// A null value or anything other than a Map under the key is ignored.
		if (addCookies instanceof Map) {
			allCookies.putAll((Map<String, String>) addCookies);
		}
		StringBuilder cookieStr = new StringBuilder();
		for (Map.Entry<String, String> entry : allCookies.entrySet()) {
			// Entries with a blank name or a null value are skipped; an empty value is kept and
			// gives e.g. a= in the header. If nothing is left, the result is empty and
			// getHttpClient adds no cookie interceptor.
			if (StringUtils.isBlank(entry.getKey()) || entry.getValue() == null) {
				continue;
			}
			if (cookieStr.length() > 0) {
				cookieStr.append("; ");
			}
			cookieStr.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return cookieStr.toString();
	}
}
