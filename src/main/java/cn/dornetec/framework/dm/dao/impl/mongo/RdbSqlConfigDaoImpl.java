/*
 * Stores and looks up SQL configuration entries in a MongoDB collection, with list, lookup,
 * delete, existence-check, paging, count and save operations. Lookups by configId go through
 * RdbSqlConfigCache first and fill it on a miss. Each delete and save path removes that configId's
 * cache entry, so the next lookup reloads from the collection. Deletes first copy the affected
 * documents to the recycle bin through moveToTrash, tagged as SQL type, and only then remove them.
 * Saving fills blank code with a starter template chosen by codeType and, for java code, removes
 * the configId entry from BeanCacheUtil.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
*
* SQL配置操作实现类
*
**/
@BeanConfig(appId = "core", beanId = "RdbSqlConfigDao", beanName = "SQL配置操作类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class RdbSqlConfigDaoImpl extends MongoBaseDao<P_RdbSqlConfigEntry> implements IRdbSqlConfigDao {

	@Override
	public List<P_RdbSqlConfigEntry> listByModelId(String modelId) throws Exception {
		// The regex on modelId is only a coarse pre-filter, because modelId can hold a list of
		// ids. A hit for "ab" also matches "abc", so the loop below keeps only entries whose split
		// modelId list contains the exact id.
		Bson filter = Filters.regex("modelId", modelId);
		List<P_RdbSqlConfigEntry> returnModels = new ArrayList<P_RdbSqlConfigEntry>();
		List<P_RdbSqlConfigEntry> sqlConfigs = MongoUtil.listBeans(getCollection(), filter, P_RdbSqlConfigEntry.class);
		for (P_RdbSqlConfigEntry sqlConfig : sqlConfigs) {
			if (CommonUtil.splitAsList(sqlConfig.getModelId()).contains(modelId)) {
				returnModels.add(sqlConfig);
			}
		}
		return returnModels;
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByAppId(String appId) throws Exception {
		Bson filter = Filters.eq("appId", appId);
		return MongoUtil.listBeans(getCollection(), filter, P_RdbSqlConfigEntry.class);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByBeanId(String beanId) throws Exception {
		// beanId is matched as a regular expression, so entries whose beanId merely contains a
		// match are returned too, not only exact matches.
		Bson filter = Filters.regex("beanId", beanId);
		return MongoUtil.listBeans(getCollection(), filter, P_RdbSqlConfigEntry.class);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_RdbSqlConfigEntry.class);
	}

	@Override
	public P_RdbSqlConfigEntry getByConfigId(String configId) throws Exception {
		// Several entries can share one configId, for example one per database type or per
		// permission set, and the whole list is cached under that configId.
		List<P_RdbSqlConfigEntry> sqlConfigs = RdbSqlConfigCache.getRdbSqlConfigFromCache(configId);// 获取缓存
		if (sqlConfigs == null) {// 缓存中没有
			Bson filter = Filters.eq("configId", configId);
			sqlConfigs = MongoUtil.listBeans(getCollection(), filter, P_RdbSqlConfigEntry.class);
			// An empty result returns null without caching anything, so a configId that is absent
			// is queried again on every call.
			if (sqlConfigs.size() == 0) {
				return null;
			}
			RdbSqlConfigCache.addRdbSqlConfigToCache(configId, sqlConfigs);
		}

		List<P_RdbSqlConfigEntry> returnSqlConfigs = new ArrayList<P_RdbSqlConfigEntry>();
		// First narrowing step: keep entries whose type is "*" or equals the current database
		// type, ignoring case. With entries of type mysql, oracle and * and a current type of
		// mysql, the mysql and * entries remain.
		if (sqlConfigs.size() > 1) {// 集合里面有多条记录，根据数据库类型，先判断对应类型的SQL
			// The current type is read from the connection returned by RdbUtil.getConnection().
			String currentDbType = RdbUtil.getDbType(RdbUtil.getConnection());// 获取当前数据库类型
			for (P_RdbSqlConfigEntry configObj : sqlConfigs) {
				if (configObj.getType().equals("*")) {// 应用于全部类型数据
					returnSqlConfigs.add(configObj);
				} else if (configObj.getType().equalsIgnoreCase(currentDbType)) {
					returnSqlConfigs.add(configObj);
				}
			}
			// When no entry matched, the full list is kept, so get(0) below still has an entry to
			// return.
			if (returnSqlConfigs.size() > 0) {
				sqlConfigs = returnSqlConfigs;
			}

		}
		// 判断权限和其它条件了，为后续扩展用
		if (sqlConfigs.size() > 1) {
			// Second narrowing step: the first entry whose comma-separated permissionIds share an
			// id with the user's permission ids wins. Failing that, the first entry with blank
			// permissionIds wins. Otherwise control falls through to the first remaining entry.
			List<String> userPermissionIds = AppContext.getUserContext().getPermissionId();// 取用户的权限Id
			for (P_RdbSqlConfigEntry configObj : sqlConfigs) {
				// 检查用户是否有这个SQL的访问权限
				String sqlConfigPermissionIds = configObj.getPermissionIds();// 取配置的权限Id
				if (StringUtils.isNotBlank(sqlConfigPermissionIds)) { // 有配置权限Id
					List<String> sqlConfigPermissionIdsList = CommonUtil.splitAsList(sqlConfigPermissionIds, ",");
					if (CommonUtil.hasCommonMembers(userPermissionIds, sqlConfigPermissionIdsList)) { // 同时在用户和配置的权限里面出现
																										// 就是有权限
						return configObj;
					}
				}
			}
			for (P_RdbSqlConfigEntry configObj : sqlConfigs) {
				// 检查用户是否有这个SQL的访问权限
				String sqlConfigPermissionIds = configObj.getPermissionIds();// 取配置的权限Id
				if (StringUtils.isBlank(sqlConfigPermissionIds)) { // #无权限Id
					return configObj;
				}
			}

		}
		// Reached with a single entry, or when several remain and none passed the permission
		// checks; the first one is then returned regardless of permissions.
		return sqlConfigs.get(0);
	}

	@Override
	public P_RdbSqlConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_RdbSqlConfigEntry.class);
	}

	@Override
	public int deleteByConfigId(String configId) throws Exception {
		Bson filter = Filters.eq("configId", configId);
		// Trashing must run before the delete, because moveToTrash queries the collection with the
		// same filter and would find nothing once the documents are gone.
		moveToTrash(filter, null);
		RdbSqlConfigCache.removeRdbSqlConfigFromCache(configId);
		return MongoUtil.deleteByFilters(getCollection(), filter);
	}

	@Override
	public int delete(P_RdbSqlConfigEntry obj) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		// The bean passed in is converted to a document and trashed as given, not reloaded from
		// the collection.
		docs.add(DocumentUtil.bean2Doc(obj));
		moveToTrash(null, docs);
		RdbSqlConfigCache.removeRdbSqlConfigFromCache(obj.getConfigId());
		return MongoUtil.deleteByBean(getCollection(), obj);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// The documents are loaded before deleting so their configIds can be evicted from the
		// cache and the documents themselves trashed.
		List<Document> docs = MongoUtil.listDocsByIds(getCollection(), ids);
		for (Document doc : docs) {
			RdbSqlConfigCache.removeRdbSqlConfigFromCache(doc.getString("configId"));
		}
		moveToTrash(null, docs);
		return MongoUtil.deleteByIds(getCollection(), ids);
	}

	/**
	 * 保存到垃圾桶
	 * 
	 * @param filter
	 * @param docs
	 * @throws Exception
	 */
	private void moveToTrash(Bson filter, List<Document> docs) throws Exception {
		// Callers pass exactly one of filter or docs. A non-null filter replaces docs with the
		// query result, then each document is tagged with the SQL trash type and added to the
		// recycle bin.
		if (filter != null) {
			docs = MongoUtil.listDocs(getCollection(), filter);
		}
		for (Document trashDoc : docs) {
			trashDoc.put(RecycleDocUtil.TRASH_TYPE, RecycleDocUtil.Type_SQL);
			RecycleDocUtil.add(trashDoc); // 加入到垃圾桶
		}
	}

	@Override
	public boolean isExistConfigId(String configId, String id) throws Exception {
		Document doc = null;
		// A blank id means a new entry, so any document with this configId counts as a duplicate.
		// When editing, the entry's own id is excluded, so resaving an unchanged configId is not
		// reported as existing.
		if (StringUtils.isBlank(id)) { // 判断是否新增
			doc = MongoUtil.getDoc(getCollection(), Filters.eq("configId", configId));
		} else { // 编辑
			Bson filter = Filters.eq("configId", configId);
			filter = Filters.and(filter, Filters.ne("id", id)); // 不等于
			doc = MongoUtil.getDoc(getCollection(), filter);
		}
		if (doc == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public IBasePageBean<P_RdbSqlConfigEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public Document save(P_RdbSqlConfigEntry obj) throws Exception {
		// The cache entry is evicted and a commit-history record keyed by the entry id under "sql"
		// is added before the defaults are filled in and the save happens.
		RdbSqlConfigCache.removeRdbSqlConfigFromCache(obj.getConfigId());
		CommitHistoryUtil.add(obj.getId(), "sql", obj);
		String code = obj.getSql();
		String codeType = obj.getCodeType();
		if (StringUtils.isBlank(code)) {
			// codeType must be non-null here and again at the java check below. Matching is
			// case-sensitive ("SQL" is upper case, the others lower case), and an unrecognised
			// type leaves the code blank.
			if (codeType.equals("js")) {
				code = "function run(){\r\n"
						+ "    var conn=RdbUtil.getConnection(\"default\"); //获取数据源\r\n"
						+ "    var userId=RequestUtil.getString(\"userId\"); //从http中取参数\r\n" + "    \r\n"
						+ "    //执行sql\r\n"
						+ "    var sql=\"select * from tableName where userId=?\";\r\n"
						+ "    var datadoc=RdbUtil.getDoc(conn,sql,userId); //通过?号传参数到sql中可以防止sql注入\r\n"
						+ "    \r\n" + "    //返回一个doc对像\r\n" + "    var doc=new Document();\r\n"
						+ "    doc.put(\"state\",true);\r\n" + "    doc.put(\"data\",datadoc);\r\n"
						+ "    return doc;\r\n" + "}";
			} else if (codeType.equals("java")) {
				// The template's package comes from the lowercased appId and its class name is the
				// configId, so the configId has to be a valid Java identifier for the template to
				// compile.
				code = new StringBuilder().append("package cn.dornetec.userapp.")
						.append(obj.getAppId().toLowerCase()).append(";\r\n").append("\r\n")
						.append("import org.bson.Document;\r\n").append("import java.sql.*;\r\n")
						.append("import java.util.*;\r\n").append("import org.apache.commons.lang3.*;\r\n")
						.append("import cn.dornetec.framework.core.context.*;\r\n")
						.append("import cn.dornetec.framework.core.util.*;\r\n")
						.append("import cn.dornetec.framework.core.util.db.rdb.*;\r\n")
						.append("import cn.dornetec.framework.core.util.db.mongo.*;\r\n")
						.append("import cn.dornetec.framework.view.base.DocAndView;\r\n").append("\r\n")
						.append("public class ").append(obj.getConfigId()).append("{\r\n")
						.append("\t\r\n")
						.append("    public Document run() throws Exception{\r\n")
						.append("        Document doc=new Document();\r\n")
						.append("        Connection conn=RdbUtil.getConnection(\"default\");//获取一个数据源\r\n")
						.append("        String userId=RequestUtil.getString(\"userId\");//从http请求中获取参数\r\n")
						.append("        String sql=\"select * from bpm_orguserlist where userid=?\";//组成sql并用?号代替变量\r\n")
						.append("        Document dataDoc=RdbUtil.getDoc(conn,sql,userId);//执行sql并传入变量参数\r\n")
						.append("        doc.put(\"state\",false);\r\n")
						.append("        doc.put(\"errcode\",0);\r\n")
						.append("        doc.put(\"data\",dataDoc);//返回数据\r\n")
						.append("        return doc;\r\n").append("    }\r\n").append("\r\n")
						.append("}")
						.toString();
			} else if (codeType.equals("shell")) {
				code = "cmd\r\n" + "/c\r\n" + "echo\r\n" + "hello word";
			} else if (codeType.equals("python")) {
				code = "# coding=utf-8\r\n" + "from sys import argv\r\n" + "num1 = argv[1]\r\n"
						+ "num2 = argv[2]\r\n" + "sum = int(num1) + int(num2)\r\n" + "print (sum)";
			} else if (codeType.equals("SQL")) {
				// With dynamicFlag set, a JavaScript template builds the statement and returns it
				// under "sql"; otherwise a static statement with a #{id} placeholder is used.
				if (obj.getDynamicFlag()) {
					code = "function run(){\r\n" + "    var keyword=RequestUtil.getString(\"keyword\",true); //true可以防止sql注入\r\n" + "    var sqlWhere=\"where status='1' \";\r\n" + "    if(keyword!=\"\"){\r\n" + "        sqlWhere+=\" and userId like '%\"+keyword+\"%' \";\r\n" + "    }\r\n" + "    var sql=\"select * from table \"+sqlWhere;\r\n" + "    \r\n" + "    //返回一个document对像\r\n" + "    var doc=new Document();\r\n" + "    doc.put(\"sql\",sql); //返回需要执行的sql语句\r\n" + "    doc.put(\"countSql\",\"\");//只有在分页查询时才需要返回\r\n" + "    return doc;\r\n" + "}";
				} else {
					code = "select * from table where id=#{id}";
				}

			}

			obj.setSql(code); // 默认代码
		}

		// For java code the BeanCacheUtil entry for the configId is removed on every save, whether
		// or not a template was filled in.
		if (codeType.equals("java")) {// 源码重新编译
			BeanCacheUtil.remove(obj.getConfigId());// 清除缓存
		}

		return MongoUtil.save(getCollection(), obj);
	}

	@Override
	public long getCountByAppIdAndCategoryId(String appId, String categoryId) throws Exception {
		// Counts entries matching both categoryId and appId.
		Bson filter = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("appId", appId));
		return MongoUtil.getCount(getCollection(), filter);
	}

}
