/*
 * Buffers API access and exception logs as JSON strings in a static map keyed by log id, then
 * hands each buffered batch to a pool worker that appends it to a log file. saveLog turns an entry
 * into JSON and calls writerLog2File, which stores it and then checks two triggers: the cache
 * reaching maxCacheNum entries, or more than maxCacheTime seconds passing since lastWriteDate.
 * writeOutCache runs under the instance lock, restarts the timer, moves every entry into a fresh
 * map and submits that map to WriterLog2FileEngineThread on the shared five-thread executor.
 * Because writeOutCache is private, a flush only starts from a writerLog2File call; the executor
 * only receives one-off tasks through execute.
 */
package cn.dornetec.framework.analysis.dao.impl.writelog;

import cn.dornetec.framework.analysis.dao.IApiAccessLogDao;
import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.analysis.model.P_ActionUrlExceptionEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @功能：实现API调用日志(包括异常日志)先缓存，再批量写入到日志文件中
 **/
@BeanConfig(appId = "core", beanName = "直接把日记同步写入到File中", beanId = "DirectlyWrite2File", singleton = true,
        beanType = "Dao",autowired = false,hotMode = true)
public class DirectlyWrite2FileImpl implements IApiAccessLogDao {

    /*
     * 定义了一个可配置的线程池
     *
     * */
    private static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(5);

    /*
     * 用来临时存储日志的内存空间，从而加快日志写入的速度
     * */
    private static volatile ConcurrentHashMap<String,String> logFileMapCache = new ConcurrentHashMap<String,String>();

    /*
     * 定义最大的缓存数量(默认40000条)，达到时就把日志写入到日志文件中
     * */
    private volatile int maxCacheNum = Integer.parseInt(ConfigUtil.getConfig("apilog.writer.cache.maxcount","40000"));

    /*
     * 定义最大缓存的时间，默认30秒
     * */
    private volatile int maxCacheTime = Integer.parseInt(ConfigUtil.getConfig("apilog.writer.cache.maxtime","30"));

    /*
     *调试标志，当为true则打印日志，否则不打印
     * */
    private static String debug = ConfigUtil.getConfig("apilog.writer.debug","false");

    /*
     * 上一次写入日记的时间
     * */
    private volatile Date lastWriteDate = DateTimeUtil.getNowDate();

    /*
     * 关闭写日志的线程池
     * */
    public static void shutDown(boolean nowflag){
        // shutdownNow also interrupts running writers and drops queued ones, while shutdown lets
        // queued writes finish; the pool is static and shared, so after either call later execute
        // calls are rejected.
        if(nowflag)
           scheduledThreadPoolExecutor.shutdownNow();
        else
           scheduledThreadPoolExecutor.shutdown();
    }

    @Override
    public void saveLog(P_ActionUrlAccessLogEntry accessLogEntry, P_ActionUrlExceptionEntry exceptionEntry) throws Exception {
        // A configured zero is replaced by the default here, so unlike the database writers a zero
        // never turns caching off.
        if(maxCacheTime == 0)
            maxCacheTime =30;
        if(maxCacheNum == 0)
            maxCacheNum = 40000;
        String logJson = "";
        String key = "";
        if(accessLogEntry != null) {
            String businessDataTags = accessLogEntry.getBusinessDataTags();
            // With business tags, the bean becomes a Document, the tags' JSON fields are merged in
            // at top level (overwriting same-named fields), and the raw businessDataTags field is
            // dropped before serializing.
            if(StringUtils.isNotBlank(businessDataTags)){
                Document accesslogDoc = DocumentUtil.bean2Doc(accessLogEntry);
                accesslogDoc.putAll(JsonUtil.json2doc(businessDataTags));
                accesslogDoc.remove("businessDataTags");
                logJson = JsonUtil.doc2Json(accesslogDoc);
            }else {
                // Without tags the bean is serialized directly by fastjson.
                logJson = JSON.toJSONString(accessLogEntry);
            }
            key = accessLogEntry.getId();
        }
        // When both entries are given, the exception entry's JSON and id replace the access
        // entry's, so only one line is cached per call.
        if(exceptionEntry != null) {
            logJson = JSON.toJSONString(exceptionEntry);
            key= exceptionEntry.getId();
        }
        // If both entries are null, key stays empty; writerLog2File then caches nothing but still
        // checks whether a flush is due.
        writerLog2File(key,logJson);
    }

    /*
     * 写入到File的主要逻辑，其中涉及到多线程的竞争问题，
     *    所以把缓存写出时，都进行同步处理
     * @param key:日志的id
     * @param logJson:日志对应的字符串
     * */
    public void writerLog2File(String key,String logJson) throws Exception{
        /*
         * 存到Map中：更加严谨
         * */
        if(logJson != null &&  StringUtils.isNotBlank(key)) {
            // A repeated id overwrites the cached JSON, so only the last entry with a given id is
            // written.
            logFileMapCache.put(key,logJson);
        }
        /*
         * 点线时间
         * */
        Calendar c = Calendar.getInstance();
        // The cutoff is now minus maxCacheTime seconds: with 30, a last write 31 seconds ago lies
        // before the cutoff and triggers a flush, while one 29 seconds ago does not.
        c.add(Calendar.SECOND, -maxCacheTime);

        /*
         * 如果满足以下条件，就应执行写入:
         * (1)达到最大的缓存日志数量；
         * (2)达到最大的缓存时间：超过maxCacheTime，指定时间内，一直没有达到最大的缓存日志数量，那么就应该写入到文件中，避免丢失；
         * */
        if((logFileMapCache.size() >= maxCacheNum)) {
            // This size check runs outside the lock, so writeOutCache checks the count again; the
            // size test wins when both tests hold.
            writeOutCache(1);
        }else if(lastWriteDate.getTime() <  c.getTime().getTime()){
            writeOutCache(2);
        }

    }

    /*
     * 把缓存中的日记写入到文件中
     * @param action=1，则对应于达到了最大的缓存日志数量；
     *              2，则对应于达到了最大的缓存时间；
     * @return:void
     * */
    private synchronized void writeOutCache(int action){
        /*
         * 这里要首先对lastWriteDate赋值，才能写入
         * */
        lastWriteDate = DateTimeUtil.getNowDate();
        // Several callers may all see a full cache; the first drains it, and later action-1 calls
        // then find fewer than maxCacheNum entries and return. A time-triggered call writes
        // however few entries there are.
        int count = logFileMapCache.size();
        /*
         * 判断：如果count =0则不写入
         *       如果命令来自于达到了最大缓存日记数量上，而实际没有达到最大的缓存日记数量上,则不写入
         * */
        if((count == 0) || ((action == 1) && (count < maxCacheNum)))
            return;
        WriterLog2FileEngineThread writerLog2FileEngineThread = new WriterLog2FileEngineThread();
        writerLog2FileEngineThread.setDebug(debug);
        /*
         * 把缓存中的日记赋值后，清空
         * */
        ConcurrentHashMap<String,String> copyLogFileMapCache = new ConcurrentHashMap<String,String>(count);
        // Removing key by key instead of clearing keeps entries other threads add during the loop:
        // any the iterator misses stay cached for the next flush rather than being wiped.
        for (String logKey : logFileMapCache.keySet()) {
            String logValue = logFileMapCache.remove(logKey);
            // A null result means the key was already gone, so it is skipped.
            if (logValue != null)
                copyLogFileMapCache.put(logKey, logValue);
        }
        // The worker owns this copy, so the shared cache keeps taking new entries while the file
        // write happens on a pool thread.
        writerLog2FileEngineThread.setLogFileMapCache(copyLogFileMapCache);
        /*
         * 启动把日记写入到文件的线程
         * */
        scheduledThreadPoolExecutor.execute(writerLog2FileEngineThread);
    }


    /*
     * 返回最后一次写入日记的时间
     * */
    @Override
    public Date getLastWriteDate(){
        // Updated at the start of every writeOutCache call, even one that finds nothing to write.
        return lastWriteDate;
    }

    /*
     * @Description:获取当前的缓存内容；
     *              一般用来判别缓存里是否还有未写入到文件中的日记
     * @return: ConcurrentHashMap<String, String>
     */
    public static ConcurrentHashMap<String, String> getLogFileMapCache() {
        // Returns the live static map, not a copy; it holds entries not yet handed to a writer.
        return logFileMapCache;
    }
}
