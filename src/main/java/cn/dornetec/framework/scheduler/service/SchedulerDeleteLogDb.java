/*
 * Drops MongoDB log databases that fall outside a seven-day window. The configured log database
 * name, such as applog_{yyyyMMdd}, supplies a name prefix and a date pattern. getDateList builds
 * the dates for today and the six days before, and each database with that prefix whose name
 * matches none of those seven is dropped.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "SchedulerDeleteLogDb", beanName = "定时清除过期的日志数据库", beanType = "Scheduler",
        autowired = true, singleton = true, hotMode = true)
public class SchedulerDeleteLogDb {
    public void deleteLog() throws Exception {
        String logName = ConfigUtil.getLocalConfig("spring.data.mongodb.log.database");
        String format = "yyyy-MM-dd";
        // The date pattern is read from between the braces, so a name that does not end in }
        // counts as unconfigured and nothing is deleted.
        if (StringUtils.isNotEmpty(logName) && logName.endsWith("}")) {
            format = logName.substring(logName.indexOf("{") + 1, logName.indexOf("}"));
        } else {
            LogUtil.info("退出执行，因未配置日期，当前配置库为" + logName);
            return;
        }
        // The prefix runs up to and including the last underscore, so applog_{yyyyMMdd} gives
        // applog_; a name without an underscore gives an empty prefix and stops here, since every
        // database name starts with an empty prefix.
        String logNameLeft = logName.substring(0, logName.lastIndexOf("_") + 1);
        if (logNameLeft.isEmpty()) {
            LogUtil.info("退出执行，因未配置库名前缀，当前配置库为" + logName);
            return;
        }
        MongoClient client = MongoUtil.getLogMongoClient();
        //获取所有MongoDB数据库名字
        ListDatabasesIterable<Document> databaseList = client.listDatabases();
        //需要保留的日志天数
        List<String> dateList = getDateList(7, format);
        for (Document doc : databaseList) {
            String dbName = doc.getString("name");
            // A database with the prefix is kept only if its name equals the prefix plus one kept
            // date, so other names under the same prefix are dropped as well.
            if (dbName.startsWith(logNameLeft)) {
                boolean falg = true;
                for (String dateStr : dateList) {
                    String logStr = logNameLeft + dateStr;
                    if (dbName.equals(logStr)) {
                        falg = false;
                        break;
                    }
                }
                //删除指定DB
                if (falg) {
                    MongoDatabase mongoDatabase = MongoUtil.getDB(client, dbName);
                    mongoDatabase.drop();
                }
            }
        }
    }

    //获取最近若干天的日期列表
    public List<String> getDateList(int days, String format) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Offsets 0, -1, ..., -(days-1); with days 7 this covers today through six days ago,
            // each formatted with the configured pattern.
            list.add(getDateAdd(0 - i, format));
        }
        return list;
    }

    //获取当前日期加上指定天数后的日期
    private String getDateAdd(int days, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(format).format(c.getTime());
    }
}
