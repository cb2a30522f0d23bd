/*
 * Queries, counts and aggregates API access log records in a MongoDB collection to feed reports:
 * per-day counters, paged and ranged listings, and call trees. Every query runs against
 * getCollection() from MongoBaseDao, and getDbName is overridden so the current request can name
 * the log database. Counters filter on the string fields accessDate (a day) or actionTime,
 * comparing them as strings. The tree methods return nested Documents that share the keys
 * name/value/total/avg/children. They build these either by recursive queries that follow
 * traceId/spanId or parentServiceName links, or by a $match/$group aggregation whose groups become
 * the child nodes.
 */
package cn.dornetec.monitor.report.dao.impl.mongo;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Registered under the bean id "ActionUrlAccessLogDao" as a singleton, with autowiring turned off.
 */
@BeanConfig(appId = "core", beanId = "ActionUrlAccessLogDao", beanName = "API服务调用日记", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ActionUrlAccessLogDaoImpl extends MongoBaseDao<P_ActionUrlAccessLogEntry> implements IActionUrlAccessLogDao {
	
	/**
	 * Holds the key of the request parameter that carries the database name, not the name itself.
	 */
	private String logDbName="logDbName";
	/**
	 * Comma-separated projection used by the paged listings and by the ranged listing with an
	 * actionUrlId, so those results carry only these fields.
	 */
	private String selectFields="id,methodType,userName,actionName,serverId,requestUrl,actionTime,responseCode,runTotalTime,ip,tags,actionMapUrl,receiveTime,userId";
	
	
	/**
	 * Uses the request's logDbName parameter only when a request context document exists and the
	 * value is not blank; otherwise falls back to the base DAO's database.
	 */
	@Override
	public String getDbName() throws Exception {
		if(RequestUtil.getContextDocument()!=null) {
			String dbName=RequestUtil.getString(logDbName);
			if(StringUtils.isNotBlank(dbName)) {
				return dbName;
			}
		}
		return super.getDbName();
	}
	
	@Override
	public  List<P_ActionUrlAccessLogEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_ActionUrlAccessLogEntry.class);
	}
	
	@Override
	public P_ActionUrlAccessLogEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ActionUrlAccessLogEntry.class);
	}
	
	/**
	 * Converts the bean to a Document and passes it through setNotSaveDefaultFieldValues before
	 * inserting it; the same Document is returned, so the caller sees the fields as written.
	 */
	@Override
	public Document save(P_ActionUrlAccessLogEntry obj) throws Exception {
		Document doc = DocumentUtil.bean2Doc(obj);
		MongoUtil.setNotSaveDefaultFieldValues(doc);
		MongoUtil.insert(getCollection(), doc);
		return doc;
	}
	
	/**
	 * Counts today's logs for one API. "Today" is the current time formatted as yyyy-MM-dd, so a
	 * match needs accessDate stored in exactly that format.
	 */
	@Override
	public String getTotalById(String actionUrlId)throws Exception{
		Bson filters=Filters.and(Filters.eq("actionUrlId", actionUrlId),Filters.eq("accessDate", DateTimeUtil.getNow("yyyy-MM-dd")));
		return String.valueOf(MongoUtil.getCount(getCollection(), filters));
	}

	@Override
	public String getAllAccessCountToday()throws Exception{
		String dateStr=DateTimeUtil.getNow("yyyy-MM-dd");
		Bson filters=Filters.eq("accessDate", dateStr);
		return String.valueOf(MongoUtil.getCount(getCollection(), filters));
	}
	
	@Override
	public String getAllAccessCountTodayByAppId(String appId)throws Exception{
		Bson filters=Filters.and(Filters.eq("appId", appId),Filters.eq("accessDate", DateTimeUtil.getNow("yyyy-MM-dd")));
		return String.valueOf(MongoUtil.getCount(getCollection(), filters));
	}

	@Override
	public String getAllAccessCountToday(String serverId)throws Exception{
		Bson filters=Filters.and(Filters.eq("accessDate", DateTimeUtil.getNow("yyyy-MM-dd")),Filters.eq("serverId", serverId));
		return  String.valueOf(MongoUtil.getCount(getCollection(), filters));
	}
	
	/**
	 * Uses the same filter as getAllAccessCountToday(), so both return the same count.
	 */
	@Override
	public String getTotalToday()throws Exception{
		Bson filters=Filters.eq("accessDate", DateTimeUtil.getNow("yyyy-MM-dd"));
		return String.valueOf(MongoUtil.getCount(getCollection(), filters));
	}
	
	@Override
	public int getAllAccessCountByDate(String dateStr)throws Exception{
		Bson filters=Filters.eq("accessDate", dateStr);
		return  MongoUtil.getCount(getCollection(), filters);
	}
	
	
	/**
	 * success is compared as a string, so the caller must pass the stored text form of the flag.
	 */
	@Override
	public int getAllAccessCountByDateAndSuccess(String dateStr,String success)throws Exception{
		Bson filters=Filters.and(Filters.eq("accessDate", dateStr),Filters.eq("success", success));
		return  MongoUtil.getCount(getCollection(), filters);
	}
	
	/**
	 * Page settings come from the collection and filter through MongoPageUtil, and the projection
	 * is then narrowed to selectFields before the base paging runs.
	 */
	@Override
	public IBasePageBean<P_ActionUrlAccessLogEntry> listLogByActionUrlId(String actionUrlId)throws Exception{
		Bson filters=Filters.eq("actionUrlId", actionUrlId);
		MongoPageParams pageParams=MongoPageUtil.getPageParams(getCollection(), filters , "", "", true);
		pageParams.setProjection(selectFields);
		return super.listByPage(pageParams, P_ActionUrlAccessLogEntry.class);
	}
	
	@Override
	public IBasePageBean<P_ActionUrlAccessLogEntry> listApmLogByTraceIdAndSpanId(String traceId,String parentSpanId)throws Exception{
		Bson filters=Filters.and(Filters.eq("traceId", traceId),Filters.eq("parentSpanId", parentSpanId));
		MongoPageParams pageParams=MongoPageUtil.getPageParams(getCollection(), filters , "", "", true);
		pageParams.setProjection(selectFields);
		return super.listByPage(pageParams, P_ActionUrlAccessLogEntry.class);
	}

	/**
	 * Both bounds are inclusive, and since accessDate is a string the range is lexicographic; this
	 * matches calendar order only when both bounds use the stored yyyy-MM-dd form.
	 */
	@Override
	public int getAccessCountByStartDateAndEndDate(String actionUrlId,String startDate ,String endDate)throws Exception{
		Bson filters=Filters.and(Filters.eq("actionUrlId", actionUrlId),Filters.gte("accessDate", startDate),Filters.lte("accessDate", endDate));
		return MongoUtil.getCount(getCollection(), filters);
	}
	@Override
	public int getAccessCountByStartTimeAndEndTime(String startTime ,String endTime)throws Exception{
		Bson filters=Filters.and(Filters.gte("actionTime", startTime),Filters.lte("actionTime", endTime));
		return MongoUtil.getCount(getCollection(), filters);
	}
	/**
	 * Returns the editTime of the single top document that listTopDocs yields for this API, or an
	 * empty string when the API has no logs.
	 */
	@Override
	public String getLastAccessTime(String actionUrlId)throws Exception{
		Bson filters=Filters.eq("actionUrlId", actionUrlId);
		List<Document> docs=MongoUtil.listTopDocs(getCollection(), "", -1, filters, 1);
		if(docs.size()>0) {
			return docs.get(0).getString("editTime");
		}
		return "";
	}
	
	
	/**
	 * Adds a condition only for each non-blank argument and ANDs them together. When every
	 * argument is blank the filter stays null and paging covers the whole collection.
	 */
	@Override
	public IBasePageBean<P_ActionUrlAccessLogEntry> listByPage(String serverId,String userId,String startDate,String endDate,String logType)throws Exception{
		List<Bson> filterArray=new ArrayList<Bson>();
		if(StringUtils.isNotBlank(serverId)) {
			// A server filter matches either serverId or serviceName, so one value finds logs
			// recorded under either field.
			filterArray.add(Filters.or(Filters.eq("serverId", serverId),Filters.eq("serviceName", serverId)));
		}
		if(StringUtils.isNotBlank(userId)) {
			// Regex match gives a partial match, so "adm" also finds "admin". Regex metacharacters
			// in userId act as pattern syntax.
			filterArray.add(Filters.regex("userId", userId));
		}
		if(StringUtils.isNotBlank(startDate)) {
			filterArray.add(Filters.gte("actionTime", startDate));
		}
		if(StringUtils.isNotBlank(endDate)) {
			filterArray.add(Filters.lte("actionTime", endDate));
		}
		if(StringUtils.isNotBlank(logType)) {
			filterArray.add(Filters.eq("logType", logType));
		}
		Bson filters=null;
		if(filterArray.size()>0) {
			filters=MongoFiltersUtil.getAndBsonByBsonArray(filterArray);
		}
		return MongoPageUtil.listByPage(this,filters,selectFields);
	}
	
	
	/**
	 * Projects to selectFields, while the overload without actionUrlId below returns whole
	 * documents.
	 */
	@Override
	public  List<Document> listLogByStartTimeAndEndTime(String actionUrlId,String startTime ,String endTime)throws Exception{
		Bson filters=Filters.and(Filters.eq("actionUrlId", actionUrlId),Filters.gte("actionTime", startTime),Filters.lte("actionTime", endTime));
		return MongoUtil.listDocs(getCollection(),filters,selectFields);
	}
	
	@Override
	public  List<Document> listLogByStartTimeAndEndTime(String startTime ,String endTime)throws Exception{
		Bson filters=Filters.and(Filters.gte("actionTime", startTime),Filters.lte("actionTime", endTime));
		return MongoUtil.listDocs(getCollection(),filters);
	}

	/**
	 * A blank appId or "*" drops the app condition, so every app's logs in the date range are
	 * returned.
	 */
	@Override
	public  List<Document> listLogByAppIdStartDateAndEndDate(String appId,String startDate ,String endDate)throws Exception{
		Bson filters=null;
		if(!StringUtils.isBlank(appId) && !appId.equals("*")){
			filters=Filters.and(Filters.eq("appId", appId),Filters.gte("accessDate", startDate),Filters.lte("accessDate", endDate));
		}
		else {
			filters=Filters.and(Filters.gte("accessDate", startDate),Filters.lte("accessDate", endDate));
		}
		return MongoUtil.listDocs(getCollection(),filters);
	}
	
	
	/**
	 * Returns the span whose spanId equals parentSpanId as the root, with its descendants under
	 * "children". When no such span exists, the result is a leaf whose name is an error label with
	 * traceId and parentSpanId, and whose value is empty.
	 */
	@Override
	public Document getAllApmTreeLogByTraceId(String traceId,String parentSpanId)throws Exception{
		Document treeDoc=new Document();
		Bson filters=Filters.and(Filters.eq("traceId", traceId),Filters.eq("spanId", parentSpanId));
		P_ActionUrlAccessLogEntry logEntry=MongoUtil.getBean(getCollection(),filters,P_ActionUrlAccessLogEntry.class);
		if(logEntry==null) {
			treeDoc.put("name", "错误:"+traceId+"-"+parentSpanId+"不存在!");
			treeDoc.put("value", "");
			return treeDoc;
		}
		// The display name joins server id, span id and run time in milliseconds, with a line
		// break before the time.
		String name="实例:"+logEntry.getServerId()+" spanId:"+logEntry.getSpanId()+" \n耗时:"+logEntry.getRunTotalTime()+"毫秒";
		treeDoc.put("name", name);
		treeDoc.put("serviceName", logEntry.getServerId());
		treeDoc.put("spanId",logEntry.getSpanId());
		treeDoc.put("totalTime", logEntry.getRunTotalTime());
		treeDoc.put("actionName",logEntry.getActionName());
		treeDoc.put("actionTime",logEntry.getActionTime());
		treeDoc.put("userId",logEntry.getUserId());
		treeDoc.put("success", logEntry.getSuccess());
		treeDoc.put("value",logEntry.getActionMapUrl());
		// Children are the spans whose parentSpanId is this root's spanId; getNextApmLog builds
		// them recursively.
		List<Document> docs=getNextApmLog(traceId, parentSpanId);
		treeDoc.put("children", docs);
		return treeDoc;
	}
	
	/**
	 * Depth-first walk of one trace. It lists every span whose parentSpanId matches, rewrites each
	 * span in place into a tree node, and recurses on that span's own spanId.
	 */
	private List<Document> getNextApmLog(String traceId,String parentSpanId) throws Exception{
		Bson filters=Filters.and(Filters.eq("traceId", traceId),Filters.eq("parentSpanId", parentSpanId));
		List<Document> docs=MongoUtil.listDocs(getCollection(),filters);
		for(Document doc : docs) {
			// _id is removed so the returned node carries only the log fields plus the display
			// keys.
			doc.remove("_id");
			String name="实例:"+doc.getString("serverId")+" spanId:"+doc.getString("spanId")+" \n耗时:"+DocumentUtil.getString(doc, "runTotalTime")+"毫秒";
			doc.put("name",name);
			doc.put("serviceName",doc.getString("serverId"));
			doc.put("spanId", doc.getString("spanId"));
			doc.put("totalTime",DocumentUtil.getString(doc, "runTotalTime"));
			doc.put("actionName",doc.getString("actionName"));
			doc.put("actionTime", doc.getString("actionTime"));
			doc.put("userId",doc.getString("userId"));
			doc.put("value",doc.getString("actionMapUrl"));
			doc.put("success", doc.getString("success"));
			String spanId=doc.getString("spanId");
			// The shared filters variable is reassigned here, but only after listDocs has already
			// used it for this level.
			filters=Filters.and(Filters.eq("traceId", traceId),Filters.eq("parentSpanId", spanId));
			int subCount=MongoUtil.getCount(getCollection(),filters);
			// The count check skips the recursive listing for leaf spans. "children" is set only
			// when spans exist, so leaf nodes have no "children" key.
			if(subCount>0) {
				List<Document> nextSubDocs=getNextApmLog(traceId, spanId);
				if(nextSubDocs.size()>0) {
					doc.put("children",nextSubDocs);
				}
			}
		}
		return docs;
	}
	
	/**
	 * Builds a two-level tree for one user over an accessDate range, with one child per serverId.
	 * A blank endDate becomes today; a blank userId drops the user condition, and the root name is
	 * then that blank value.
	 */
	@Override
	public Document getAllApmTreeLogByUserId(String userId,String startDate ,String endDate)throws Exception{
		if(StringUtils.isBlank(endDate)){
			endDate=DateTimeUtil.getNow("yyyy-MM-dd");
		}
		// Averages are formatted to two decimals, so an average of 12.5 shows as "12.50" and 3
		// shows as "3.00".
		DecimalFormat df= new DecimalFormat("0.00");
		List<Bson> filters=new ArrayList<Bson>();
		if(StringUtils.isBlank(userId)) {
			filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))));
		}else{
			filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))
					.append("userId", new Document("$eq", userId))));
		}
		// Groups matched logs by serverId, counting them and averaging runTotalTime. The group
		// key's "name" field becomes the child node's name.
		filters.add(BsonDocument.parse("{$group : \r\n"+
								  "  {\r\n"+
								  "      _id : {name:\"$serverId\"}, \r\n"+
								  "      total : {$sum : 1},\r\n"+
								  "      avgTime:{$avg:'$runTotalTime'}\r\n"+
								  "  }\r\n"+
								  "}"));
		int total=0;
		List<Document> docs=new ArrayList<Document>();
		AggregateIterable<Document> aggdocs=getCollection().aggregate(filters);
		for(Document doc : aggdocs) {
			Document newdoc=new Document();
			// Copies the group key fields into the node, here just name.
			newdoc.putAll((Document) doc.get("_id"));
			newdoc.put("total", doc.get("total"));
			newdoc.put("avg",df.format(doc.get("avgTime")));
			newdoc.put("value","总计:"+doc.get("total")+"次,平均耗时:"+newdoc.getString("avg"));
			docs.add(newdoc);
			// The root total is the sum of the group counts. For example, groups of 3 and 5 give a
			// root value of 8. $sum:1 yields an integer, which getInteger reads.
			total=total+doc.getInteger("total");
		}
		Document treeDoc=new Document();
		treeDoc.put("name", userId);
		treeDoc.put("value", "总计:"+total+"(次)");
		treeDoc.put("total", total);
		treeDoc.put("avg", "-");
		treeDoc.put("children",docs);
		return treeDoc;
	}
	
	
	/**
	 * Same shape as getAllApmTreeLogByUserId, but there is one child per actionName and
	 * actionMapUrl pair, and each child's value shows its average in milliseconds.
	 */
	@Override
	public Document getAllApmTreeLogByUserIdAndApi(String userId,String startDate ,String endDate)throws Exception{
		if(StringUtils.isBlank(endDate)){
			endDate=DateTimeUtil.getNow("yyyy-MM-dd");
		}
		DecimalFormat df= new DecimalFormat("0.00");
		List<Bson> filters=new ArrayList<Bson>();
		if(StringUtils.isBlank(userId)) {
			filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))));
		}else{
			filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))
					.append("userId", new Document("$eq", userId))));
		}
		// The group key holds name (actionName) and url (actionMapUrl), and both are copied into
		// each child node.
		filters.add(BsonDocument.parse("{$group : \r\n"+
								  "  {\r\n"+
								  "      _id : {name:'$actionName',url:'$actionMapUrl'}, \r\n"+
								  "      total : {$sum : 1},\r\n"+
								  "      avgTime:{$avg:'$runTotalTime'}\r\n"+
								  "  }\r\n"+
								  "}"));
		int total=0;
		List<Document> docs=new ArrayList<Document>();
		AggregateIterable<Document> aggdocs=getCollection().aggregate(filters);
		for(Document doc : aggdocs) {
			Document newdoc=new Document();
			newdoc.putAll((Document) doc.get("_id"));
			newdoc.put("total", doc.get("total"));
			newdoc.put("avg",df.format(doc.get("avgTime")));
			newdoc.put("value",newdoc.get("name")+",总计:"+doc.get("total")+"次,平均:"+newdoc.getString("avg")+"ms");
			docs.add(newdoc);
			total=total+doc.getInteger("total");
		}
		Document treeDoc=new Document();
		treeDoc.put("name", userId);
		treeDoc.put("value", "总计:"+total+"(次)");
		treeDoc.put("total", total);
		treeDoc.put("avg", "-");
		treeDoc.put("children",docs);
		return treeDoc;
	}
	
	/**
	 * Builds a tree for one API: the root shows the configured name and map url, and the children
	 * are the downstream APIs seen in the same traces. When there are none, the children are the
	 * backend URLs instead.
	 */
	@Override
	public Document getAllApmTreeLogByApi(String actionUrlId,int topNum)throws Exception{
		boolean isRouterFlag=false;
		String actionUrlName="";
		String actionMapUrl="";
		// Reads the API's config record from the database and table declared for
		// P_ActionUrlConfigEntry. When no record is found, the name and map url stay empty
		// strings.
		Document apiConfigDoc=MongoUtil.getDocById(BeanUtil.getBeanDbName(P_ActionUrlConfigEntry.class), BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class),actionUrlId);
		if(apiConfigDoc!=null) {
			actionUrlName=apiConfigDoc.getString("configName");
			actionMapUrl=apiConfigDoc.getString("mapUrl");
		}
		Bson filters=Filters.eq("actionUrlId", actionUrlId);
		// Takes up to topNum of this API's logs. groupByAvg then works on that list, and later
		// code reads its "avg" and "total" keys.
		List<Document> docs=MongoUtil.listTopDocs(getCollection(), "", 1, filters, topNum);
		DocumentsSortUtil.groupByAvg(docs, "traceId,actionMapUrl,actionName,backendUrl", "runTotalTime");
		// Counted after grouping, so the root total is the number of documents left in docs, not
		// the raw log count.
		long allTotal=docs.size();
		List<Document> subDocs=new ArrayList<Document>();
		for(Document doc : docs) {
			String traceId=doc.getString("traceId");
			Bson traceFilter=Filters.eq("traceId", traceId);
			// Loads every log of the same trace. Those with a different actionMapUrl are calls
			// made by other APIs in that trace, and they are collected as children.
			List<Document> subApiDocs=MongoUtil.listDocs(getCollection(), traceFilter);
			for(Document subApiDoc : subApiDocs) {
				if(!subApiDoc.getString("actionMapUrl").equalsIgnoreCase(doc.getString("actionMapUrl"))) {
					subDocs.add(subApiDoc);
				}
			}
		}
		// Regroups the collected downstream logs per API, and the loop below then labels each with
		// its actionName and total count.
		DocumentsSortUtil.groupByAvg(subDocs, "actionMapUrl,actionName", "runTotalTime");
		for(Document doc : subDocs) {
			doc.put("value", doc.getString("actionName") +" 总计:"+doc.getLong("total")+"(次)");
		}
		// no downstream API calls found: list the backend urls instead
		if(subDocs.size()==0) {
			HashMap<String,String> backendUrlMap=new HashMap<String,String>();
			for(Document docItem : docs) {
				String realBackendUrl=docItem.getString("backendUrl");
				if(StringUtils.isNotBlank(realBackendUrl)) {
					// The query string is cut off, and the map is keyed by the remaining URL.
					// Repeated URLs collapse to one entry that keeps the last avg seen.
					realBackendUrl=StringUtils.substringBefore(realBackendUrl, "?");
					backendUrlMap.put(realBackendUrl,docItem.getString("avg"));
				}
			}
			for(String backendUrl : backendUrlMap.keySet()) {
				String burl=StringUtils.substringAfter(backendUrl, "//");
				burl="/"+StringUtils.substringAfter(burl, "/");
				Document doc=new Document();
				doc.put("actionName", burl);
				doc.put("actionMapUrl", burl);
				doc.put("value", burl);
				// Every backend node gets the same total, the size of the grouped docs list.
				doc.put("total", docs.size());
				doc.put("avg",backendUrlMap.get(backendUrl));
				subDocs.add(doc);
			}
		}
		Document treeDoc=new Document();
		treeDoc.put("actionMapUrl", actionMapUrl);
		treeDoc.put("actionName", actionUrlName);
		treeDoc.put("value", actionUrlName);
		treeDoc.put("total", allTotal);
		treeDoc.put("avg", "-");
		treeDoc.put("children", subDocs);
		return treeDoc;
	}
	
	
	
	/**
	 * Builds a service dependency tree rooted at serviceName over an accessDate range; a blank
	 * endDate becomes today.
	 */
	@Override
	public Document getAllApmTreeLogByServiceName(String serviceName,String startDate,String endDate)throws Exception{
		Document treeDoc=new Document();
		if(StringUtils.isBlank(endDate)){
			endDate=DateTimeUtil.getNow("yyyy-MM-dd");
		}
		DecimalFormat df= new DecimalFormat("0.00");
		List<Bson> filters=new ArrayList<Bson>();
		// Matches only the root service's own logs. Grouping by serviceName therefore yields at
		// most one group, and its fields are copied straight onto the root.
		filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))
				.append("serviceName", new Document("$eq", serviceName))));
		filters.add(BsonDocument.parse("{$group : \r\n"+
								  "  {\r\n"+
								  "      _id : {name:\"$serviceName\"}, \r\n"+
								  "      total : {$sum : 1},\r\n"+
								  "      avgTime:{$avg:'$runTotalTime'}\r\n"+
								  "  }\r\n"+
								  "}"));
		List<Document> docs=new ArrayList<Document>();
		AggregateIterable<Document> aggdocs=getCollection().aggregate(filters);
		// When nothing matches, the root keeps no name, total, avg or value, yet it still receives
		// children.
		for(Document doc : aggdocs) {
			treeDoc.putAll((Document) doc.get("_id"));
			treeDoc.put("total", doc.get("total"));
			treeDoc.put("avg", df.format(doc.get("avgTime")));
			treeDoc.put("value", "平均耗时:"+treeDoc.getString("avg")+"ms");
		}
		// Seeded with the root so the recursion never lists the root again beneath itself.
		List<String> hadServiceNames=new ArrayList<String>();
		hadServiceNames.add(serviceName);
		docs=getNextServiceNameApmLog(serviceName, startDate, endDate, hadServiceNames);
		treeDoc.put("children", docs);
		return treeDoc;
	}

	/**
	 * Lists the services called from parentServiceName, using logs whose parentServiceName
	 * matches, with each service's count and average, and recurses into each. hadServiceNames is
	 * shared across all levels and siblings, so each service appears only once in the tree, at the
	 * first place the depth-first walk reaches it.
	 */
	private List<Document> getNextServiceNameApmLog(String parentServiceName,String startDate ,String endDate,List<String> hadServiceNames) throws Exception{
		DecimalFormat df= new DecimalFormat("0.00");
		List<Bson> filters=new ArrayList<Bson>();
		filters.add(new Document("$match", new Document("accessDate", new Document("$gte", startDate).append("$lte", endDate))
				.append("parentServiceName", new Document("$eq", parentServiceName))));
		filters.add(BsonDocument.parse("{$group : \r\n"+
								  "  {\r\n"+
								  "      _id : {serviceName:\"$serviceName\"}, \r\n"+
								  "      total : {$sum : 1},\r\n"+
								  "      avgTime:{$avg:'$runTotalTime'}\r\n"+
								  "  }\r\n"+
								  "}"));
		List<Document> docs=new ArrayList<Document>();
		AggregateIterable<Document> aggdocs=getCollection().aggregate(filters);
		for(Document doc : aggdocs) {
			Document newdoc=new Document();
			newdoc.putAll((Document) doc.get("_id"));
			newdoc.put("total", doc.get("total"));
			newdoc.put("avg",df.format(doc.get("avgTime")));
			docs.add(newdoc);
		}
		// Indexes the grouped results by service name so each node can fetch its own total and
		// average.
		HashMap<String,Document> totalMap=new HashMap<String,Document>();
		for(Document doc : docs) {
			totalMap.put(doc.getString("serviceName"), doc);
		}
		List<Document> serviceDocs=new ArrayList<Document>();
		for(Document doc : docs) {
			String serviceName=doc.getString("serviceName");
			// skip services already in the tree to avoid cycles
			if(hadServiceNames.contains(serviceName)){
				continue;
			}
			// Marked before recursing, so a service reached again deeper in the walk is skipped at
			// that point.
			hadServiceNames.add(serviceName);
			// Also skips a child that differs from its parent only in letter case; an exact match
			// was already skipped by the check above.
			if(!serviceName.equalsIgnoreCase(parentServiceName)){
				Document serviceDoc=new Document();
				serviceDoc.put("name", serviceName);
				if(totalMap.get(serviceName)!=null){
					serviceDoc.put("value","平均耗时:"+totalMap.get(serviceName).getString("avg")+"(毫秒)");
					serviceDoc.put("avg",totalMap.get(serviceName).getString("avg"));
					serviceDoc.put("total",totalMap.get(serviceName).get("total"));
				}
				// Counts logs that name this service as their parent within the same date range,
				// and recursion runs only when there is at least one.
				Bson filters2=Filters.and(Filters.eq("parentServiceName",serviceName),Filters.gte("accessDate", startDate),Filters.lte("accessDate", endDate));
				int subCount=MongoUtil.getCount(getCollection(),filters2);
				if(subCount>0) {
					List<Document> nextSubDocs=getNextServiceNameApmLog(serviceName, startDate, endDate, hadServiceNames);
					if(nextSubDocs.size()>0) {
						serviceDoc.put("children",nextSubDocs);
					}
				}
				serviceDocs.add(serviceDoc);
			}
		}
		return serviceDocs;
	}
	
	
	@Override
	public  Document getAllApmServiceNameDependencies(String startDate ,String endDate)throws Exception{
		return new Document();
	}


	@Override
	public List<Document> listLogByServerIdStartTimeAndEndTime(String serverId, String startTime, String endTime)
			throws Exception {
		Bson filters=Filters.and(Filters.eq("serverId", serverId),Filters.gte("actionTime", startTime),Filters.lte("actionTime", endTime));
		return MongoUtil.listDocs(getCollection(),filters);
	}


	@Override
	public List<Document> listLogByUserIdStartDateAndEndDate(String userId, String startDate, String endDate)
			throws Exception {
		Bson filters=Filters.and(Filters.eq("userId", userId),Filters.gte("accessDate", startDate),Filters.lte("accessDate", endDate));
		return MongoUtil.listDocs(getCollection(),filters);
	}
	
	
	/**
	 * The Bson filter is built from the context document and the filter specification text, then
	 * paged with the selectFields projection.
	 */
	@Override
	public IBasePageBean<P_ActionUrlAccessLogEntry> searchApiLog(String searchFilters)throws Exception{
		Bson filters=MongoFiltersUtil.getBsonByFilters(AppContext.getContextDocument(), searchFilters);
		return  MongoPageUtil.listByPage(this, filters, selectFields);
	}

	@Override
	public int getAccessCountByFilters(Bson filters) throws Exception {
		return MongoUtil.getCount(getCollection(), filters);
	}

	/**
	 * Which branch runs depends on AppContext.getDataInMongo(). The Mongo branch reads every match
	 * through a cursor with the projection applied; the other branch reads through JsonDbUtil.
	 */
	@Override
	public List<Document> listLogByFilters(Bson filters,Bson projection) throws Exception {
		List<Document> list=new ArrayList<Document>();
		if(AppContext.getDataInMongo()) {
			MongoCursor<Document> cursor = getCollection().find(filters).projection(projection).iterator();
			while (cursor.hasNext()) {
				Document doc=cursor.next();
				list.add(doc);
			}
			return list;
		}else {
			//jsondb暂不支持projection
			list=JsonDbUtil.findDocs(getCollection(), filters, false);
			return list;	
		}
	}

	
	
	/**
	 * Pages with the caller's filter and the selectFields projection; a null filter takes the same
	 * path as in the parameter-based listByPage.
	 */
	@Override
	public IBasePageBean<P_ActionUrlAccessLogEntry> listByPage(Bson filters) throws Exception {
		return MongoPageUtil.listByPage(this, filters, selectFields);
	}

	/**
	 * Returns the raw Document for the id, unlike getById, which maps it to a
	 * P_ActionUrlAccessLogEntry.
	 */
	@Override
	public Document getDocumentById(String id) throws Exception {
		return  MongoUtil.getDocById(getCollection(),id);
	}
	
}
