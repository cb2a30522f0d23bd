/*
 * Stores API access and exception logs in MongoDB, either with one insert per call or buffered in
 * a static list and inserted in batches. saveLog takes the direct insertOne path when maxCacheNum
 * or maxCacheTime is zero; otherwise cacheToMongoDb converts the entry to a Document, appends it,
 * and calls writeOutCache once the list reaches maxCacheNum or lastWriteDate is older than
 * maxCacheTime seconds. Both cacheToMongoDb and writeOutCache lock the instance, so appends made
 * through cacheToMongoDb never overlap the copy-and-clear of a flush, and the list keeps arrival
 * order. The copied batch goes to WriterLog2MongoEngineThread on the shared five-thread executor.
 */
package cn.dornetec.framework.analysis.dao.impl.writelog;

import cn.dornetec.framework.analysis.dao.IApiAccessLogDao;
import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.analysis.model.P_ActionUrlExceptionEntry;
import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @功能：实现API调用日志(包括异常日志)直接写入到MongoDB Server中
 **/
@BeanConfig(appId = "core", beanName = "直接把日记写入到MongoDB中", beanId = "DirectlyWrite2Mongodb", singleton = true,
        beanType = "Dao",autowired = false,hotMode = true)
public class DirectlyWrite2MongodbImpl implements IApiAccessLogDao {
    /*
     * 定义了一个可配置的线程池
     *
     * */
    private static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(5);

    /*
     * 用来临时存储日志的内存空间，从而加快日志写入到MongoDB中的速度，降低TPS过高情况下，Server端的IO
     * 关键：保持存放时的时间顺序，否则读取出来后，分析时有问题
     * */
    private static volatile List<Document> logListCache = new ArrayList<Document>();

    /*
     * 定义最大的缓存数量(默认40000条)，达到时就批量把日志写入到MongoDB Server中
     * */
    private volatile int maxCacheNum = Integer.parseInt(ConfigUtil.getConfig("apilog.writer.cache.maxcount","40000"));

    /*
     * 定义最大缓存的时间，默认30秒
     * */
    private volatile  int maxCacheTime = Integer.parseInt(ConfigUtil.getConfig("apilog.writer.cache.maxtime","30"));

    /*
     *调试标志，当为true则打印日志，否则不打印
     * */
    private static String debug = ConfigUtil.getConfig("apilog.writer.debug","false");

    /*
     * 上一次写入日记的时间
     * */
    private volatile Date lastWriteDate = DateTimeUtil.getNowDate();

    @Override
    public void saveLog(P_ActionUrlAccessLogEntry accessLogEntry, P_ActionUrlExceptionEntry exceptionEntry) {
        try {
            // A zero in either limit switches caching off entirely, so every call inserts
            // directly.
            if(maxCacheNum == 0 || maxCacheTime == 0)
                insertOne(accessLogEntry,exceptionEntry);
            else
               cacheToMongoDb(accessLogEntry,exceptionEntry);
        }catch (Exception e){
            // Failures are printed and logged, not thrown, so callers of saveLog never see them.
            e.printStackTrace();
            LogUtil.info("保存API日志是报异常:" + e.getMessage());
        }

    }

    /*
     * 关闭写日志的线程池
     * */
    public static void shutDown(boolean nowflag){
        if(nowflag)
            scheduledThreadPoolExecutor.shutdownNow();
        else
           scheduledThreadPoolExecutor.shutdown();
    }
    /*
     *Description：如果开启了缓存，那么就先缓存，再批量写入到MongoDB Server中
     * */
    public synchronized void cacheToMongoDb(P_ActionUrlAccessLogEntry accessLogEntry, P_ActionUrlExceptionEntry exceptionEntry) throws Exception{
        Document document = null;
        // The access entry wins when both are given; no businessDataTags merge is done on this
        // path, unlike insertOne.
        if(accessLogEntry != null) {
            document = DocumentUtil.bean2Doc(accessLogEntry);
        }else if(exceptionEntry!=null){
            document = DocumentUtil.bean2Doc(exceptionEntry);
        }
        if(document != null) {
            // Each cached document is stamped with the time it entered the cache.
            document.put("expireAfterIndexTime", DateTimeUtil.getNowDate());
            logListCache.add(document);
        }
        /*
         * 点线时间
         * */
        Calendar c = Calendar.getInstance();
        // The cutoff is now minus maxCacheTime seconds; a last flush older than this means the
        // time limit is reached.
        c.setTime(DateTimeUtil.getNowDate());
        c.add(Calendar.SECOND, -maxCacheTime);
        /*
         * 如果满足以下条件，就应执行写入:
         * (1)达到最大的缓存日志数量；
         * (2)达到最大的缓存时间：超过maxCacheTime，指定时间内，一直没有达到最大的缓存日志数量，那么就应该写入到MongoDB中，避免丢失；
         * */
        if((logListCache.size() >= maxCacheNum) || (lastWriteDate.getTime() <  c.getTime().getTime())) {
            // writeOutCache is synchronized on the same instance, and Java locks are reentrant, so
            // calling it while already holding the lock does not block.
            writeOutCache();
        }
    }

    /*
     * @Description：把缓存中的内容，写入到MongoDB Server中
     * @return：void
     */
    private synchronized void writeOutCache() {
        /*
         * 这里要首先对lastWriteDate赋值，才能进行日志的回写
         * */
        lastWriteDate = DateTimeUtil.getNowDate();
        // An empty cache still restarts the timer but submits no task.
        if(logListCache.size() == 0)
            return;
        if(debug.equals("true")){
            LogUtil.info("写日志到MongoDB中,数量=" + logListCache.size());
        }
        // The batch is copied and the shared list cleared under the lock, so the worker gets a
        // list no other code appends to and new entries start a fresh batch.
        List<Document> writeLogListCache = new ArrayList<Document>();
        writeLogListCache.addAll(logListCache);
        logListCache.clear();

        WriterLog2MongoEngineThread writerLog2FileEngineThread = new WriterLog2MongoEngineThread();
        writerLog2FileEngineThread.setLogListCache(writeLogListCache);
        // execute only queues the task; the insert runs later on a pool thread and saveLog does
        // not wait for it.
        scheduledThreadPoolExecutor.execute(writerLog2FileEngineThread);
    }

    /*
    * 如果不开启批量模式的话，就一条一条写入
    *
    * */
    private void insertOne(P_ActionUrlAccessLogEntry accessLogEntry, P_ActionUrlExceptionEntry exceptionEntry)throws Exception{
        // The access entry wins when both are given, as in the batch path.
        Document accesslogDoc = null;
        if(accessLogEntry != null)
            accesslogDoc = DocumentUtil.bean2Doc(accessLogEntry);
        else if(exceptionEntry != null)
            accesslogDoc = DocumentUtil.bean2Doc(exceptionEntry);
        if(accesslogDoc != null) {
            // Business tags exist only on access entries; their JSON fields are merged in at top
            // level, overwriting same-named fields, and the raw field is removed.
            String businessDataTags = accessLogEntry != null ? accessLogEntry.getBusinessDataTags() : null;
            if(StringUtils.isNotBlank(businessDataTags)){
                accesslogDoc.putAll(JsonUtil.json2doc(businessDataTags));
                accesslogDoc.remove("businessDataTags");
            }
            accesslogDoc.put("expireAfterIndexTime", DateTimeUtil.getNowDate());
            // Direct inserts go to the access log DAO's collection whichever kind of entry it is.
            MongoUtil.insert(APIAccessAndExceptionLog.getActionUrlAccessLogDao().getCollection(),accesslogDoc);
        }
    }
    /**
     * Returns the live static list; its entries have not been handed to a writer yet.
     */
    public static List<Document> getLogListCache() {
        return logListCache;
    }

    /**
     * Replaces the static list that every instance appends to.
     */
    public static void setLogListCache(List<Document> logListCache) {
        DirectlyWrite2MongodbImpl.logListCache = logListCache;
    }

    /*
     * 返回最后一次写入日记的时间
     * */
    @Override
    public Date getLastWriteDate(){
        // Set at the start of each writeOutCache call, including calls that find the cache empty.
        return lastWriteDate;
    }
}
