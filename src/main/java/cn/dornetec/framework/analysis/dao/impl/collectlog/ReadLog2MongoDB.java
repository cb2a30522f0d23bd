/*
 * Moves API log lines from files into storage. getReadFileNameList lists the files named in
 * WriteLog.txt that ReadLog.txt does not yet name. Each file's non-blank lines are parsed as JSON
 * into BSON Documents, which are batch-inserted into the access-log MongoDB collection or into an
 * RDB table, depending on apilog.writer.type. The file's name is then appended to ReadLog.txt, so
 * it drops out of the next listing. After each pass, lastWriteFile writes an alert entry if the
 * access-log DAO reports no write in the last 60 seconds. The two static history lists are shared
 * state that getReadFileNameList refreshes at the start of every pass.
 */
package cn.dornetec.framework.analysis.dao.impl.collectlog;

import cn.dornetec.framework.analysis.dao.IApiAccessLogDao;
import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.analysis.service.LogFilePathUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 读取日志日志文件写入到mongoDB数据库
 */
public class ReadLog2MongoDB {

    /**
     * When true, each file's document count and target are logged.
     */
    private static boolean debug = ConfigUtil.getConfig("apilog.writer.debug", "false").equals("true");
    /**
     * Lines at least this many characters long are skipped with a warning rather than parsed.
     */
    private static long maxlength = Long.parseLong(ConfigUtil.getConfig("apilog.writer.maxlength", "1000000"));
    /**
     * Loaded once when the class loads; this class reads and writes it only through the accessor
     * pair below.
     */
    private static boolean tentantLogFlag = ConfigUtil.getConfig("apilog.writer.tenant", "false").equals("true");
    /**
     * Read once when the class loads; readLog compares it ignoring case, and any value other than
     * rdb, mongo or file makes readLog do nothing.
     */
    private static String logWriteType = ConfigUtil.getLocalConfig("apilog.writer.type","mongo");

    /**
     * Replaced with the lines of ReadLog.txt each time that file exists when the list is built;
     * otherwise the previous pass's contents remain.
     */
    private static List<String> readHistoryList = new ArrayList<String>();
    /**
     * The very list object returned to the readers, holding WriteLog.txt names minus those already
     * read; if WriteLog.txt is missing, the previous pass's list is returned again.
     */
    private static List<String> writeHistoryList = new ArrayList<String>();

    

    /**
     * 执行读取操作
     *
     * @throws Exception
     * @throws IOException
     */
    public static synchronized void readLog() throws Exception {
        // The file type shares the MongoDB path, so both mongo and file end up inserting into
        // MongoDB.
        if (logWriteType.equalsIgnoreCase("rdb")){
            readLog2Rdb();
        }else if (logWriteType.equalsIgnoreCase("mongo")){
            readLog2MongoDB();
        }else if (logWriteType.equalsIgnoreCase("file")){
            readLog2MongoDB();
        }
    }


    /**
     * 执行读取操作
     *
     * @throws Exception
     * @throws IOException
     */
    public static void readLog2MongoDB() throws Exception {
        AppContext.setUserId("系统");
        List<String> readFileList = getReadFileNameList();

        for (String fileName : readFileList) {

            try {
                // readHistoryList is not updated during the loop, so this sees only the names read
                // when the list was built.
                if (readHistoryList.contains(fileName)){
                    LogUtil.info("日志文件:"+fileName+"已经被读取过了,退出读取!");
                    continue;
                }
                //获取需要读取的文件路径
                String filePath = LogFilePathUtil.getLogFileFolder()+"/"+fileName;
                File file = FileUtils.getFile(filePath);
                // A missing file is not recorded in ReadLog.txt, so it stays pending and is looked
                // for again on the next pass.
                if (!file.exists()){
                    continue;
                }
                List<Document> docs = readLogDocs(file, filePath);
                //把列表插入到mongodb库中
                if (debug) {
                    LogUtil.info("成功读取日志文件(" + file.getName() + ")，数量为====" + docs.size());
                }
                if (docs.size() > 0) {
                    // The whole file goes in one batch to the access-log DAO's collection; an
                    // empty file skips the insert but is still recorded as read.
                    MongoUtil.batchInsert(APIAccessAndExceptionLog.getActionUrlAccessLogDao().getCollection(), docs);
                    if (debug) {
                        LogUtil.info("数据已成功写入到(" +APIAccessAndExceptionLog.getActionUrlAccessLogDao().getDB().getName() + ")库中");
                    }
                    docs = null;
                }
                String readLogFilePath = LogFilePathUtil.getLogFileFolder()+"/ReadLog.txt";
                File readFile = FileUtils.getFile(readLogFilePath);
                // Recording happens only after the insert, so a failure in between leaves the file
                // pending and it is read again next time.
                FileUtils.writeStringToFile(readFile,file.getName()+"\n","utf-8",true);
            } catch (IOException e) {
                // Only an IOException is caught, which skips this file unrecorded and moves on;
                // any other exception leaves the method before lastWriteFile runs.
                LogUtil.info("从日志文件(" + fileName + ")读取并写入到mongodb中时出错");
            }
        }

        //写一条错误日志，检查下ReadLog2MongoDB是否在正确执行读写
        lastWriteFile();

    }

    /**
     * 执行读取到SQL表中操作
     *
     * @throws Exception
     * @throws IOException
     */
    public static void readLog2Rdb() throws Exception {
        AppContext.setUserId("系统");
        List<String> readFileList = getReadFileNameList();

        for (String fileName : readFileList) {

            try {
                if (readHistoryList.contains(fileName)){
                    LogUtil.info("日志文件:"+fileName+"已经被读取过了,退出读取!");
                    continue;
                }
                //获取需要读取的文件路径
                String filePath = LogFilePathUtil.getLogFileFolder()+"/"+fileName;
                File file = FileUtils.getFile(filePath);
                if (!file.exists()){
                    continue;
                }
                List<Document> docs = readLogDocs(file, filePath);
                //把列表插入到SQL表中
                if (debug) {
                    LogUtil.info("成功读取日志文件(" + file.getName() + ")，数量为====" + docs.size());
                }
                if (docs.size() > 0) {

                    // The table is qualified with the system log database name as schema, for
                    // example logdb.tablename.
                    String tableName = AppContext.getSystemLogDbName() +"."+APIAccessAndExceptionLog.getActionUrlAccessLogDao().getTableName();
                    RdbUtil.batchInsert(AppContext.getPlatformConnection(),tableName, docs,20000);

                    if (debug) {
                        LogUtil.info("数据已成功写入到(" + tableName + ")表中");
                    }
                    docs = null;
                }
                String readLogFilePath = LogFilePathUtil.getLogFileFolder()+"/ReadLog.txt";
                File readFile = FileUtils.getFile(readLogFilePath);
                // Same record-after-insert order as the MongoDB path, so a failed insert leaves
                // the file pending for a retry.
                FileUtils.writeStringToFile(readFile,file.getName()+"\n","utf-8",true);
            } catch (IOException e) {
                LogUtil.info("从日志文件(" + fileName + ")读取并写入到SQL表中时出错");
            }
        }

        //写一条错误日志，检查下ReadLog2MongoDB是否在正确执行读写
        lastWriteFile();

    }

    /**
     * 读取日志文件中的每一行为一个Document
     */
    private static List<Document> readLogDocs(File file, String filePath) throws IOException {
        List<Document> docs = new ArrayList<Document>();
        List<String> jsonStrList = FileUtils.readLines(file,"utf-8");
        // The counter also advances on blank lines, so warnings report zero-based line positions
        // in the file.
        long i = 0;
        for (String jsonItem : jsonStrList){
            if (StringUtils.isNotBlank(jsonItem.trim())){
                if (jsonItem.length() < maxlength) {
                    try {
                        // Document.parse throws a RuntimeException on malformed JSON; only that
                        // line is skipped and the rest of the file is still read.
                        Document document = Document.parse(jsonItem);
                        // Every document of one file gets the same read-time timestamp under
                        // expireAfterIndexTime.
                        document.put("expireAfterIndexTime",DateTimeUtil.getNowDate());
                        docs.add(document);
                    } catch (RuntimeException e) {
                        LogUtil.info("警告:日志文件(" + filePath + ")的第(" + i + ")行格式错误，跳过读取....");
                    }
                }else{
                    LogUtil.info("警告:日志文件(" + filePath + ")的第(" + i + ")行太大长度为(" + jsonItem.length() + ")超过最大可读取长度(" + maxlength + ")，跳过读取....");
                }
            }
            i++;
        }
        return docs;
    }

    /**
     * 如果最近60秒内没有写入过日志、说明读写功能可能出现异常、会写入一条告警日志
     * @throws Exception
     */
    private static void lastWriteFile() throws Exception{
        IApiAccessLogDao apiAccessLogDao = APIAccessAndExceptionLog.getApiAccessLogDao();
        // Without a DAO no staleness check is made and no alert is written.
        if (apiAccessLogDao==null){
            return ;
        }
        Date lastWriteDate = apiAccessLogDao.getLastWriteDate();
        Calendar c = Calendar.getInstance();
        c.setTime(DateTimeUtil.getNowDate());
        c.add(Calendar.SECOND, -60);
        // The cutoff is now minus 60 seconds: a last write 90 seconds ago falls before it and
        // triggers the alert, while one 30 seconds ago does not.
        if (lastWriteDate.getTime() < c.getTime().getTime()){
            //写一条告警日志
            APIAccessAndExceptionLog.getApiAccessLogDao().saveLog(null,null);
        }
    }

    /**
     * 获取日志文件
     * @throws IOException
     */
    public static List<String> getReadFileNameList() throws IOException{
        // Both record files sit in the log file folder; WriteLog.txt lists the files produced, and
        // ReadLog.txt lists those already loaded.
        String readLogFilePath = LogFilePathUtil.getLogFileFolder()+"/ReadLog.txt";
        String writeLogFilePath = LogFilePathUtil.getLogFileFolder()+"/WriteLog.txt";
        File readFile = FileUtils.getFile(readLogFilePath);
        File writeFile = FileUtils.getFile(writeLogFilePath);

        if (readFile.exists()){
            readHistoryList = FileUtils.readLines(readFile,"utf-8");
        }
        if (writeFile.exists()){
            writeHistoryList = FileUtils.readLines(writeFile,"utf-8");
            // removeAll drops every occurrence of each read name; for example, written a, b, c
            // with read a leaves b, c.
            writeHistoryList.removeAll(readHistoryList);
        }
        return  writeHistoryList;
    }


    public static boolean getTentantLogFlag() {

        return tentantLogFlag;
    }

    /**
     * The field is static, so the new value applies to every caller from then on.
     */
    public static void setTentantLogFlag(boolean tentantLogFlag) {
        ReadLog2MongoDB.tentantLogFlag = tentantLogFlag;
    }


}
