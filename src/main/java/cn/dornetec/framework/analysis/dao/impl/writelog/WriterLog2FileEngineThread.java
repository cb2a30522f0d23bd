/*
 * Appends one batch of cached log JSON strings to the current log file, one line each, and records
 * the file's name in a WriteLog.txt history in the log folder. DirectlyWrite2FileImpl creates a
 * new instance for each flush, sets the debug flag and a private map through the setters, then
 * submits it; run moves the map's values into logFileListCache, clears the map and writes the
 * list. If no map was set, run writes whatever list was given through setLogFileListCache.
 */
package cn.dornetec.framework.analysis.dao.impl.writelog;

import cn.dornetec.framework.analysis.service.LogFilePathUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * @功能：把缓存中的日志记录，写入到文件中去
 **/
public class WriterLog2FileEngineThread implements Runnable {
    /**
     *  用来临时存储日志的内存空间，从而加快日志写入的速度
     * */
    private List<String> logFileListCache = null;

    /**
     *  调试标志，当为true时，打印处理日记
     * */
    private String debug = "false";

    /*
     * 要写入的日记缓存对象
     * */
    private ConcurrentHashMap<String,String> logFileMapCache = null;
    @Override
    public void run() {
        // The path is looked up when the task runs, so a batch goes to whatever file
        // LogFilePathUtil names at that moment.
        String filePath = LogFilePathUtil.getLogFilePath();
        File logFile = FileUtils.getFile(filePath);
        try {
            /*  
             *Description： 某应用下的日志缓存中的日志量比较大，要定期写入到文件中；
             * 此线程需要在指定情景下由应用触发生成；
             * 多线程情况下，可能存在IO竟态问题，所以需要做同步处理
             */
            synchronized(this) {
                if(logFileMapCache != null){
                    // Lines follow the map's iteration order, which for a ConcurrentHashMap is not
                    // the order the logs were saved.
                    logFileListCache = new ArrayList<String>(logFileMapCache.size());
                    for (String key : logFileMapCache.keySet()) {
                        logFileListCache.add(logFileMapCache.get(key));
                    }
                    // Clearing the map leaves the list as the only holder of this batch.
                    logFileMapCache.clear();
                }
                if((logFileListCache != null) &&  (logFileListCache.size() > 0)) {
                    /*
                     *Description：以UTF-8编码、\n换行符追加写入到日志文件
                     * */
                    FileUtils.writeLines(logFile,"utf-8",logFileListCache,"\n",true);
                    // The history is only updated after a successful append, and only when there
                    // was something to write.
                    writeHistory(logFile.getName());
                }
                if(debug.equals("true")){
                    LogUtil.info("写入日志文件:" + logFile.getName() + ",数量:" + logFileListCache.size());
                    logFileListCache.clear();
                }
            }

        }catch (IOException e){
            // Write failures are printed, not rethrown, so the task ends normally on the pool
            // thread.
            e.printStackTrace();
        }

    }

    /*
     * @Description:把写过的日志文件名称，记录到文件中
     * @return:void
     *
     * @param fileName
     */
    private void writeHistory(String fileName)throws  IOException{

        List<String> writeHistoryList = new ArrayList<String>();
        String writeLogFilePath = LogFilePathUtil.getLogFileFolder() + "/" + "WriteLog.txt";
        File writeFile = FileUtils.getFile(writeLogFilePath);
        // The whole history is read on each call to check for the name.
        if(writeFile.exists())
            writeHistoryList = FileUtils.readLines(writeFile,"utf-8");
        // Each file name is listed once: a second batch written to the same file leaves the
        // history unchanged.
        if(!writeHistoryList.contains(fileName)){
            /*
             *Description：换行符统一使用\n
             * */
            FileUtils.writeStringToFile(writeFile,fileName +"\n","utf-8",true);

        }

    }

    public List<String> getLogFileListCache() {
        return logFileListCache;
    }

    public void setLogFileListCache(List<String> logFileListCache) {
        this.logFileListCache = logFileListCache;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public ConcurrentHashMap<String, String> getLogFileMapCache() {
        return logFileMapCache;
    }

    public void setLogFileMapCache(ConcurrentHashMap<String, String> logFileMapCache) {
        this.logFileMapCache = logFileMapCache;
    }
}
