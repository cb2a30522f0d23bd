/*
 * Serves the monitoring charts by running MongoDB aggregation pipelines over the access-log
 * collection from logDao and returning the grouped rows as JSON. Each handler turns a blank
 * endDate into today's yyyy-MM-dd string and passes the request strings through escapeJsonValue
 * before splicing them into single-quoted pipeline JSON. It then matches accessDate between the
 * two dates, groups by a key, counts the entries and averages runTotalTime. Each group's _id
 * fields are flattened into a new document, with avg as a two-decimal string.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import com.mongodb.client.AggregateIterable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppCallStatisRest", beanName = "所有应用,API,服务器调用量统计(图形)", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class AppCallStatisRest {

    /**
     * Every handler calls logDao.getCollection() without a null check, so this must be set before
     * any request arrives.
     */
    private IActionUrlAccessLogDao logDao;

    /**
     * 功能描述：所有集群服务器调用量统计(图形)
     */
    @RestConfig(configName = "所有集群服务器调用量统计(图形)", method = "GET", url = "/rest/core/monitor/servercallstatis/charts")
    @Params({ @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期,空表示今天", required = false) })
    public DocAndView serverCallStatis(String startDate, String endDate) throws Exception {

        // Null, empty or whitespace-only endDate becomes today, which makes the range run from
        // startDate through today inclusive. startDate gets no default.
        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        // Formats averages to two decimals, for example 12.3456 becomes "12.35". If $avg yields
        // null because no entry in a group has a numeric runTotalTime, format throws
        // IllegalArgumentException.
        DecimalFormat df = new DecimalFormat("0.00");

        List<Bson> filters = new ArrayList<Bson>();

        // $gte and $lte compare strings, so the range works only while accessDate is stored in the
        // same zero-padded yyyy-MM-dd form as the parameters.
        filters.add(BsonDocument
                .parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate) + "'}}}"));

        // _id is a subdocument so its fields can be copied straight into the output row. Entries
        // without serverId fall into a single null group.
        filters.add(BsonDocument.parse("{$group : \r\n"
                + "  {\r\n      _id : {serverId:\"$serverId\"}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'}\r\n  }\r\n}"));

        List<Document> docs = new ArrayList<Document>();

        // The aggregation runs on the server when the loop below iterates the result, not at this
        // call.
        AggregateIterable<Document> aggdocs = logDao.getCollection().aggregate(filters);

        if (aggdocs != null) {
            for (Document doc : aggdocs) {
                Document newdoc = new Document();
                // Flattens a group, for example {_id:{serverId:"s1"}, total:5, avgTime:3.2}
                // becomes {serverId:"s1", total:5, avg:"3.20"}.
                newdoc.putAll((Document) doc.get("_id"));
                newdoc.put("total", doc.get("total"));
                newdoc.put("avg", df.format(doc.get("avgTime")));
                docs.add(newdoc);
            }
        }

        // No $sort stage is used, so rows come back in the order $group emits them.
        return ViewUtil.getJsonView(docs);

    }

    /**
     * 功能描述：所有应用调用量统计(图形)
     */
    @RestConfig(configName = "所有应用调用量统计(图形)", method = "GET", url = "/rest/core/monitor/appcallstatis/charts")
    @Params({ @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期,空表示今天", required = false) })
    public DocAndView appCallStatis(String startDate, String endDate) throws Exception {

        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        DecimalFormat df = new DecimalFormat("0.00");

        List<Bson> filters = new ArrayList<Bson>();

        filters.add(BsonDocument
                .parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate) + "'}}}"));

        // Same pipeline as the server chart, but grouped per appId.
        filters.add(BsonDocument.parse("{$group : \r\n"
                + "  {\r\n      _id : {appId:\"$appId\"}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'}\r\n  }\r\n}"));

        List<Document> docs = new ArrayList<Document>();

        AggregateIterable<Document> aggdocs = logDao.getCollection().aggregate(filters);

        if (aggdocs != null) {
            for (Document doc : aggdocs) {
                Document newdoc = new Document();
                newdoc.putAll((Document) doc.get("_id"));
                newdoc.put("total", doc.get("total"));
                newdoc.put("avg", df.format(doc.get("avgTime")));

                // Core apps are still counted by the pipeline and are dropped here in Java, so
                // they never reach the chart.
                String appId = newdoc.getString("appId");
                if (ServerContext.getCoreAppIds().contains(appId))
                    continue;

                docs.add(newdoc);
            }
        }

        return ViewUtil.getJsonView(docs);

    }

    /**
     * 功能描述：APP应用调用明细统计
     */
    @RestConfig(configName = "APP应用调用明细(按用户)", method = "GET", url = "/rest/core/monitor/appcallstatis/top")
    @Params({ @Param(id = "appId", name = "应用appId(空表示所有应用)", required = true),
            @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期,空表示今天", required = false) })
    public DocAndView appCallTopStatis(String appId, String startDate, String endDate) throws Exception {

        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        DecimalFormat df = new DecimalFormat("0.00");

        List<Bson> filters = new ArrayList<Bson>();

        // The appId condition is always added, so only entries whose appId equals the given string
        // are counted.
        filters.add(BsonDocument.parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate)
                + "'},appId:{$eq:'" + escapeJsonValue(appId) + "'}}}"));

        // Groups by the userId field but names the output key userName.
        filters.add(BsonDocument.parse("{$group : \r\n"
                + "  {\r\n      _id : {userName:\"$userId\"}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'}\r\n  }\r\n}"));

        // Sorting by total descending before the fixed $limit of 100 keeps the 100 users with the
        // most calls.
        filters.add(BsonDocument.parse("{'$sort':{total:-1}}"));

        filters.add(BsonDocument.parse("{ $limit : 100 }"));

        List<Document> docs = new ArrayList<Document>();

        AggregateIterable<Document> aggdocs = logDao.getCollection().aggregate(filters);

        for (Document doc : aggdocs) {
            Document newdoc = new Document();
            newdoc.putAll((Document) doc.get("_id"));
            newdoc.put("total", doc.get("total"));
            newdoc.put("avg", df.format(doc.get("avgTime")));

            docs.add(newdoc);
        }

        return ViewUtil.getJsonView(docs);

    }

    /**
     * 功能描述：用户调用量Top统计列表
     */
    @RestConfig(configName = "用户调用量Top统计列表", method = "GET", url = "/rest/core/monitor/usercallstatis/top")
    @Params({ @Param(id = "userId", name = "用户id(不指定表示所有用户)", required = false),
            @Param(id = "topnum", name = "Top数", defaultValue = "100", required = true),
            @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期,空表示今天", required = false) })
    public DocAndView userCallTopStatis(String userId, int topnum, String startDate, String endDate) throws Exception {

        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        DecimalFormat df = new DecimalFormat("0.00");

        List<Bson> filters = new ArrayList<Bson>();

        // A blank userId gives one row per user across all users. A given userId gives one row per
        // accessDate for that user, so the result becomes a per-day series.
        if (StringUtils.isBlank(userId)) {
            filters.add(BsonDocument
                    .parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate) + "'}}}"));

            filters.add(BsonDocument.parse("{$group : \r\n"
                    + "  {\r\n      _id : {userId:\"$userId\"}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'}\r\n  }\r\n}"));

        } else {
            filters.add(BsonDocument
                    .parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate) + "'},userId:{$eq:'"
                            + escapeJsonValue(userId) + "'}}}"));

            filters.add(BsonDocument.parse("{$group : \r\n"
                    + "  {\r\n      _id : {accessDate:\"$accessDate\"}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'}\r\n  }\r\n}"));
        }

        filters.add(BsonDocument.parse("{'$sort':{total:-1}}"));

        // At most topnum rows are returned in either branch, busiest first.
        filters.add(BsonDocument.parse("{ $limit : " + topnum + " }"));

        List<Document> docs = new ArrayList<Document>();

        AggregateIterable<Document> aggdocs = logDao.getCollection().aggregate(filters);

        if (aggdocs != null) {
            for (Document doc : aggdocs) {
                Document newdoc = new Document();
                newdoc.putAll((Document) doc.get("_id"));
                newdoc.put("total", doc.get("total"));
                newdoc.put("avg", df.format(doc.get("avgTime")));
                docs.add(newdoc);
            }
        }

        return ViewUtil.getJsonView(docs);

    }

    /**
     * 功能描述：用户调用量TOP统计明细
     */
    @RestConfig(configName = "用户调用量TOP统计明细", method = "GET", url = "/rest/core/monitor/usercallstatis/top/details")
    @Params({ @Param(id = "userId", name = "用户id(不指定表示所有用户)", required = true),
            @Param(id = "topnum", name = "Top数", defaultValue = "100", required = true),
            @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期,空表示今天", required = false) })
    public DocAndView userCallTopStatisDetails(String userId, int topnum, String startDate, String endDate)
            throws Exception {

        if (StringUtils.isBlank(endDate))
            endDate = DateTimeUtil.getNow("yyyy-MM-dd");

        DecimalFormat df = new DecimalFormat("0.00");

        List<Bson> filters = new ArrayList<Bson>();

        // Both a blank userId and "*" count calls from all users.
        if (StringUtils.isNotBlank(userId) && (!userId.equals("*"))) {
            filters.add(BsonDocument.parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate)
                    + "'},userId:{$eq:'" + escapeJsonValue(userId) + "'}}}"));
        } else {
            filters.add(BsonDocument
                    .parse("{'$match':{\"accessDate\":{$gte:'" + escapeJsonValue(startDate) + "',$lte:'" + escapeJsonValue(endDate) + "'}}}"));
        }

        // One group per distinct (actionMapUrl, actionName, appId) triple. Besides count and
        // average, it also keeps the fastest and slowest runTotalTime.
        filters.add(BsonDocument.parse("{$group : \r\n"
                + "  {\r\n      _id : {actionMapUrl:\"$actionMapUrl\",actionName:'$actionName',appId:'$appId'}, \r\n      total : {$sum : 1},\r\n      avgTime:{$avg:'$runTotalTime'},\r\n"
                + "	   min:{$min:'$runTotalTime'},"
                + "	   max:{$max:'$runTotalTime'}" + "  }\r\n}"));

        filters.add(BsonDocument.parse("{'$sort':{total:-1}}"));

        filters.add(BsonDocument.parse("{ $limit : " + topnum + " }"));

        List<Document> docs = new ArrayList<Document>();

        AggregateIterable<Document> aggdocs = logDao.getCollection().aggregate(filters);

        for (Document doc : aggdocs) {
            Document newdoc = new Document();
            newdoc.putAll((Document) doc.get("_id"));
            newdoc.put("total", doc.get("total"));
            newdoc.put("avg", df.format(doc.get("avgTime")));

            // min and max use the same two-decimal formatting as avg, for example 7 becomes
            // "7.00".
            newdoc.put("min", df.format(doc.get("min")));
            newdoc.put("max", df.format(doc.get("max")));

            docs.add(newdoc);
        }

        return ViewUtil.getJsonView(docs);

    }

    /**
     * 转义单引号字符串中的请求参数，防止改写查询条件；null 原样返回
     */
    private static String escapeJsonValue(String value) {
        // A null input stays null, and the caller's string concatenation then writes the text null
        // between the quotes.
        if (value == null)
            return null;
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
        // front of a quote would itself be doubled and the quote would close the string. Example:
        // a'b\ becomes a'b\\ and then a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
