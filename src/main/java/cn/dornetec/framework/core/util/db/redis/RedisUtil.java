package cn.dornetec.framework.core.util.db.redis;

/**
 * Redis工具类,动态代码(脚本)中使用的名称。
 * 所有操作继承自JRedisUtil,如 RedisUtil.get(key)、RedisUtil.set(key,value,expire)
 */
public class RedisUtil extends JRedisUtil {

}
