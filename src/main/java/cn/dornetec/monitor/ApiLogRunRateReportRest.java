/*
 * Replays a logged API call against the current server and builds reports from the API access-log
 * collection: log pages per API, call counts with average, minimum and maximum run time per API or
 * per user, a chart array, a response-code distribution and a page of non-200 logs. The report
 * handlers run MongoDB aggregation pipelines on the access-log DAO's collection. Each pipeline
 * filters on an actionTime range and an API id or appId, then groups, and some also sort and
 * limit. Each group's _id fields are then copied into a flat result document. The actionTime
 * bounds are compared as strings throughout.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Filters;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId = "ApiLogRunRateReportRest",beanName = "统计API的调用日志及数据",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class ApiLogRunRateReportRest {

	/**
	 * Serves paged log queries and the raw collection that every aggregation report runs against.
	 */
	private IActionUrlAccessLogDao accessLogDao;
	/**
	 * Read only by listServiceLogByPage, to turn an API's business data tag config into extra
	 * table columns.
	 */
	private IActionUrlConfigDao actionUrlConfigDao;


	/**
	 * Resends one logged call: resolves the URL, rebuilds headers and parameters from JSON
	 * strings, adds the caller's token and sends the request. The response is not inspected, so
	 * the success view is returned whenever the send does not throw.
	 */
	@RestConfig(configName = "根据API调用记录，进行服务接口重发", method = "POST",
			url = "/rest/core/monitor/log/repeat")
	@Params({ @Param(id = "actionMapUrl",
			name = "请求路径", required = true), @Param(id = "methodType",
			name = "请求方法", required = false), @Param(id = "inHeaderStr",
					name = "请求头", required = false),
			@Param(id = "inParams",
					name = "请求参数", required = false),@Param(id = "inRequestBody",
					name = "请求Body", required = false)
	})
	public DocAndView repeat() throws Exception {
		String requestUrl = RequestUtil.getString("actionMapUrl");
		// A value not starting with "http" is treated as a path on this server and gets the
		// current host prepended. An absolute URL must pass isCurrentServerUrl or the call is
		// refused.
		if (!requestUrl.toLowerCase().startsWith("http")) {
			requestUrl = ServerContext.getCurrentServerHost() + requestUrl;
		} else if (!isCurrentServerUrl(requestUrl)) {
			//只重发本服务器上的API调用
			return ViewUtil.getErrorView("只能重发本服务器的API:" + requestUrl);
		}
		String methodType = RequestUtil.getString("methodType");
		String inHeader = RequestUtil.getString("inHeaderStr");
		Map<String,String> headersMap = JsonUtil.json2map(inHeader);
		if (isCurrentServerUrl(requestUrl)) {
			// The token is issued for the current user, so the replay runs as whoever triggers it
			// rather than as the user in the log.
			String identityToken = JwtTokenService.getToken(AppContext.getUserId());
			headersMap.put("identitytoken",identityToken);
		}
		String inParams = RequestUtil.getString("inParams");
		Map<String, String> inParamsMap = JsonUtil.json2map(inParams);
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(requestUrl);
		clientRequestEntry.setMethod(methodType);
		clientRequestEntry.setHeadersMap(headersMap);
		// For GET the params go into the URL query; any other method sends them as post params.
		if (methodType.equalsIgnoreCase("get")) {
			clientRequestEntry.setUrlParamsMap(inParamsMap);
		} else {
			clientRequestEntry.setPostParamsMap(inParamsMap);
		}
		// Exact match on the lowercase key and the full value. "Content-Type", or
		// "application/json" without the charset, leaves the body flag unset.
		if(headersMap.containsKey("content-type") &&
				StringUtils.equals(headersMap.get("content-type"),"application/json;charset=utf-8")){
			clientRequestEntry.setRequestBodyFlag(true);
		}
		// The body string is set whenever the parameter is present, whether or not the body flag
		// was set above.
		if(Objects.nonNull(RequestUtil.get("inRequestBody"))){
			clientRequestEntry.setRequestBodyStr(RequestUtil.getString("inRequestBody"));
		}
		clientRequestEntry.setAddTraceId(false);
		ClientUtil.connectionUrl(clientRequestEntry);
		return ViewUtil.getSuccessView("服务重发成功！");
	}

	private static boolean isCurrentServerUrl(String url) throws Exception {
		String host = ServerContext.getCurrentServerHost();
		if (StringUtils.isBlank(host) || !StringUtils.startsWithIgnoreCase(url, host)) {
			return false;
		}
		// If the host ends in "/", the prefix already stops at a path boundary; equal lengths mean
		// the URL is exactly the host.
		if (host.endsWith("/") || url.length() == host.length()) {
			return true;
		}
		char next = url.charAt(host.length());
		return next == '/' || next == '?' || next == '#';
	}
	
	/**
	 * Returns one API's log rows and total, plus table column definitions taken from that API's
	 * business data tag config.
	 */
	@RestConfig(configName = "根据API ID获取日记列表", method = "GET",
			url = "/rest/core/monitor/logs/{id}")
	@Params({ @Param(id = "id", name = "服务id", required = true),@Param(id = "startTime", name = "开始时间", required = false) ,
		@Param(id = "endTime", name = "结束时间", required = false)})
	public DocAndView listServiceLogByPage() throws Exception {
		String actionUrlId = RequestUtil.getString("id");
		String startTime = RequestUtil.getString("startTime");
		String endTime = RequestUtil.getString("endTime");
	
		IBasePageBean<P_ActionUrlAccessLogEntry> pageBean  =null;
		// With no bounds the DAO's own per-id listing is used. Otherwise a filter is built where
		// either bound may appear alone.
		if(StringUtils.isBlank(startTime) && StringUtils.isBlank(endTime)){
			pageBean =  accessLogDao.listLogByActionUrlId(actionUrlId);
		}else{
			Bson filters =  Filters.eq("actionUrlId", actionUrlId) ;
			if(StringUtils.isNotBlank(startTime)){
				filters = Filters.and(filters, Filters.gte("actionTime", startTime));
			}
			if(StringUtils.isNotBlank(endTime)){
					filters = Filters.and(filters, Filters.lte("actionTime", endTime));
				}
			pageBean = accessLogDao.listByPage(filters);   
		}
		Document returnDoc=new Document();
		returnDoc.put("rows", DocumentUtil.beans2Docs(pageBean.getPageBeans()));
		returnDoc.put("total", pageBean.getTotal());
		
		
		List<Document> columnsDocs = new  ArrayList<Document>();
		// Columns stay empty if the API config is missing or its tags are blank or the literal
		// "[]".
		P_ActionUrlConfigEntry apiConfig = actionUrlConfigDao.getRestById(actionUrlId);
		if(apiConfig != null){
			//构造业务数据字段头
			String businessDataTags =  apiConfig.getBusinessDataTagConfigs();
			
			if(StringUtils.isNotBlank(businessDataTags) && !businessDataTags.equals("[]")){
				List<Document> businessDataTagsDocs =  JsonUtil.jsonArray2docs(businessDataTags);
				for(Document bdoc : businessDataTagsDocs){
					Document colDoc = new Document();
					// The title falls back to fieldId when fieldName is absent; dataIndex is
					// always fieldId, so it must match the key used in the log rows.
					String fieldName = DocumentUtil.getString(bdoc, "fieldName", bdoc.getString("fieldId"));
					colDoc.put("title", fieldName );
					colDoc.put("dataIndex", bdoc.get("fieldId"));
					colDoc.put("width", "10%");
					colDoc.put("ellipsis", true);
					columnsDocs.add(colDoc);
				}
			}
		}
		returnDoc.put("columnsDocs", columnsDocs);
		DocAndView docAndView = ViewUtil.getJsonView(returnDoc);
	     
		return docAndView;
	} 
	
	/**
	 * Per-user call statistics for one API, grouped by URL, action name, user and method, with the
	 * 500 most-called groups returned.
	 */
	@RestConfig(configName = "根据API统计各用户的调用情况", method = "GET",
			url = "/rest/core/monitor/userlogs/report")
	@Params({ @Param(id = "id", name = "服务id", required = true),
			@Param(id = "startTime", name = "开始时间", required = false) ,
			@Param(id = "endTime", name = "结束时间", required = false)
			})
	public DocAndView listServiceLogByUserId() throws Exception {
		String actionUrlId = RequestUtil.getString("id");
		String startTime = RequestUtil.getString("startTime");
		String endTime = RequestUtil.getString("endTime");
		
		 DecimalFormat df = new DecimalFormat("0.00");

		List<Bson> filters = new ArrayList<Bson>();
        // The time range applies only when both bounds are given. A single bound is ignored and
        // all of that API's logs are counted, unlike listServiceLogByPage.
        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
            filters.add(new Document("$match",
                    new Document("actionTime", new Document("$gte", startTime).append("$lte", endTime))
                            .append("actionUrlId", new Document("$eq", String.valueOf(actionUrlId)))));
        } else {
            filters.add(new Document("$match",
                    new Document("actionUrlId", new Document("$eq", String.valueOf(actionUrlId)))));
        }

        // Each group counts its entries and takes the average, minimum and maximum of
        // runTotalTime.
        filters.add(BsonDocument.parse(
                "{$group : \r\n" +
                        "  {\r\n" +
                        "      _id : {mapUrl:\"$actionMapUrl\",configName:'$actionName',userId:\"$userId\",methodType:'$methodType'}, \r\n" +
                        "      total : {$sum : 1},\r\n" +
                        "      avgTime:{$avg:'$runTotalTime'}\r\n" +
                        "\t   min:{$min:'$runTotalTime'},\t   max:{$max:'$runTotalTime'},  }\r\n" +
                        "}"));
        //根据调用次数排序
        filters.add(BsonDocument.parse("{'$sort':{total:-1}}"));
        //限制返回数量
        filters.add(BsonDocument.parse("{ $limit : 500 }"));
        List<Document> docs = new ArrayList<>();
        AggregateIterable<Document> aggdocs = accessLogDao.getCollection().aggregate(filters);

        for (Document doc : aggdocs) {
            Document newdoc = new Document();
            // The _id fields (mapUrl, configName, userId, methodType) become top-level keys next
            // to accessTotal.
            newdoc.putAll((Document) doc.get("_id"));
            newdoc.put("accessTotal", doc.get("total"));
            // Groups whose entries lack runTotalTime yield null here and simply omit the field.
            // Present values become two-decimal strings, e.g. 12.3 becomes "12.30".
            if (doc.get("avgTime") != null) {
                newdoc.put("avgTime", df.format(doc.get("avgTime")));
            }
            if (doc.get("min") != null) {
                newdoc.put("min", df.format(doc.get("min")));
            }
            if (doc.get("max") != null) {
                newdoc.put("max", df.format(doc.get("max")));
            }
            docs.add(newdoc);
        }

        // All rows go into one page marked page 1 with size 50. The total is the number of groups
        // returned (at most 500), not the number of log entries.
        IBasePageBean<Document> pageBean = MongoUtil.getPageBean(Document.class);
        pageBean.setTotal(docs.size());
        pageBean.setPageDocs(docs);
        pageBean.setPageSize(50);
        pageBean.setPageNo(1);
        return ViewUtil.getJsonView(pageBean);
	}

	
	/**
	 * Paged listing across all APIs. logType defaults to "0" when blank; the other arguments pass
	 * straight to the DAO.
	 */
	@RestConfig(configName = "所有API调用日记", method = "GET",
			url = "/rest/core/monitor/apilogs")
	@Params({
			@Param(id = "userId", name = "搜索用户id"),
			@Param(id = "startDate", name = "开始日期"),
			@Param(id = "endDate", name = "结束日期"),
			@Param(id = "serverId", name = "服务器Id"),
			@Param(id = "logType", name = "日志类型(0为API调用日志,1为API异常日志,2为API操作日志)"),})
	public DocAndView listApiLogByPage(String userId, String startDate, String endDate,String serverId) throws Exception {

		String logType = RequestUtil.getString("logType");
		if(StringUtils.isBlank(logType)) {
			logType = "0";
		}
		return ViewUtil.getJsonView(accessLogDao.listByPage(serverId,userId, startDate, endDate,logType));
	}


	/**
	 * Builds a JSON array string for a chart, with one entry per API: call count, average time,
	 * name and URL.
	 */
	@RestConfig(configName = "API平均响应性能统计图表", method = "GET",
			url = "/rest/core/monitor/report/apiperformance/chart")
	@Params({@Param(id = "appId", name = "要统计的应用appId(*号表示所有)", defaultValue = "*", required = true),
			@Param(id = "startTime", name = "开始时间", required = true),
			@Param(id = "endTime", name = "结束时间", required = true)})
	public DocAndView listApiPerformanceChart(String appId, String startTime, String endTime) throws Exception {

		DecimalFormat df = new DecimalFormat("0.00");
		StringBuilder jsonString = new StringBuilder();
		List<Bson> filters = new ArrayList<>();
		// Blank or "*" means every app, so only the time range is matched.
		if (StringUtils.isNotBlank(appId) && !appId.equals("*")) {
			filters.add(new Document("$match",
					new Document("actionTime", new Document("$gte", String.valueOf(startTime)).append("$lte", String.valueOf(endTime)))
							.append("appId", new Document("$eq", appId))));
		} else {
			filters.add(new Document("$match",
					new Document("actionTime", new Document("$gte", String.valueOf(startTime)).append("$lte", String.valueOf(endTime)))));
		}
		// There is no sort or limit stage, so entries come in whatever order the aggregation
		// yields.
		filters.add(BsonDocument.parse(
				"{$group : \r\n" +
						"  {\r\n" +
						"      _id : {mapUrl:\"$actionMapUrl\",configName:'$actionName'}, \r\n" +
						"      total : {$sum : 1},\r\n" +
						"      avgTime:{$avg:'$runTotalTime'}\r\n" +
						"  }\r\n" +
						"}"));

		AggregateIterable<Document> aggdocs = accessLogDao.getCollection().aggregate(filters);
		for (Document doc : aggdocs) {
			// A comma is written before every item except the first.
			if(jsonString.length() > 0) {
				jsonString.append(",");
			}
			StringBuilder jsonItem = new StringBuilder();
			Document newdoc = new Document();
			newdoc.putAll((Document) doc.get("_id"));
			newdoc.put("accessTotal", doc.get("total"));
			newdoc.put("avgTime", doc.get("avgTime"));
			// Each item looks like [12,3.50,"Save","/rest/x"]. escapeJava escapes quotes and
			// backslashes so the names stay valid inside the quoted strings.
			jsonItem.append("[").append(DocumentUtil.getString(newdoc, "accessTotal")).append(",")
					.append(df.format(newdoc.get("avgTime"))).append(",\"").append(StringEscapeUtils.escapeJava(newdoc.getString("configName")))
					.append("\",\"")
					.append(StringEscapeUtils.escapeJava(newdoc.getString("mapUrl"))).append("\"]");
			jsonString.append(jsonItem);
		}
		// The brackets are added after the loop, so an empty result gives "[]".
		jsonString.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonString.toString());
	}

	/**
	 * Call count and run time per API over a date range. It groups by URL, name, app and method,
	 * sorts by count and keeps the top 300.
	 */
	@RestConfig(configName = "API调用次数及平均性能统计", method = "GET",
			url = "/rest/core/monitor/report/accesslog")
	@Params({@Param(id = "appId", name = "要统计的应用appId(*号表示所有)", defaultValue = "*", required = true),
			@Param(id = "startDate", name = "开始日期",required = true),
			@Param(id = "endDate", name = "结束日期,空表示今天",required = false)})
	public DocAndView listApiByLogNum(String appId,String startDate,String endDate) throws Exception {
		// A missing end date becomes the current time, so the range runs up to now.
		if (StringUtils.isBlank(endDate))
			endDate = DateTimeUtil.getNow();
		DecimalFormat df = new DecimalFormat("0.00");
        
         List<Bson> filters = new ArrayList<Bson>();
         if (StringUtils.isNotBlank(appId) && !appId.equals("*")) {
        	 filters.add(new Document("$match",
        			 new Document("actionTime", new Document("$gte", String.valueOf(startDate)).append("$lte", String.valueOf(endDate)))
        					 .append("appId", new Document("$eq", appId))));
          } else {
        	  filters.add(new Document("$match",
        			  new Document("actionTime", new Document("$gte", String.valueOf(startDate)).append("$lte", String.valueOf(endDate)))));
          }
          filters.add(BsonDocument.parse(
                  "{$group : \r\n" +
                          "  {\r\n" +
                          "      _id : {mapUrl:\"$actionMapUrl\",configName:'$actionName',appId:\"$appId\",methodType:'$methodType'}, \r\n" +
                          "      total : {$sum : 1},\r\n" +
                          "      avgTime:{$avg:'$runTotalTime'}\r\n" +
                          "\t   min:{$min:'$runTotalTime'},\t   max:{$max:'$runTotalTime'},  }\r\n" +
                          "}"));
          //调用次数排序
          filters.add(BsonDocument.parse("{'$sort':{total:-1}}"));
          //限制返回300条
          filters.add(BsonDocument.parse("{ $limit : 300 }"));
          List<Document> docs = new ArrayList<>();
          AggregateIterable<Document> aggdocs = accessLogDao.getCollection().aggregate(filters);

          for (Document doc : aggdocs) {
              Document newdoc = new Document();
              newdoc.putAll((Document) doc.get("_id"));
              newdoc.put("accessTotal", doc.get("total"));
              // Average, minimum and maximum are formatted to two decimals, like the per-user
              // report, but without null checks.
              newdoc.put("avgTime", df.format(doc.get("avgTime")));
              newdoc.put("min", df.format(doc.get("min")));
              newdoc.put("max", df.format(doc.get("max")));
              docs.add(newdoc);
          }

          // Same single-page wrapping as the per-user report; the total is the number of returned
          // rows, at most 300.
          IBasePageBean<Document> pageBean = MongoUtil.getPageBean(Document.class);
          pageBean.setTotal(docs.size());
          pageBean.setPageDocs(docs);
          pageBean.setPageSize(50);
          pageBean.setPageNo(1);
          return ViewUtil.getJsonView(pageBean);
	}
	
	
	/**
	 * Counts log entries per responseCode and returns a list of {item, count} documents.
	 */
	@RestConfig(configName = "统计错误码分布情况", method = "GET", 
			url = "/rest/core/monitor/errorcode/report"  )
	@Params({
		@Param(id = "startTime", name =  "开始时间", required = false) ,
	        @Param(id = "endTime", name =  "结束时间", required = false)
	}) 
	public DocAndView errorCodeReport() throws Exception {

		String startTime = RequestUtil.getString("startTime");
		String endTime = RequestUtil.getString("endTime");

		//查询条件
		List<Bson> filters = new ArrayList<Bson>();
		 // Both bounds are needed to filter by time. Otherwise every log entry in the collection
		 // is counted.
		 if( StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)){
			 filters.add(new Document("$match",
					 new Document("actionTime", new Document("$gte", startTime).append("$lte", endTime))));
		 }
		 
		
		 filters.add(BsonDocument.parse("{$group :{      _id : {item:\"$responseCode\"},      total : {$sum : 1}}}"));
         
         //限制返回
         filters.add(BsonDocument.parse("{ $limit :100000 }"));
         
         List<Document> docs = new ArrayList<>();
         AggregateIterable<Document> aggdocs = accessLogDao.getCollection().aggregate(filters);

         if(aggdocs != null){
        	 for (Document doc : aggdocs) {
 	            Document newdoc = new Document();
 	            // The group key's item field, holding the response code, becomes a top-level key
 	            // beside count.
 	            newdoc.putAll((Document) doc.get("_id"));
 	            newdoc.put("count", doc.get("total"));
 	            docs.add(newdoc);
 	        }
		 }
         
        
		return ViewUtil.getJsonView(docs);
		
		
	}

	/**
	 * Pages through log entries whose response code is neither 200 nor 0, optionally bounded by
	 * time.
	 */
	@RestConfig(configName = "非200状态码请求", method = "GET",
			url = "/rest/core/monitor/error/responsecode")
	@Params({@Param(id = "startTime", name = "开始时间", required = false),
			@Param(id = "endTime", name = "结束时间", required = false)})
	public DocAndView listErrorResponseCode() throws Exception {
		String startTime = RequestUtil.getString("startTime");
		String endTime = RequestUtil.getString("endTime");

		// exists excludes entries with no responseCode field, and 0 is excluded along with 200.
		// Either time bound may be added alone.
		Bson filters = Filters.and(Filters.ne("responseCode",200),Filters.ne("responseCode",0),Filters.exists("responseCode"));
		if (StringUtils.isNotBlank(startTime)) {
			filters = Filters.and(filters, Filters.gte("actionTime", startTime));
		}
		if (StringUtils.isNotBlank(endTime)) {
			filters = Filters.and(filters, Filters.lte("actionTime", endTime));
		}
		IBasePageBean<P_ActionUrlAccessLogEntry> pageBean = accessLogDao.listByPage(filters);
		DocAndView docAndView = ViewUtil.getJsonView(pageBean);

		return docAndView;
	}
}
