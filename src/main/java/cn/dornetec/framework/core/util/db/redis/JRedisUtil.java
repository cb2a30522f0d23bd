/*
 * Static helpers wrap Redis commands on top of Jedis: strings, counters, expiry, lists, hashes,
 * sets and sorted sets, plus JSON Documents and serialized objects. Each method that sends
 * commands itself borrows a connection from RedisDataSource for the given datasource id. It then
 * may SELECT a database index, runs one or two commands, and hands the connection back through
 * close in a finally block, so the connection is released even when a command throws. Most shorter
 * overloads only fill in a null datasource id and an empty database index, converting Documents to
 * JSON text first, before delegating to the full form. Objects and lists are stored as
 * SerializeUtil byte arrays under the key's bytes, while text values and Documents are stored as
 * strings.
 */
package cn.dornetec.framework.core.util.db.redis;

import cn.dornetec.framework.core.datasource.RedisDataSource;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import redis.clients.jedis.Jedis;

/**
 * Holds no state of its own; every member is static, and every connection is borrowed and released
 * within a single call.
 */
public class JRedisUtil {


    /**
     * Callers who take a connection here must pass it to close when done. The command methods
     * below always acquire through this overload, passing null when no datasource id is given,
     * rather than through the no-argument form.
     */
    public static Jedis getJedis(String datasourceId) throws Exception {
        return RedisDataSource.getJedis(datasourceId);
    }

    public static Jedis getJedis() throws Exception {
        return RedisDataSource.getJedis();
    }

    public static void close(Jedis jedis) {
        RedisDataSource.closeJedis(jedis);
    }

    /**
     * Stores the Document as JSON text from Document.toJson, with no database index and no
     * timeout; getDocument reads it back.
     */
    public static String set(String key, Document doc) throws Exception {
        String value = doc.toJson();
        return set(null,"", key, value);
    }

    public static String set(String datasourceId, String key, Document doc) throws Exception {
        String value = doc.toJson();
        return set(datasourceId,"", key, value);
    }

    public static String set(String key, String value) throws Exception {
        return set(null,"", key, value);
    }

    public static String set(String datasourceId, String key, String value) throws Exception {
        return set(datasourceId,"", key, value);
    }

    /**
     * A blank dbindex skips SELECT, so the command runs in whatever database the connection is on.
     * Otherwise the text must parse as an int: "2" selects database 2, and "a" throws
     * NumberFormatException before anything is written. Returns the SET status reply.
     */
    public static String set(String datasourceId,String dbindex, String key, String value) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            result = jedis.set(key, value);
        } catch (Exception e) {
            // Rethrowing unchanged passes the caller the original exception while the finally
            // block still returns the connection; the same pattern repeats in every method below.
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static String set(String key, Document doc, int expire) throws Exception {
        String value = doc.toJson();
        return set(null,key, value, expire);
    }

    /**
     * Unlike the overload without a datasource id, the JSON here comes from JsonUtil.doc2Json
     * rather than Document.toJson.
     */
    public static String set(String datasourceId, String key, Document doc, int expire) throws Exception {
        String value = JsonUtil.doc2Json(doc);
        return set(datasourceId,key, value, expire);
    }

    public static String set(String key, String value, int expire) throws Exception {
        return set(null,key, value, expire);
    }

    /**
     * SET and EXPIRE are two separate commands on one connection, so the key briefly exists
     * without a timeout. No dbindex is taken, so both commands run in the connection's current
     * database. The value returned is the SET reply, not the EXPIRE result.
     */
    public static String set(String datasourceId, String key, String value, int expire) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            result = jedis.set(key, value);
            jedis.expire(key, expire);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Reads the key as text from the connection's current database and parses it into a Document.
     */
    public static Document getDocument(String datasourceId, String key) throws Exception {
        String json = get(datasourceId,"",key);
        return Document.parse(json);
    }

    public static Document getDocument(String key) throws Exception {
        String json = JRedisUtil.get(null,"",key);
        return Document.parse(json);
    }

    public static String get(String key) throws Exception {
        return get(null,"",key);
    }
    /**
     * Here the first argument is the database index, not a datasource id: get("3", "k") reads k
     * from database 3 of the source chosen by a null id.
     */
    public static String get(String dbindex,String key) throws Exception {
        return get(null,dbindex,key);
    }

    /**
     * Returns null when the key does not exist, as Jedis get does.
     */
    public static String get(String datasourceId,String dbindex, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            result = jedis.get(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * INCR treats a missing key as 0, so the first call returns 1; the key lives in the
     * connection's current database.
     */
    public static long incr(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            result = jedis.incr(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static long expire(String key, int seconds) throws Exception {
        return expire(null,key, seconds);
    }

    /**
     * Returns 1 when the timeout was set and 0 when the key does not exist; a new call replaces
     * any earlier timeout on the key.
     */
    public static long expire(String datasourceId, String key, int seconds) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            result = jedis.expire(key, seconds);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static boolean exists(String key) throws Exception {
        return exists(null,key);
    }

    public static boolean exists(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        boolean result = false;
        try {
            result = jedis.exists(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static long del(String key) throws Exception {
        return del(null,key);
    }

    /**
     * Returns the number of keys removed, so 0 when the key was absent.
     */
    public static long del(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            result = jedis.del(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 键不存在时才写入
     */
    public static long setnx(String key, String value) throws Exception {
        // Returns 1 when the key was written and 0 when it already existed, in which case the old
        // value stays.
        return setnx(null,key, value);
    }

    public static long setnx(String key, Document doc) throws Exception {
        String value = doc.toJson();
        return setnx(null,key, value);
    }

    public static long setnx(String datasourceId, String key, Document doc) throws Exception {
        return setnx(datasourceId, key, doc.toJson());
    }

    public static long setnx(String datasourceId, String key, String value) throws Exception {
        long result = 0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result = jedis.setnx(key, value);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static long setnx(String key, String value, int expire) throws Exception {
        return setnx(null,key, value, expire);
    }

    public static long setnx(String key, Document doc, int expire) throws Exception {
        return setnx(null,key, doc.toJson(), expire);
    }

    public static long setnx(String datasourceId, String key, Document doc, int expire) throws Exception {
        return setnx(datasourceId, key, doc.toJson(), expire);
    }

    public static long setnx(String datasourceId, String key, String value, int expire) throws Exception {
        long result = 0;
        Jedis jedis = getJedis(datasourceId);
        try {
            // The timeout is set only when SETNX wrote the key. An existing key keeps its value and
            // its own timeout, and 0 is returned.
            result = jedis.setnx(key, value);
            if (result == 1) {
                jedis.expire(key, expire);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 左推 队列
     */
    public static long lpush(String datasourceId, String key, String... values) throws Exception {
        // Each value is pushed onto the head in turn, so lpush(id, k, "a", "b") on an empty key
        // gives the list b, a. The result is the list length after the push.
        long result = 0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result = jedis.lpush(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 右推 队列
     */
    public static long rpush(String datasourceId, String key, String... values) throws Exception {
        // Values are appended to the tail in argument order, so rpush(id, k, "a", "b") gives a, b;
        // returns the new length.
        long result = 0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result = jedis.rpush(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 获取指定开始位置到结束位置的元素
     **/
    public static List<String> lrange(String datasourceId, String key, long start, long end) throws Exception {
        // Start and end are inclusive zero-based indices, and negative values count from the tail:
        // 0 and -1 return the whole list, 0 and 9 the first ten elements. A missing key yields an
        // empty list.
        Jedis jedis = getJedis(datasourceId);
        List<String> result = null;
        try {
            result = jedis.lrange(key, start, end);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 分页获取对象列表
     **/
    public static <T> List<T> range(String datasourceId, String key, long start, long end, Class<T> clazz) throws Exception {
        List<String> dataList = lrange(datasourceId,key, start, end);
        // A null or empty result gives a new empty list instead of null.
        if (CollectionUtils.isEmpty(dataList)) {
            return new ArrayList<>();
        }
        // List.toString joins the elements as "[e1, e2]", so stored elements {"a":1} and {"a":2}
        // become the text [{"a":1}, {"a":2}], a valid JSON array. This holds only when each
        // element is itself JSON, since plain text elements are not quoted.
        return JsonUtil.jsonArray2BeanArray(dataList.toString(), clazz);
    }

    public static long llen(String key) throws Exception {
        return llen(null,key);
    }

    public static long llen(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            result = jedis.llen(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 移除元素
     */
    public static long lrem(String datasourceId, String key, long count, String value) throws Exception {
        // A positive count removes that many matches starting from the head, a negative count
        // starts from the tail, and 0 removes all matches; returns how many were removed.
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            result = jedis.lrem(key, count, value);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 保留队列 start-end之间的区间
     */
    public static String ltrim(String datasourceId, String key, long start, long end) throws Exception {
        // Keeps elements from start to end inclusive, using the same index rules as lrange, and
        // deletes the rest; 0 and 99 cap the list at 100 items. Returns the LTRIM status reply.
        Jedis jedis = getJedis(datasourceId);
        String result = "";
        try {
            result = jedis.ltrim(key, start, end);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * redis存储java一个对象
     */
    public static <T> String setObject(String key, T obj) throws Exception {
        return setObject(null,"", key, obj);
    }

    public static <T> String setObject(String datasourceId, String key, T obj) throws Exception {
        return setObject(datasourceId,"", key, obj);
    }

    /**
     * The key is encoded with the platform default charset through getBytes, and the value is the
     * byte array from SerializeUtil.serialize; getObject looks the key up with the same encoding.
     */
    public static <T> String setObject(String datasourceId,String dbindex, String key, T obj) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data = SerializeUtil.serialize(obj);
            result = jedis.set(key.getBytes(), data);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * redis获取java一个对象
     */
    public static <T> T getObject(String key) throws Exception {
        return getObject(null,"",key);
    }

    public static <T> T getObject(String datasourceId, String key) throws Exception {
        return getObject(datasourceId,"",key);
    }

    public static <T> T getObject(String datasourceId,String dbindex, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        T result = null;
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data = jedis.get(key.getBytes());
            // A missing key or an empty stored value leaves the result null.
            if (data != null && data.length > 0) {
                // The cast is unchecked because of erasure, so a type mismatch surfaces as a
                // ClassCastException at the caller's assignment, not here.
                result = (T) SerializeUtil.unserialize(data);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * The synchronized static methods share the class lock, so setList and appendToList calls
     * within one JVM run one at a time. getList is not synchronized, and other processes are not
     * covered by the lock.
     */
    public synchronized static <T> T setList(String key, List<T> dataList) throws Exception {
        return setList(null,key,dataList);
    }

    public synchronized static <T> T appendToList(String key, List<T> dataList) throws Exception {
        return appendToList(null,key,dataList);
    }

    public synchronized static <T> T appendToList(String datasourceId, String key, List<T> dataList) throws Exception {
        // Two connections are held at once here: this one and the one getList borrows for the
        // read.
        Jedis jedis = getJedis(datasourceId);
        T result = null;
        try {
            // The read passes no dbindex, the same as the write below.
            List<T> list = getList(datasourceId, key);
            if (CollectionUtils.isNotEmpty(list)) {
                // The stored items are added after the new ones, and into the caller's own list,
                // which must therefore be modifiable and non-null whenever something is already
                // stored. Stored [a, b] plus dataList [c] is saved as [c, a, b].
                dataList.addAll(list);
            }
            if (CollectionUtils.isNotEmpty(dataList)) {
                byte[] data = SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                // An empty combined list is stored as an empty byte string, which getList reads
                // back as null.
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        // result is never assigned, so the method returns null.
        return result;
    }

    public synchronized static <T> T setList(String datasourceId, String key, List<T> dataList) throws Exception {
        return setList(datasourceId,"", key, dataList);
    }

    public synchronized static <T> T setList(String datasourceId, String dbindex, String key, List<T> dataList) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        T result = null;
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            if (CollectionUtils.isNotEmpty(dataList)) {
                byte[] data = SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                // Storing an empty or null list writes empty bytes, so a later getList returns
                // null rather than an empty list.
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static <T> List<T> getList(String key) throws Exception {
        return getList(null,"",key);
    }

    public static <T> List<T> getList(String datasourceId,String key) throws Exception {
        return getList(datasourceId,"",key);
    }

    public static <T> List<T> getList(String datasourceId,String dbindex,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            if (StringUtils.isNotBlank(dbindex)){
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data = jedis.get(key.getBytes());
            // Empty bytes count as no list, which matches how setList stores an empty one.
            if (data != null && data.length > 0) {
                return (List<T>) SerializeUtil.unserializeList(data);
            }
            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    public static long hset(String key, final String field, final String value) throws Exception {
        return hset(null,key, field, value);
    }

    public static long hset(String datasourceId, String key, final String field, final String value) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            // Returns 1 when the field is new and 0 when an existing field was overwritten.
            result = jedis.hset(key, field, value);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static String hget(String key, final String field) throws Exception {
        return hget(null,key, field);
    }

    public static String hget(String datasourceId, String key, final String field) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            result = jedis.hget(key, field);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static Map<String, String> hgetAll(String key) throws Exception {
        return hgetAll(null,key);
    }

    public static Map<String, String> hgetAll(String datasourceId, String key) throws Exception {
        // The empty map is replaced by the Jedis result, which is itself an empty map for a
        // missing key.
        Map<String, String> map = new HashMap<String, String>();
        Jedis jedis = getJedis(datasourceId);
        try {
            map = jedis.hgetAll(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return map;
    }

    public static Boolean hexists(String key, String field) throws Exception {
        return hexists(null,key,field);
    }

    public static Boolean hexists(String datasourceId, String key, String field) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            // The value is returned from inside try; the finally block still closes the connection
            // before the caller receives it.
            return jedis.hexists(key, field);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    public static Set<String> hkeys(String key) throws Exception {
        return hkeys(null,key);
    }

    public static Set<String> hkeys(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis.hkeys(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    public static List<String> hvals(String key) throws Exception {
        return hvals(null,key);
    }

    public static List<String> hvals(String datasourceId, String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis.hvals(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    public static long hdel(String key, String... fields) throws Exception {
        return hdel(null,key,fields);
    }

    public static long hdel(String datasourceId,String key, String... fields) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            // Returns how many of the given fields were removed; fields not present are not
            // counted.
            return jedis.hdel(key, fields);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * 移除集合中成员
     */
    public static Long srem(String datasourceId, String key, String... values) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            // Returns how many of the values were members and got removed; the primitive count is
            // boxed into the Long return.
            result = jedis.srem(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向集合添加成员
     */
    public static Long sadd(String datasourceId, String key, String... values) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            // Only values not already in the set are counted, so adding "a", "a", "b" to a set
            // holding "b" returns 1.
            result = jedis.sadd(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    //添加记录,如果记录已经存在将更新
    public static Long zadd(String datasourceId,String key,double score,String member) throws Exception{
        Jedis jedis = getJedis(datasourceId);
        long result = 0;
        try {
            // Returns 1 when the member is new and 0 when only its score was changed.
            result = jedis.zadd(key, score,member);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;

    }

    public static LinkedHashSet<String> zrevrangebyscore(String datasourceId,String key,String max,String min,int offset,int count) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        LinkedHashSet<String> result = null;
        try {
            // Returns members with scores between max and min, highest score first. Because max
            // and min are strings, Redis forms such as "+inf", "-inf" or "(5" for an exclusive
            // bound can be passed. offset skips that many matches and count limits the size, so
            // offset 10 and count 10 give the 11th to 20th members.
            result = (LinkedHashSet<String>) jedis.zrevrangeByScore(key, max,min,offset,count);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;

    }


}
