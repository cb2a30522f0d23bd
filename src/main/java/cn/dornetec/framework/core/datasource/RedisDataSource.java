/*
 * Keeps per-config-id Redis pools, one map for ShardedJedisPool and one for JedisPool, and lends
 * connections from them. The getters resolve a null id to the configured
 * "redis.default.datasource" (falling back to "redis"), create the pool lazily through
 * DataSourceConnector on first use, and return a resource from it. The close methods give those
 * resources back. removeRedisConnect shuts and forgets both pools under an id, so the next getter
 * call builds a new one.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * <p>
 * Redis数据库数据源 <br/>
 */
public class RedisDataSource {

    /**
     * Sharded and plain pools are cached separately, so one id can hold an entry in each map.
     */
    private static ConcurrentHashMap<String, ShardedJedisPool> shardedJedisPoolMap = new ConcurrentHashMap<String, ShardedJedisPool>();
    private static ConcurrentHashMap<String, JedisPool> jedisPoolMap = new ConcurrentHashMap<String, JedisPool>();

    /**
     * Each map is handled in its own try block, and the entry is removed even when closing the
     * pool throws, so a failing pool is still dropped.
     */
    public static void removeRedisConnect(String datasourceId) {
        try {
            ShardedJedisPool redisConn = shardedJedisPoolMap.get(datasourceId);
            if (redisConn != null) {
                redisConn.close();
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        shardedJedisPoolMap.remove(datasourceId);

        try {
            JedisPool jconn = jedisPoolMap.get(datasourceId);
            if (jconn != null) {
                jconn.close();
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }

        jedisPoolMap.remove(datasourceId);
    }

    public static Set<String> getRedisConfigIds() {
        if (shardedJedisPoolMap != null) {
            Set<String> keys = new HashSet<String>();
            // A new set is built rather than returning a view, merging ids from both maps; an id
            // present in both appears once.
            keys.addAll(shardedJedisPoolMap.keySet());
            keys.addAll(jedisPoolMap.keySet());
            return keys;
        }
        return null;
    }


    /**
     * 从默认数据源获取ShardedJedis
     *
     * @return
     */
    public static ShardedJedis getShardedJedis() throws Exception {
        String configId = ConfigUtil.getConfig("redis.default.datasource", "redis");
        return getShardedJedis(configId);
    }

    /**
     * 从指定数据源获取ShardedJedis，configId为null时使用默认数据源
     *
     * @param configId
     * @return
     */
    public static ShardedJedis getShardedJedis(String configId) throws Exception {
        if (configId == null) {
            configId = ConfigUtil.getConfig("redis.default.datasource", "redis");
        }

        ShardedJedisPool shardedJedisPool = shardedJedisPoolMap.get(configId);
        if (shardedJedisPool == null) {
            // The connector result is cast directly, so the config behind this id must produce a
            // ShardedJedisPool or a ClassCastException is thrown.
            shardedJedisPool = (ShardedJedisPool) DataSourceConnector.getDataSourceOrConnectioin(configId);
            shardedJedisPoolMap.put(configId, shardedJedisPool);
        }
        return shardedJedisPool.getResource();
    }

    /**
     * 关闭redis连接
     *
     * @param shardedJedis
     */
    public static void closeShardedJedis(ShardedJedis shardedJedis) {
        if (shardedJedis == null) {
            return;
        }

        // Every shard is sent QUIT and then closed, each in its own try, so one unreachable server
        // does not stop the remaining shards or the final close of the wrapper.
        for (Jedis jedis : shardedJedis.getAllShards()) {
            try {
                jedis.quit();
            } catch (Exception e) {
                LogUtil.info("quit jedis connection for server fail: " + jedis.toString());
            }

            try {
                jedis.close();
            } catch (Exception e) {
                LogUtil.info("quit jedis connection for server fail: " + jedis.toString());
            }
        }

        try {
            shardedJedis.close();
        } catch (Exception e) {
            LogUtil.info("close sharded jedis fail: " + shardedJedis.toString());
        }
    }


    /**
     * 从默认数据源获取Jedis
     *
     * @return
     */
    public static Jedis getJedis() throws Exception {
        String configId = ConfigUtil.getConfig("redis.default.datasource", "redis");
        return getJedis(configId);
    }

    /**
     * 从指定数据源获取Jedis，configId为null时使用默认数据源
     *
     * @param configId
     * @return
     */
    public static Jedis getJedis(String configId) throws Exception {
        if (configId == null) {
            configId = ConfigUtil.getConfig("redis.default.datasource", "redis");
        }

        JedisPool jedisPool = jedisPoolMap.get(configId);
        if (jedisPool == null) {
            // The config behind this id must produce a plain JedisPool, or the cast throws a
            // ClassCastException.
            jedisPool = (JedisPool) DataSourceConnector.getDataSourceOrConnectioin(configId);
            jedisPoolMap.put(configId, jedisPool);
        }
        return jedisPool.getResource();
    }

    /**
     * 关闭redis连接
     *
     * @param jedis
     */
    public static void closeJedis(Jedis jedis) {
        if (jedis == null) {
            return;
        }

        try {
            // Failures are only logged, so callers can use this in a finally block without
            // handling exceptions.
            jedis.close();
        } catch (Exception e) {
            LogUtil.info("quit jedis connection for server fail: " + jedis.toString());
        }
    }
}
