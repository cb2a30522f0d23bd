/*
 * Creates MongoDB indexes for the log, ETL, system and tester databases, but only while the target
 * database has no collections yet. Each entry point opens a database through MongoUtil and tests
 * listCollections().first() for null. It then hands one field document per collection to
 * MongoUtil.createIndexs, or calls createIndex with parsed compound keys. Creating an index also
 * creates its collection, so a successful first run leaves the database non-empty and later calls
 * return at the check; changes to the fields here reach only databases that are still empty.
 * createApiLogTableIndexs and createETLLogIndexs also stop when AppContext.getDataInMongo() is
 * false, but startAndCheckSystemDbIndexs has no such check.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.scheduler.model.P_JvmMonitorSamplingEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;
import cn.dornetec.tester.model.P_TestReportDetailsEntry;
import cn.dornetec.tester.model.P_TestServiceConfig;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.BsonDocument;
import org.bson.Document;

public class MongoIndexsUtil {

	/**
	 * 创建API日志的索引
	 * 
	 * @param logDbName 日志库名称
	 */
	public static void createApiLogTableIndexs(String logDbName) {
		// When Mongo storage is switched off there is nothing to index, so the method returns
		// before the log database is even opened.
		if(!AppContext.getDataInMongo()) {
			return;
		}
		MongoDatabase logdb = MongoUtil.getLogMongoClient().getDatabase(logDbName);
		// first() is null only when the database holds no collection at all, so any single
		// existing collection, even an unrelated one, skips every index below; the check must come
		// before the first createIndex, which would itself create a collection.
		if(logdb.listCollections().first()!=null) {//已有集合，不更新索引
			return;
		}
		
		// The three helpers run in order on the same log database; the scheduler history
		// collection gets field documents from both the first and the third helper.
		createApiActionUrlAccessLogEntryIndexs(logdb);
		
		createJvmMonitorSamplingEntry(logdb);
		createSchedulerHistoryLog(logdb);
		
		LogUtil.info("创建API日志表的索引结束");	
	}
	
	/**
	 * Indexes the API access log collection and, in the same pass, the login history, cluster
	 * command and scheduler history collections of the log database.
	 */
	private static void createApiActionUrlAccessLogEntryIndexs(MongoDatabase logdb) {
		Document indexdoc = null;
		indexdoc = new Document();
		indexdoc.put("traceId", 1);
		indexdoc.put("actionUrlId", 1);
		indexdoc.put("accessDate", 1);
		indexdoc.put("actionTime", 1);		
		indexdoc.put("serverId", 1);
		indexdoc.put("spanId", 1);
		indexdoc.put("parentSpanId", 1);
		indexdoc.put("appId", 1);
		indexdoc.put("serviceName", 1);
		indexdoc.put("systemName", 1);
		indexdoc.put("parentServiceName", 1);
		indexdoc.put("tags", 1);
		indexdoc.put("responseCode", 1);
				
		indexdoc.put("exceptionDate", 1);
		indexdoc.put("success", 1);
		indexdoc.put("logType", 1);
		// The collection name is derived by BeanUtil.getBeanTableName from the model class rather
		// than written as a literal.
		MongoCollection<Document> logmc = logdb.getCollection(BeanUtil.getBeanTableName(P_ActionUrlAccessLogEntry.class));
		// The whole field document, every field ascending (1), goes to MongoUtil.createIndexs,
		// which decides how it becomes indexes.
		MongoUtil.createIndexs(logmc, indexdoc);
		
		
		// Explicit compound indexes, where -1 means descending and field order matters:
		// {accessDate:-1, responseCode:-1} serves queries on accessDate, or on accessDate with
		// responseCode, but not on responseCode alone. userId, runTotalTime and createTime appear
		// only in these compound keys, not in the field document above.
		logmc.createIndex(BsonDocument.parse("{\"responseCode\":-1,\"actionTime\":-1,\"appId\":1}"));
		logmc.createIndex(BsonDocument.parse("{\"accessDate\":-1,\"responseCode\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"accessDate\":-1,\"appId\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"accessDate\":-1,\"userId\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"actionTime\":-1,\"runTotalTime\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"actionTime\":-1,\"actionUrlId\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"actionTime\":-1,\"appId\":1}"));
		logmc.createIndex(BsonDocument.parse("{\"actionUrlId\":-1}"));
		logmc.createIndex(BsonDocument.parse("{\"logType\":-1,\"createTime\":-1}"));
		
		Document userindexdoc = new Document();
		userindexdoc.put("userId", 1);
		userindexdoc.put("loginTime", 1);
		MongoUtil.createIndexs(logdb.getCollection(BeanUtil.getBeanTableName(P_UserLoginHistoryEntry.class)), userindexdoc);
		
		Document cmdindexdoc = new Document();
		cmdindexdoc.put("reciveServerId", 1);
		cmdindexdoc.put("actionId", 1);
		cmdindexdoc.put("runFlag", 1);
		cmdindexdoc.put("paramsHashCode", 1);
		MongoUtil.createIndexs(logdb.getCollection(BeanUtil.getBeanTableName(P_ClusterCommandEntry.class)), cmdindexdoc);
		
		//日志表索引
		indexdoc = new Document();
		// indexdoc was replaced with a new Document just above, so none of the access log fields
		// are carried into the scheduler history index.
		indexdoc.put("parentId", 1);
		MongoUtil.createIndexs(logdb.getCollection(BeanUtil.getBeanTableName(P_SchedulerHistoryLog.class)), indexdoc);
	}
	
	/**
	 * Indexes JVM sampling records by minuteTime, serverId and type in the log database.
	 */
	private static void createJvmMonitorSamplingEntry(MongoDatabase logdb) {
		Document indexdoc = null;
		indexdoc = new Document();
		indexdoc.put("minuteTime", 1);
		indexdoc.put("serverId", 1);
		indexdoc.put("type", 1);
		MongoUtil.createIndexs(logdb.getCollection(BeanUtil.getBeanTableName(P_JvmMonitorSamplingEntry.class)), indexdoc);
	
	}
		
	/**
	 * Adds id and parentId for the scheduler history collection; schdb is the log database passed
	 * in by createApiLogTableIndexs.
	 */
	private static void createSchedulerHistoryLog(MongoDatabase schdb) {
		Document indexdoc = null;
		indexdoc = new Document();
		indexdoc.put("id", 1);
		indexdoc.put("parentId", 1);
		MongoUtil.createIndexs(schdb.getCollection(BeanUtil.getBeanTableName(P_SchedulerHistoryLog.class)), indexdoc);
	}
	
	/**
	 * Builds indexes for the ETL node instance and node history collections in the named log
	 * database, plus the task queue collection in the system database.
	 */
	public static void createETLLogIndexs(String etldbName) {
		if(!AppContext.getDataInMongo()) {
			return;
		}
		MongoDatabase etldb = MongoUtil.getLogMongoClient().getDatabase(etldbName);
		// Only the ETL database is checked, so the task queue index at the end is created whenever
		// this database is empty, whatever state the system database is in.
		if(etldb.listCollections().first()!=null) {//已有集合，不更新索引
			return;
		}
		
		
		
		//开始创建索引
		Document indexdoc = null;
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("transactionId", 1);
		indexdoc.put("startTime", 1);
		indexdoc.put("processId", 1);
		indexdoc.put("pNodeId", 1);
		indexdoc.put("pNodeType", 1);
		indexdoc.put("startDate", 1);
		indexdoc.put("currentStatus", 1);
		indexdoc.put("targetId", 1);
		indexdoc.put("runServerId", 1);		
		indexdoc.put("endExecutionFlag", 1);
		indexdoc.put("resultCode", 1);
		indexdoc.put("processOwners", 1);
				
		// Collection names in this method are literals instead of being derived from model
		// classes.
		MongoUtil.createIndexs(etldb.getCollection("P_ETLProcessNodeInstance"), indexdoc);
		
		// A fresh Document per collection keeps each field set separate.
		indexdoc = new Document();
		indexdoc.put("apiId", 1);
		indexdoc.put("transactionId", 1);
		indexdoc.put("startTime", 1);
		indexdoc.put("processId", 1);
		indexdoc.put("pNodeType", 1);
		MongoUtil.createIndexs(etldb.getCollection("P_ETLProcessNodeHistory"), indexdoc);
		
		indexdoc = new Document();
		indexdoc.put("applicationId", 1);
		indexdoc.put("transactionId", 1);
		indexdoc.put("status", 1);
		indexdoc.put("createTime", 1);
		indexdoc.put("processId", 1);
		indexdoc.put("processName", 1);
		indexdoc.put("taskLevel", 1);
		
				
		// Uses getMongoClient and the system database name rather than the log client, so this
		// index set lands outside etldb.
		MongoUtil.createIndexs(MongoUtil.getMongoClient().getDatabase(AppContext.getSystemMongoDbName()).getCollection("P_ETLProcessTaskQueue"), indexdoc);
		
		LogUtil.info("创建ETL表的索引结束");
	}
	
	/**
	 * 每次服务启动时，进行系统表索引的检查
	 */
	public static void startAndCheckSystemDbIndexs() {
		// System tables go through the main client and tester tables through the log client; each
		// path returns on its own when its database already has collections.
		createSysteTableIndexs(AppContext.getSystemMongoDbName(),AppContext.getApiPortalDbName());
		createTestDbLogIndexs(AppContext.getSystemTesterDbName());
	}
		
	/**
	 * 创建系统表的索引
	 * 
	 * @param sysDbName 系统库名称
	 * @param apiPortalDbName API门户库名称
	 */
	private static void createSysteTableIndexs(String sysDbName,String apiPortalDbName) {
		// The same main client that createETLLogIndexs uses for the task queue collection.
		MongoDatabase sysdb = MongoUtil.getMongoClient().getDatabase(sysDbName);
		if(sysdb.listCollections().first()!=null) {//已有集合，不更新索引
			return;
		}
		Document indexdoc = null;
		
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("configId", 1);
		indexdoc.put("beanId", 1);
		indexdoc.put("categoryId", 1);
		indexdoc.put("tags", 1);
		indexdoc.put("mapUrl", 1);
		indexdoc.put("version", 1);
		indexdoc.put("processId", 1);
		indexdoc.put("modelId", 1);
		indexdoc.put("sqlConfigId", 1);
		indexdoc.put("createTime", 1);
		indexdoc.put("viewId", 1);
		indexdoc.put("methodType", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class)), indexdoc);
		
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("beanId", 1);
		indexdoc.put("classPath", 1);
		indexdoc.put("interfaces", 1);
		indexdoc.put("beanType", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_BeanConfigEntry.class)), indexdoc);

		//代码库索引
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("beanId", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_CodeRepositoryEntry.class)), indexdoc);
		
		//用户信息
		indexdoc = new Document();
		indexdoc.put("userId", 1);
		indexdoc.put("departmentCode", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_OrgPersonsEntry.class)), indexdoc);
		
		//SQL
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("configId", 1);
		indexdoc.put("modelId", 1);
		indexdoc.put("codeType", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_RdbSqlConfigEntry.class)), indexdoc);
		//model
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("modelId", 1);
		indexdoc.put("modelType", 1);
		indexdoc.put("dbType", 1);
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_ModelConfigEntry.class)), indexdoc);
		
		//消息
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("fromUserId", 1);
		indexdoc.put("sendtoUserId", 1);
		indexdoc.put("readFlag", 1);		
		MongoUtil.createIndexs(sysdb.getCollection(BeanUtil.getBeanTableName(P_WarningMessageEntry.class)), indexdoc);
		//垃圾箱
		indexdoc = new Document();
		indexdoc.put("appId", 1);
		indexdoc.put("beanId", 1);
		indexdoc.put("id", 1);	
		// The recycle bin collection is named by RecycleDocUtil.TRASH_COLLECTION_NAME instead of a
		// model class.
		MongoUtil.createIndexs(sysdb.getCollection(RecycleDocUtil.TRASH_COLLECTION_NAME), indexdoc);
		LogUtil.info("创建系统表的索引结束");
	}	
	 
	/**
	 * 创建测试平台库中集合的索引
	 * 
	 * @param testerDbName 测试库名称
	 */
	private static void createTestDbLogIndexs(String testerDbName) {
		// Tester collections are reached through the log client, unlike the system tables above.
		MongoDatabase testerDb = MongoUtil.getLogMongoClient().getDatabase(testerDbName);
		if(testerDb.listCollections().first()!=null) {//已有集合，不更新索引
			return;
		}
		Document indexdoc = null;
		
		indexdoc = new Document();
		indexdoc.put("url", 1);
		indexdoc.put("methodType", 1);
		indexdoc.put("serviceId", 1);
		indexdoc.put("creator", 1);
		MongoUtil.createIndexs(testerDb.getCollection(BeanUtil.getBeanTableName(P_TestServiceConfig.class)), indexdoc);
		
		indexdoc = new Document();
		indexdoc.put("url", 1);
		indexdoc.put("methodType", 1);
		indexdoc.put("serviceId", 1);
		indexdoc.put("creator", 1);
		// The service log collection gets the same four fields, in the same order, as the service
		// config collection.
		MongoUtil.createIndexs(testerDb.getCollection(BeanUtil.getBeanTableName(P_TestServiceLogEntry.class)), indexdoc);
		
		indexdoc = new Document();
		indexdoc.put("reportId", 1);
		indexdoc.put("serviceId", 1);
		indexdoc.put("testPlanId", 1);
		indexdoc.put("testCaseId", 1);
		MongoUtil.createIndexs(testerDb.getCollection(BeanUtil.getBeanTableName(P_TestReportDetailsEntry.class)), indexdoc);
		
		indexdoc = new Document();
		indexdoc.put("testPlanId", 1);
		indexdoc.put("testCaseId", 1);
		indexdoc.put("serviceId", 1);
		MongoUtil.createIndexs(testerDb.getCollection(BeanUtil.getBeanTableName(P_TestCaseMapTestPlan.class)), indexdoc);
		
		
		LogUtil.info("创建测试表的索引结束");
	}

}
