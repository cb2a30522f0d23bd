/*
 * Purges expired logs in two places: dated MongoDB log databases and dated folders under the log
 * file directory. deleteHistoryLogFile reads the retention counts from config, passes each
 * configured database name pattern to deleteMongoDbLog, then sweeps the log directory and removes
 * each folder whose name is an older date. deleteFolder empties each such folder before removing
 * it. Every cutoff is turned into a number with the same digit layout as the names it is compared
 * with, so a plain integer comparison decides what is older.
 */
package cn.dornetec.framework.analysis.dao.impl.collectlog;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 删除历史日志文件
 */
public class DeleteHistoryLogFile {

    /**
     * 删除历史文件夹目录
     * @throws Exception
     */
    public static void deleteHistoryLogFile() throws Exception {
        // Folder retention defaults to 15, but the MongoDB retention has no default, so database
        // cleanup runs only when mongolog.history.delete is set.
        String historyLogDeleteDayNum = ConfigUtil.getConfig("apilog.history.delete","15");
        String deleteMongoDbLogDayNum = ConfigUtil.getConfig("mongolog.history.delete");
        if (StringUtils.isNotBlank(deleteMongoDbLogDayNum)){
            // A missing or empty name, or one not ending in a braced date pattern, makes
            // deleteMongoDbLog log and return without dropping anything.
            String apiLogDbName = ConfigUtil.getLocalConfig("spring.data.mongodb.log.database");
            deleteMongoDbLog(Integer.parseInt(deleteMongoDbLogDayNum),apiLogDbName);
            String esbLogDbName = ConfigUtil.getLocalConfig("spring.data.mongodb.esb.database","RC_ESBLog");
            // The ESB and ETL databases are swept only when their configured name differs,
            // ignoring case, from the default; all three use the same retention count.
            if (!esbLogDbName.equalsIgnoreCase("RC_ESBLog")){
                deleteMongoDbLog(Integer.parseInt(deleteMongoDbLogDayNum),esbLogDbName);
            }
            String etlLogDbName = ConfigUtil.getLocalConfig("spring.data.mongodb.etl.database","RC_ETLLog");
            if (!etlLogDbName.equalsIgnoreCase("RC_ETLLog")){
                deleteMongoDbLog(Integer.parseInt(deleteMongoDbLogDayNum),etlLogDbName);
            }
        }

        // The cutoff goes back the configured count from now and is formatted yyyyMMdd, giving an
        // eight-digit integer that older folder names compare below.
        Date nowLogDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),5,-Integer.parseInt(historyLogDeleteDayNum));
        int lastLogDateNum = Integer.parseInt(DateTimeUtil.formatDateTime(nowLogDate,"yyyyMMdd"));


        /*获取日志目录*/
        String logPath =LogUtil.getLogFileDir();
        // Cutting at the last slash makes the sweep run over the directory one level above the
        // path LogUtil reports.
        logPath = StringUtils.substringBeforeLast(logPath,"/");
        LogUtil.info("准备清除("+historyLogDeleteDayNum+")天之前的过期日志文件,log所在目录:"+logPath);

        File fileDir = FileUtils.getFile(logPath);
        if (!fileDir.exists() || !fileDir.isDirectory()){
            return ;
        }
        // Each entry's name before its first dot must parse as a yyyyMMdd number; otherwise
        // parseInt throws and the rest of the sweep stops with that exception.
        for (File subLogFile :fileDir.listFiles()){
            String folderName = StringUtils.substringBefore(subLogFile.getName(),".");
            int folderDateNum = Integer.parseInt(folderName);
            if (folderDateNum<lastLogDateNum){
                deleteFolder(subLogFile);
                LogUtil.info("删除过期的日志文件夹:"+subLogFile.getPath());
            }
        }
        // File.delete removes a directory only when it is empty, so this succeeds only if nothing
        // is left after the sweep.
        fileDir.delete();

    }

    /**
     *  删除mongoDB历史log
     * @param deleteMongoDbLogDayNum
     * @throws Exception
     */
    public static void deleteMongoDbLog(int deleteMongoDbLogDayNum,String logName) throws Exception{

        String dateFormat = "yyyy-MM-dd";
        // The name must end with a braced pattern such as prefix{yyyy-MM}: the text inside the
        // braces sets the cutoff granularity and the text before the brace is the database prefix.
        if (StringUtils.isEmpty(logName) || !logName.endsWith("}")){
            LogUtil.info("退出删除历史LOG库执行逻辑，因API LOG库未配置日期，当前配置库为"+logName);
            return ;
        }
        dateFormat = logName.substring(logName.indexOf("{")+1,logName.indexOf("}"));
        String logNameLeft = StringUtils.substringBefore(logName,"{");
        // With nothing before the brace, every database name would match the prefix, so the
        // pattern is rejected.
        if (StringUtils.isBlank(logNameLeft)){
            LogUtil.info(logName+"的LOG数据库格式配置错误:"+dateFormat);
            return ;
        }
        //计算最新数据库的序号
        int lastDbLogDateNum = 0;
        // Each branch formats the cutoff with digits only, matching database suffixes once their
        // dashes and underscores are stripped.
        if (dateFormat.equals("yyyy-MM-dd")) {
            Date nowDbDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 5, -deleteMongoDbLogDayNum);
            lastDbLogDateNum = Integer.parseInt(DateTimeUtil.formatDateTime(nowDbDate, "yyyyMMdd"));
        }else if (dateFormat.equals("yyyy-MM")){
            Date nowDbDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 2, -deleteMongoDbLogDayNum);
            lastDbLogDateNum = Integer.parseInt(DateTimeUtil.formatDateTime(nowDbDate, "yyyyMM"));
        }else if (dateFormat.equals("yyyy")){
            Date nowDbDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 1, -deleteMongoDbLogDayNum);
            lastDbLogDateNum = Integer.parseInt(DateTimeUtil.formatDateTime(nowDbDate, "yyyy"));
        }else if (dateFormat.equals("WEEK")){
            // WEEK appends the week-of-year minus the retention count, floored at 0, to the yyyyMM
            // digits: in week 10 with a count of 3 the appended part is 7, and with a count of 12
            // it is 0.
            Date nowDbDate = DateTimeUtil.getNowDate();
            lastDbLogDateNum = Integer.parseInt(DateTimeUtil.formatDateTime(nowDbDate, "yyyyMM")+Math.max(0, DateTimeUtil.getNowWeekOfYear()-deleteMongoDbLogDayNum));
        }else{
            LogUtil.info(logName+"的LOG数据库格式配置错误:"+dateFormat);
            return ;
        }

        LogUtil.info("准备清除"+lastDbLogDateNum+"之前的过期日志数据库配置格式为:"+logName);

        MongoClient client = MongoUtil.getLogMongoClient();

        ListDatabasesIterable<Document> databaseList = client.listDatabases();
        for(Document doc:databaseList){
            String dbName = doc.getString("name");
            // Only names that start with the prefix and have a non-empty remainder count; that
            // remainder must be all digits once dashes and underscores are removed, or parseInt
            // throws.
            if (dbName.startsWith(logNameLeft)) {
                String logDateStr = StringUtils.substringAfter(dbName,logNameLeft);
                if (StringUtils.isBlank(logDateStr)){
                    continue;
                }
                logDateStr = logDateStr.replace("-","").replace("_","");
                int logDateNum = Integer.parseInt(logDateStr);
                // A yyyy-MM suffix becomes a six-digit number and is compared with the six-digit
                // cutoff; when older, the whole database is dropped, not single documents.
                if (logDateNum < lastDbLogDateNum) {
                    LogUtil.info("删除过期的日志数据库:"+dbName);
                    MongoDatabase mongoDatabase = MongoUtil.getDB(client, dbName);
                    mongoDatabase.drop();
                }
            }
        }
    }

    /**
     * 递归路径删除
     * @param dir
     */
    private static void deleteFolder(File dir){
        // Children go first, depth-first, because File.delete cannot remove a non-empty directory;
        // failed deletes are ignored.
        for (File subLogFile :dir.listFiles()){
            if (subLogFile.isDirectory()){
                deleteFolder(subLogFile);
            }else{
                subLogFile.delete();
            }
        }
        dir.delete();

    }


}
