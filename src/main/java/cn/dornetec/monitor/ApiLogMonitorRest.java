/*
 * REST controller over an API access-log collection: one endpoint returns a single log document by
 * id, and two build per-minute time series for one API over a recent window, one counting calls
 * and one averaging run time. Both series endpoints run the same MongoDB pipeline shape: match
 * recent entries for the id, truncate actionTime to the minute, then group. They then walk
 * backward from now one minute at a time, filling gaps with "0", so the date and data lists line
 * up one entry per minute, oldest first. All three endpoints read through the one DAO field.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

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

@BeanConfig ( appId = "core", beanId = "ApiLogMonitorRest", beanName ="API流量以及性能统计分析", beanType = "Controller", autowired = true, singleton = true, hotMode = true )
public class ApiLogMonitorRest {

	// Supplies both single documents and the raw collection. It is not assigned anywhere in this
	// class, so it must be populated before any endpoint is called.
	private IActionUrlAccessLogDao serivceAccessLogDao;

    @RestConfig(configName = "获得API的详细调用日志", method = "GET", url = "/rest/core/monitor/log/details")
    @Params({
        @Param(id = "id", name = "API的唯一id", required = true)
    })
    public DocAndView getLogDetails(String id) throws Exception {
        // The stored log document is returned unchanged as JSON.
        return ViewUtil.getJsonView(serivceAccessLogDao.getDocumentById(id));
    }
    
    @SuppressWarnings("deprecation")
	@RestConfig(configName = "获得最近指定分钟数的API调用次数", method = "GET", url = "/rest/core/monitor/apiqps/minute")
    @Params({
        @Param(id = "id", name = "要统计的API的唯一id", required = true),
        @Param(id = "minute", name = "统计周期默认60分钟", defaultValue = "1", required = true)
    })
    public DocAndView getApiQps(String id, int minute) throws Exception {
    	DecimalFormat df = new DecimalFormat("0.00");
        List<String> dateValues = new ArrayList<>();
        List<String> performanceValues = new ArrayList<>();
        // The cutoff is a string, so $gt compares text. This only orders by time if actionTime is
        // stored in the same "yyyy-MM-dd HH:mm:ss" layout, which sorts chronologically. Entries
        // exactly at the cutoff are excluded.
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),Calendar.MINUTE, -minute), "yyyy-MM-dd HH:mm:ss");
        
        MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
        List<Bson> filters = new ArrayList<>();
        filters.add(new Document("$match", new Document("actionTime", new Document("$gt", startTime)).append("actionUrlId", new Document("$eq", id))));
        // count calls per minute (actionTime cut to "yyyy-MM-dd HH:mm")
        filters.add(BsonDocument.parse("{'$project':{'actionTime':{$substr:['$actionTime',0,16]}}}"));
        // Each group's _id is the 16-character minute key "yyyy-MM-dd HH:mm", which the loop below
        // looks up.
        filters.add(BsonDocument.parse("{$group : {_id : '$actionTime', total : {$sum : 1}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);
        HashMap<String,String> performanceValueMap = new HashMap<>();
        for(Document doc : docs){
        	// A $sum of 1s comes back as an integer, and df renders it with two decimals, so a
        	// count of 3 becomes "3.00".
        	performanceValueMap.put(doc.getString("_id"), df.format(doc.getInteger("total")));
        }
        Calendar c = Calendar.getInstance();  
        c.setTime(new Date());
        // The first step back happens before the first lookup, so the current, still-filling
        // minute is never reported. At 10:05:30 with minute=3, the keys are 10:04, 10:03 and
        // 10:02. Inserting at index 0 reverses them to 10:02, 10:03, 10:04. If minute is zero or
        // negative, both lists stay empty.
        for(int i = 0; i < minute; i++){
        	c.add(Calendar.MINUTE, -1);
        	String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd HH:mm");
        	dateValues.add(0, DateTimeUtil.formatDateTime(c.getTime(), "MM/dd HH:mm"));
        	String timeValue = performanceValueMap.get(timeKey);
        	if(StringUtils.isBlank(timeValue)){
        		// A minute with no matching entries gets a plain "0", not "0.00".
        		timeValue = "0";
        	}
        	performanceValues.add(0, timeValue);
        }
        // Both lists have exactly minute entries, and position i in date labels position i in
        // data.
        Document doc = new Document();
        doc.put("date", dateValues);
        doc.put("data", performanceValues);
        return ViewUtil.getJsonView(doc);
    }
    @SuppressWarnings("deprecation")
	@RestConfig(configName = "获得最近指定分钟数的API平均耗时", method = "GET", url = "/rest/core/monitor/apiresponsetime/minute")
    @Params({
        @Param(id = "id", name = "要统计的API的唯一id", required = true),
        @Param(id = "minute", name = "统计周期默认60分钟", defaultValue = "60", required = true)
    })
    public DocAndView getApiResponse(String id, int minute) throws Exception {
    	DecimalFormat df = new DecimalFormat("0.00");
        List<String> dateValues = new ArrayList<>();
        List<String> performanceValues = new ArrayList<>();
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),Calendar.MINUTE, -minute), "yyyy-MM-dd HH:mm:ss");
        
        MongoCollection<Document> mc = serivceAccessLogDao.getCollection();
        List<Bson> filters = new ArrayList<>();
        filters.add(new Document("$match", new Document("actionTime", new Document("$gt", startTime)).append("actionUrlId", new Document("$eq", id))));
        // average run time per minute (actionTime cut to "yyyy-MM-dd HH:mm")
        filters.add(BsonDocument.parse("{'$project':{'actionTime':{$substr:['$actionTime',0,16]},runTotalTime:'$runTotalTime'}}"));
        filters.add(BsonDocument.parse("{$group : {_id : '$actionTime', avgTime : {$avg : '$runTotalTime'}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);
        HashMap<String,String> performanceValueMap = new HashMap<>();
        for(Document doc : docs){
        	// $avg yields a double, formatted to two decimals; for example, run times 10 and 15
        	// give "12.50".
        	performanceValueMap.put(doc.getString("_id"), df.format(doc.getDouble("avgTime")));
        }
        Calendar c = Calendar.getInstance();  
        c.setTime(new Date());
        // This uses the same backward walk as the call-count endpoint: the current minute is
        // skipped, output is oldest first, and empty minutes become "0".
        for(int i = 0; i < minute; i++){
        	c.add(Calendar.MINUTE, -1);
        	String timeKey = DateTimeUtil.formatDateTime(c.getTime(), "yyyy-MM-dd HH:mm");
        	dateValues.add(0, DateTimeUtil.formatDateTime(c.getTime(), "MM/dd HH:mm"));
        	String timeValue = performanceValueMap.get(timeKey);
        	if(StringUtils.isBlank(timeValue)){
        		timeValue = "0";
        	}
        	performanceValues.add(0, timeValue);
        }
        Document doc = new Document();
        doc.put("date", dateValues);
        doc.put("data", performanceValues);
        return ViewUtil.getJsonView(doc);
    }

}
