/*
 * Counts requests per key in Redis so that every server sharing the Redis instance enforces one
 * combined limit per time unit. Each acquire call runs the Lua script atomically: it increments
 * the key's counter and, only on the first request of a window, sets the key to expire after one
 * time unit. The returned count is then compared with the current limit. The limit can be changed
 * at runtime.
 */
package cn.dornetec.framework.core.util.db.redis;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

/**
 * 基于Redis的集群限流器:同一个限流key在一个时间单位内(如1秒)所有服务器合计最多允许permitsPerSecond个请求。
 * 计数保存在Redis中,时间窗口从该窗口的第一个请求开始,到期后Redis自动删除计数
 */
public class RedisRateLimiter {

	/**
	 * 计数key的前缀
	 */
	private static final String KEY_PREFIX = "RateLimiter:";

	/**
	 * 原子地计数,窗口的第一个请求设置计数的过期时间(毫秒)
	 */
	private static final String SCRIPT = "local c = redis.call('incr', KEYS[1]) "
			+ "if c == 1 then redis.call('pexpire', KEYS[1], ARGV[1]) end "
			+ "return c";

	/**
	 * 限流的时间单位
	 */
	private final TimeUnit timeUnit;

	/**
	 * 每个时间单位允许的请求数
	 */
	private volatile int permitsPerSecond;

	/**
	 * The time unit is the window length: SECONDS gives a 1000 ms window, MINUTES a 60000 ms one.
	 */
	public RedisRateLimiter(TimeUnit timeUnit, int permitsPerSecond) {
		this.timeUnit = timeUnit;
		this.permitsPerSecond = permitsPerSecond;
	}

	/**
	 * 获取一个请求许可,用完后归还jedis连接
	 * 
	 * @param jedis redis连接
	 * @param key 限流的key,如策略id
	 * @return true-允许请求 false-超过限流数
	 * @throws Exception
	 */
	public boolean acquire(Jedis jedis, String key) throws Exception {
		try {
			// The key is prefixed, so key "p1" is counted under "RateLimiter:p1". The argument is
			// the window length in milliseconds.
			Object result = jedis.eval(SCRIPT, Collections.singletonList(KEY_PREFIX + key),
					Collections.singletonList(String.valueOf(timeUnit.toMillis(1))));
			long count = ((Number) result).longValue();
			// Requests over the limit still increment the counter. With a limit of 5, calls one to
			// five return counts 1 to 5 and are allowed; the sixth gets 6 and is refused until the
			// key expires.
			return count <= permitsPerSecond;
		} finally {
			// The connection is closed on every path, including when eval throws, so the caller
			// must not use the passed Jedis after this call.
			JRedisUtil.close(jedis);
		}
	}

	public int getPermitsPerSecond() {
		return permitsPerSecond;
	}

	/**
	 * The field is volatile, so a new limit is seen by the next acquire on any thread; counts
	 * already stored in Redis are kept.
	 */
	public void setPermitsPerSecond(int permitsPerSecond) {
		this.permitsPerSecond = permitsPerSecond;
	}
}
