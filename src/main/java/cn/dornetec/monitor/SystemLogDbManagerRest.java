/*
 * Serves two GET endpoints over the log MongoDB client, each listing only databases whose
 * lowercased name contains "apilog". The select endpoint returns bare name documents sorted by
 * dbName. The list endpoint delegates to listAllLogDb, which adds size, object count and a current
 * flag for each database, then wraps the rows with a total. Both read the server's database list
 * afresh on every call and keep no state between requests.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.CommandResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "SystemLogDbManagerRest", beanName = "系统日志库管理API", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class SystemLogDbManagerRest {
	@RestConfig(configName = "列出所有日志库", method = "GET", url = "/rest/core/monitor/logdb/select")
	public DocAndView listLogDbForSelect() throws Exception {
		List<Document> docs = new ArrayList<Document>();
		String logDbName = ConfigUtil.getLocalConfig("spring.data.mongodb.log.database");
		if (StringUtils.isBlank(logDbName)) {
			logDbName = AppContext.getSystemLogDbName();
		}
		List<String> allDbNames = MongoUtil.getLogMongoClient().getDatabaseNames();
		for (String dbName : allDbNames) {
			// The match ignores case, so a database named "SysAPILog" is kept while "admin" or
			// "local" is skipped.
			if (dbName.toLowerCase().contains("apilog")) {
				Document doc = new Document();
				doc.put("dbName", dbName);
				docs.add(doc);
			}
		}
		// Sorts the collected documents in memory by their dbName key before they are rendered as
		// JSON.
		DocumentsSortUtil.sort(docs, false, "dbName");
		return ViewUtil.getJsonView(docs);
	}

	@RestConfig(configName = "列出所有日志库", method = "GET", url = "/rest/core/monitor/logdb/list")
	public DocAndView listAllLogDbByPage() throws Exception {
		// No paging is applied: every matching database goes into rows, and total is just that
		// list's size, so a single page holds them all.
		List<Document> docs = listAllLogDb();
		Document returndoc = new Document();
		returndoc.put("rows", docs);
		returndoc.put("total", docs.size());
		return ViewUtil.getJsonView(returndoc);
	}

	private List<Document> listAllLogDb() throws Exception {
		List<Document> docs = new ArrayList<Document>();
		List<String> allDbNames = MongoUtil.getLogMongoClient().getDatabaseNames();
		for (String dbName : allDbNames) {
			if (dbName.toLowerCase().contains("apilog")) {
				// Each matching database costs one dbStats command on the log client, so response
				// time grows with the number of apilog databases.
				CommandResult commandResult = MongoUtil.getLogMongoClient().getDB(dbName).getStats();
				Document doc = new Document();
				doc.put("dbName", dbName);
				// storageSize and objects are copied straight from the dbStats result, keeping
				// whatever numeric type the command returned.
				doc.put("dbSize", commandResult.get("storageSize"));
				doc.put("count", commandResult.get("objects"));
				// Only an exact, case-sensitive match with the system log database name sets
				// current to true; if that name lacks "apilog", no row is marked.
				if (dbName.equals(AppContext.getSystemLogDbName())) {
					doc.put("current", true);
				} else {
					doc.put("current", false);
				}
				docs.add(doc);
			}
		}
		return docs;
	}
}
