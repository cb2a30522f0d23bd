/*
 * Serves the admin monitoring home page with chart data. It counts REST services per application
 * and today's non-200 responses. It also builds daily call counts and per-minute average response
 * times and call counts from the access log Mongo collection. The three series methods share a
 * pattern: they walk backwards from now one day or minute at a time, look each key up in a map,
 * insert at index 0 so the result runs oldest to newest, and use zero for keys with no records. A
 * dayNum or minute of zero or less therefore gives empty series.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AdminHomePageStatisticsRest", beanName = "平台监控首页服务API", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class AdminHomePageStatisticsRest {
    /**
     * Its Mongo collection supplies the log records for every endpoint except
     * getServiceCoutByAppClass.
     */
    private IActionUrlAccessLogDao serivceAccessLogDao;
    private IApplicationConfigDao appDao;
    private IActionUrlConfigDao serviceDao;

    /**
     * 获取各应用下的REST服务的个数
     */
    @RestConfig(configName = "根据应用对服务数量进行统计", method = "GET", url = "/rest/core/services/getServiceCountByAppClass")
    public DocAndView getServiceCoutByAppClass() throws Exception {
        List<Document> docs = new ArrayList<>();

        List<P_ApplicationConfigEntry> appList = appDao.listAllApps();
        for (P_ApplicationConfigEntry appObj : appList) {
            String appId = appObj.getAppId();
            String appName = appObj.getAppName();

            // The long count is narrowed to int, so counts above Integer.MAX_VALUE would wrap.
            int serviceCount = (int)serviceDao.getCountByAppId(appId);
            Document doc = new Document();
            doc.put("name", appName);
            doc.put("value", serviceCount);

            docs.add(doc);
        }

        // One {name, value} pair per application, in the order listAllApps returns them.
        return ViewUtil.getJsonView(JsonUtil.docs2Json(docs));
    }

    /**
     * 获得最近指定天数的API调用数量
     */
    @RestConfig(configName = "获得最近指定天数的API调用量", method = "GET", url = "/rest/core/services/getServiceLastWeekStatis")
    @Params({@Param(id = "dayNum", name = "指定天数", required = true, defaultValue = "7")})
    public DocAndView getLastWeekAccessStatis(int dayNum) throws Exception {
        List<String> dateValues = new ArrayList<String>();
        List<Integer> successValues = new ArrayList<Integer>();
        List<Integer> failedValues = new ArrayList<Integer>();

        // Only the aggregation branch uses this start date. There, records whose accessDate string
        // sorts after it are counted.
        String startDayStr = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 5, -dayNum), "yyyy-MM-dd");
        String logDbConfig = ConfigUtil.getLocalConfig("spring.data.mongodb.log.database");
        // A config containing both "MM" and "dd" is taken to mean one log database per day. Each
        // day is counted by opening that day's database and counting every document in the
        // collection named like the DAO's.
        if (logDbConfig.contains("dd") && logDbConfig.contains("MM")) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            for (int i = 0; i < dayNum; i++) {
                String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd");
                // A config without "-" means the day part of the database name is written yyyyMMdd
                // rather than yyyy-MM-dd. The same key is also used as the chart label.
                if (!logDbConfig.contains("-")) {
                    timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyyMMdd");
                }
                dateValues.add(0, timeKey);
                //日志按日期分库时，直接统计当天日志库中的记录数
                String dbName = StringUtils.substringBefore(logDbConfig, "{") + timeKey;
                MongoDatabase db = MongoUtil.getDB(dbName);
                MongoCollection<Document> mc = db.getCollection(serivceAccessLogDao.getCollection().getNamespace().getCollectionName());
                successValues.add(0, (int)mc.countDocuments());
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
            List<Bson> filters = new ArrayList<Bson>();
            // The string comparison orders correctly only because accessDate is stored as
            // yyyy-MM-dd text. The group stage then counts records per accessDate.
            filters.add(BsonDocument.parse("{'$match':{'accessDate':{$gt:'" + startDayStr + "'}}}"));
            filters.add(BsonDocument.parse("{$group : {_id : '$accessDate', total : {$sum : 1}}}"));

            HashMap<String, Integer> performanceValueMap = new HashMap<String, Integer>();//key为日期
            AggregateIterable<Document> docs = mc.aggregate(filters);
            if (docs != null) {
                for (Document doc : docs) {
                    // total is read back as a string and parsed, so a non-numeric value would
                    // throw NumberFormatException.
                    performanceValueMap.put(doc.getString("_id"), Integer.parseInt(DocumentUtil.getString(doc, "total")));
                }
            }

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Unlike the per-minute methods, this loop starts at today, so the current partial day
            // is the last point.
            for (int i = 0; i < dayNum; i++) {
                String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd");
                dateValues.add(0, timeKey);

                int timeValue = 0;
                if (performanceValueMap.containsKey(timeKey)) {
                    timeValue = performanceValueMap.get(timeKey);
                }
                successValues.add(0, timeValue);

                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        }

        Document doc = new Document();
        doc.put("date", dateValues);
        doc.put("failedNum", failedValues);
        doc.put("sucessNum", successValues);

        return ViewUtil.getJsonView(doc);
    }

    /**
     * 获得每分钟的API平均响应性能
     */
    @RestConfig(configName ="获得每分钟数的API平均响应性能", method ="GET", url = "/rest/core/monitor/apiperformance/minute")
    @Params({@Param(id = "minute", name = "统计范围默认60分钟", required = true, defaultValue = "60")})
    public DocAndView getLastMinutePerformanceStatis(int minute) throws Exception {
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数

        List<String> dateValues = new ArrayList<String>();
        List<String> performanceValues = new ArrayList<String>();
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 12, -minute), "yyyy-MM-dd HH:mm:ss");

        MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
        List<Bson> filters = new ArrayList<Bson>();
        // The project stage keeps the first 16 characters of actionTime ("yyyy-MM-dd HH:mm"), so
        // records are grouped per minute. This assumes actionTime is stored as text in that
        // layout.
        filters.add(BsonDocument.parse("{'$match':{'actionTime':{$gt:'" + startTime + "'}}}"));
        filters.add(BsonDocument.parse("{'$project':{'actionTime':{$substr:['$actionTime',0,16]},runTotalTime:'$runTotalTime'}}"));
        filters.add(BsonDocument.parse("{$group : {_id : '$actionTime', totalTime : {$avg : '$runTotalTime'}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);
        HashMap<String, String> performanceValueMap = new HashMap<String, String>();//key为分钟
        if (docs != null) {
            for (Document doc : docs) {
                // Averages are rounded to two decimals as text, e.g. 12.5 becomes "12.50".
                performanceValueMap.put(doc.getString("_id"), df.format(doc.getDouble("totalTime")));
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        for (int i = 0; i < minute; i++) {
            // Stepping back before the lookup leaves out the current, unfinished minute. minute =
            // 60 covers 60 minutes ago through 1 minute ago.
            c.add(Calendar.MINUTE, -1);

            // The lookup key matches the 16-character group key. The label shown on the chart uses
            // the shorter "MM/dd HH:mm".
            String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd HH:mm");
            dateValues.add(0, DateTimeUtil.formatDateTime(c.getTime(), "MM/dd HH:mm"));

            String timeValue = performanceValueMap.get(timeKey);
            if (StringUtils.isBlank(timeValue)) {
                // Minutes with no calls report the string "0", keeping the list all strings to
                // match the formatted averages.
                timeValue = "0";
            }
            performanceValues.add(0, timeValue);
        }

        Document doc = new Document();
        doc.put("date", dateValues);
        doc.put("performanceValues", performanceValues);
        return ViewUtil.getJsonView(doc);
    }

    /**
     * 获得最近指定分钟数内每分钟的API调用次数
     */
    @RestConfig(configName ="获得最近指定分钟数的API调用次数", method ="GET", url = "/rest/core/monitor/apicalls/minute")
    @Params({@Param(id = "minute", name = "统计周期默认60分钟", required = true, defaultValue = "5")})
    public DocAndView getLastMinuteAccessStatis(int minute) throws Exception {
        List<String> dateValues = new ArrayList<String>();
        List<Integer> dataValues = new ArrayList<Integer>();
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 12, -minute), "yyyy-MM-dd HH:mm:ss");

        MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
        List<Bson> filters = new ArrayList<Bson>();
        filters.add(BsonDocument.parse("{'$match':{'actionTime':{$gt:'" + startTime + "'}}}"));
        filters.add(BsonDocument.parse("{'$project':{'actionTime':{$substr:['$actionTime',0,16]}}}"));
        // Here the group counts calls per minute instead of averaging runTotalTime.
        filters.add(BsonDocument.parse("{$group : {_id : '$actionTime', total : {$sum : 1}}}"));

        AggregateIterable<Document> docs = mc.aggregate(filters);
        HashMap<String, Integer> performanceValueMap = new HashMap<String, Integer>();//key为分钟
        if (docs != null) {
            for (Document doc : docs) {
                performanceValueMap.put(doc.getString("_id"), doc.getInteger("total"));
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        for (int i = 0; i < minute; i++) {
            c.add(Calendar.MINUTE, -1);

            String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd HH:mm");
            dateValues.add(0, DateTimeUtil.formatDateTime(c.getTime(), "MM/dd HH:mm"));

            // Minutes with no calls stay 0, so the series always has exactly `minute` points.
            int timeValue = 0;
            if (performanceValueMap.containsKey(timeKey)) {
                timeValue = performanceValueMap.get(timeKey);
            }

            dataValues.add(0, timeValue);
        }

        Document doc = new Document();
        doc.put("date", dateValues);
        doc.put("data", dataValues);

        return ViewUtil.getJsonView(doc);
    }

    @RestHelp("服务监控页的统计数据")
    @RestConfig(configName ="获得服务管理首页的统计数据", method ="GET", url = "/rest/core/services/getServiceMgrPageStatistics")
    public DocAndView getServiceMgrPageStatistics() throws Exception {
        Document doc = new Document();

        MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
        // Counts records for today's date whose responseCode is not the number 200. In MongoDB
        // this also matches records that have no responseCode field at all.
        Bson filters = Filters.and(Filters.eq("accessDate", DateTimeUtil.getNow("yyyy-MM-dd")), Filters.ne("responseCode", 200));
        long exceptionCount = mc.countDocuments(filters);
        doc.put("exceptionCount", exceptionCount);

        return ViewUtil.getJsonView(JsonUtil.doc2Json(doc));
    }
}
