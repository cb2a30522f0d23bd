package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.framework.core.util.db.jsondb.driver.DorneTecMongoCollection;
import cn.dornetec.framework.core.util.db.jsondb.driver.DorneTecMongoDatabase;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * 描述: mongodb的操作工具类
 */
public class MongoUtil {

	/**
	 * 获取默认的MongoClient对象
	 * 
	 * @return
	 */
	public static MongoClient getMongoClient() {
		return MongoDataSource.getMongoClient();
	}

	/**
	 * 根据configId获取MongoClient
	 * 
	 * @param configId
	 * @return
	 */
	public static MongoClient getMongoClient(String configId) {
		return MongoDataSource.getMongoClient(configId);
	}

	/**
	 * 获取日志的MongoClient
	 * 
	 * @return
	 */
	public static MongoClient getLogMongoClient() {
		return MongoDataSource.getMongoClient(MongoDataSource.LOGCLIENT);
	}

	/**
	 * 根据缩写的库名获取其在mongodb中的真实名称
	 * 
	 * @param dbName
	 * @return
	 */
	public static String getDbName(String dbName) {
		// Aliases match case-insensitively, and a blank name resolves to the system database. Any
		// other name, including ESBDB, is returned unchanged, so real database names can be passed
		// through.
		if (StringUtils.isBlank(dbName) || dbName.equalsIgnoreCase("SYSDB")) {
			dbName = AppContext.getSystemMongoDbName();
		} else if (dbName.equalsIgnoreCase("ORGDB")) {
			dbName = AppContext.getOrgMongoDbName();
		} else if (dbName.equalsIgnoreCase("LOGDB")) {
			dbName = AppContext.getSystemLogDbName();
		} else if (dbName.equalsIgnoreCase("APIPORTALDB")) {
			dbName = AppContext.getApiPortalDbName();
		} else if (dbName.equalsIgnoreCase("OPENAPIDB")) {
			dbName = AppContext.getOpenApiDbName();
		} else if (dbName.equalsIgnoreCase("TESTERDB")) {
			dbName = AppContext.getSystemTesterDbName();
		} else if (dbName.equalsIgnoreCase("ESBDB")) {
			// ESBDB保持原名不变
		} else if (dbName.equalsIgnoreCase("ETLDB")) {
			dbName = AppContext.getSystemETLDbName();
		} else if (dbName.equalsIgnoreCase("PUBLICDB")) {
			dbName = AppContext.getSystemPublicDbName();
		} else if (dbName.equalsIgnoreCase("MQDB")) {
			dbName = AppContext.getSystemMqDbName();
		}
		return dbName;
	}

	/**
	 * 根据缩写的库名获取mongodb的真实库对象
	 * 
	 * @param dbName
	 * @return
	 */
	public static MongoDatabase getDB(String dbName) {
		// In JSON store mode a new DorneTecMongoDatabase is returned on every call and dbName is
		// not used.
		if (AppContext.getDataInMongo()) {
			return MongoUtil.getDB(MongoUtil.getMongoClient(), getDbName(dbName));
		} else {
			return new DorneTecMongoDatabase();
		}
	}

	/**
	 * 根据dbName获取对应MongoClient中的mongodb库对象
	 * 
	 * @param client
	 * @param dbName
	 * @return
	 */
	public static MongoDatabase getDB(MongoClient client, String dbName) {
		// A blank name yields null in both store modes.
		if (StringUtils.isNotBlank(dbName)) {
			if (AppContext.getDataInMongo()) {
				// The name is resolved here as well, so both aliases and real names may be passed
				// in.
				return client.getDatabase(getDbName(dbName));
			} else {
				return new DorneTecMongoDatabase();
			}
		} else {
			return null;
		}
	}

	/**
	 * 根据dbName和collName获取mongoDbCollection对象
	 * 
	 * @param dbName
	 * @param collName
	 * @return
	 */
	public static MongoCollection<Document> getCollection(String dbName, String collName) {
		if (AppContext.getDataInMongo()) {
			return MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, collName);
		} else {
			DorneTecMongoCollection cloudMongoCollection = new DorneTecMongoCollection();
			cloudMongoCollection.collectionName = collName;
			cloudMongoCollection.dbName = dbName;
			return cloudMongoCollection;
		}

	}

	/**
	 * 根据dbName和collName，获取MongoClient中对应的MongoCollection对象
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @return
	 */
	public static MongoCollection<Document> getCollection(MongoClient client, String dbName, String collName) {
		// A blank collName yields null in both modes. A blank dbName yields null only in MongoDB
		// mode; in JSON mode dbName is stored as given, without alias resolution.
		if (StringUtils.isBlank(collName)) {
			return null;
		}
		if (AppContext.getDataInMongo()) {
			if (StringUtils.isBlank(dbName)) {
				return null;
			}
			return MongoUtil.getDB(client, dbName).getCollection(collName);
		} else {
			DorneTecMongoCollection cloudMongoCollection = new DorneTecMongoCollection();
			cloudMongoCollection.collectionName = collName;
			cloudMongoCollection.dbName = dbName;
			return cloudMongoCollection;
		}
	}

	/**
	 * 获取一个新的PageBean对象
	 * 
	 * @param clazz
	 * @return
	 */
	public static <T> IBasePageBean<T> getPageBean(Class<T> clazz) {
		// clazz only fixes the type parameter; the bean is looked up by the name "PageBean".
		return (IBasePageBean<T>) BeanFactory.getBean("PageBean");
	}

	/**
	 * 列出给定dbName在默认MongoClient下所有的mongodb的collection
	 * 
	 * @param dbName
	 * @return
	 */
	public static List<Document> listAllTables(String dbName) {
		return listAllTables(MongoUtil.getMongoClient(), dbName);
	}

	/**
	 * 依据dbName和MongoClient，列出其下所有的collection信息
	 * 
	 * @param client
	 * @param dbName
	 * @return
	 */
	public static List<Document> listAllTables(MongoClient client, String dbName) {
		// In JSON store mode client and dbName are not used.
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.listAllTables();
		}
		List<Document> tableList = new ArrayList<Document>();
		MongoIterable<String> colls = MongoUtil.getDB(client, dbName).listCollectionNames();
		Iterator<String> itor = colls.iterator();
		while (itor.hasNext()) {
			String tableName = itor.next();
			Document doc = new Document();
			// Rows mimic a table listing: the type is always "table" and remarks repeats the name.
			doc.put("tableName", tableName);
			doc.put("tableType", "table");
			doc.put("remarks", tableName);
			tableList.add(doc);
		}
		return tableList;
	}

	/**
	 * 获取MongoClient中所有的dbNames
	 * 
	 * @return
	 */
	public static List<String> getAllDBNames() {
		return MongoUtil.getAllDBNames(MongoUtil.getMongoClient());
	}

	/**
	 * 获取MonogoClient的所有dbNames
	 * 
	 * @param client
	 * @return
	 */
	public static List<String> getAllDBNames(MongoClient client) {
		List<String> dbNames = new ArrayList<String>();
		// In JSON store mode the result is an empty list, never null.
		if (!AppContext.getDataInMongo()) {
			return dbNames;
		}
		MongoIterable<String> s = client.listDatabaseNames();
		Iterator<String> itor = s.iterator();
		while (itor.hasNext()) {
			dbNames.add(itor.next());
		}
		return dbNames;
	}

	/**
	 * 删除给定dbName的数据库
	 * 
	 * @param dbName
	 */
	public static void dropDB(String dbName) {
		MongoUtil.getDB(dbName).drop();
	}

	/**
	 * 删除给定MongoClient中给定dbName的数据库
	 * 
	 * @param client
	 * @param dbName
	 */
	public static void dropDB(MongoClient client, String dbName) {
		MongoUtil.getDB(client, dbName).drop();
	}

	/**
	 * 获取给定mc作用域内的document总数
	 * 
	 * @param mc
	 * @return
	 */
	public static int getCount(MongoCollection<Document> mc) {
		if (AppContext.getDataInMongo()) {
			// Counts matching documents on the server; the long result is narrowed to int. The
			// JSON branch loads every document to count them.
			return (int) mc.countDocuments();
		} else {
			return JsonDbUtil.findAllDocs(mc).size();
		}
	}

	/**
	 * 获取给定mc在给定filters条件下的document总数
	 * 
	 * @param mc
	 * @param filters
	 * @return
	 */
	public static int getCount(MongoCollection<Document> mc, Bson filters) {
		int count = 0;
		if (AppContext.getDataInMongo()) {
			count = (int) mc.countDocuments(filters);
		} else {
			count = JsonDbUtil.getCount(mc, filters);
		}
		return count;
	}

	/**
	 * 获取给定dbName和collName所对应的collection中的总数
	 * 
	 * @param dbName
	 * @param collName
	 * @return
	 */
	public static int getCount(String dbName, String collName) {
		if (AppContext.getDataInMongo()) {
			return MongoUtil.getCount(MongoUtil.getMongoClient(), dbName, collName);
		} else {
			return JsonDbUtil.getCount(MongoUtil.getCollection(dbName, collName));
		}
	}

	/**
	 * 获取给定dbName和collName所对应的collection中的总数
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @return
	 */
	public static int getCount(MongoClient client, String dbName, String collName) {
		int count = 0;
		if (AppContext.getDataInMongo()) {
			count = (int) MongoUtil.getDB(client, dbName).getCollection(collName).countDocuments();
		} else {
			count = JsonDbUtil.getCount(MongoUtil.getCollection(dbName, collName));
		}
		return count;
	}

	/**
	 * 获取给定dbName和collName所对应的collection中，跟filters匹配的总数
	 * 
	 * @param dbName
	 * @param collName
	 * @param filters
	 * @return
	 */
	public static int getCount(String dbName, String collName, Bson filters) {
		return MongoUtil.getCount(MongoUtil.getMongoClient(), dbName, collName, filters);
	}

	/**
	 * 获取MongoClient中给定dbName及其collName，在跟filters匹配的条件下的总数
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param filters
	 * @return
	 */
	public static int getCount(MongoClient client, String dbName, String collName, Bson filters) {
		int count = 0;
		if (AppContext.getDataInMongo()) {
			count = (int) MongoUtil.getDB(client, dbName).getCollection(collName).countDocuments(filters);
		} else {
			count = JsonDbUtil.getCount(MongoUtil.getCollection(dbName, collName), filters);
		}
		return count;
	}

	/**
	 * 删除给定dbName中的collection
	 * 
	 * @param dbName
	 * @param collName
	 */
	public static void dropCollection(String dbName, String collName) {
		MongoUtil.getDB(dbName).getCollection(collName).drop();
	}

	/**
	 * 删除MongoClient中给定dbName中的collection
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 */
	public static void dropCollection(MongoClient client, String dbName, String collName) {
		MongoUtil.getDB(client, dbName).getCollection(collName).drop();
	}

	/**
	 * 根据bean对象数据保存到给定的mc中
	 * 
	 * @param mc
	 * @param beanobj
	 * @return
	 * @throws Exception
	 */
	public static <T> Document save(MongoCollection<Document> mc, T beanobj) throws Exception {
		Document doc = DocumentUtil.bean2Doc(beanobj, false);
		return save(mc, doc);
	}

	/**
	 * 获取dbName和collName对应的期望保存的对象，保存成功后，返回保存的数据对象
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static Document save(MongoClient client, String dbName, String collName, Document doc) throws Exception {
		return save(getCollection(client, dbName, collName), doc);
	}

	/**
	 * 获取dbName和collName对应的期望保存的对象，保存成功后，返回保存的数据对象
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param doc
	 * @param insertOrUpdateFlag 返回保存的时候，是更新了，还是插入了，也可能不保存
	 * @param conflictFlag       保存方式 1:存在则更新否则新增，2:只更新已有记录，3:只新增不覆盖已有记录
	 * @return
	 * @throws Exception
	 */
	public static Document save(MongoClient client, String dbName, String collName, Document doc,
			StringBuilder insertOrUpdateFlag, int conflictFlag) throws Exception {
		return save(getCollection(client, dbName, collName), doc, insertOrUpdateFlag, conflictFlag);
	}

	/**
	 * 获取dbName和collName对应的期望保存的对象，保存成功后，返回保存的数据对象
	 * 
	 * @param dbName
	 * @param collName
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static Document save(String dbName, String collName, Document doc) throws Exception {
		return save(getCollection(MongoUtil.getMongoClient(), dbName, collName), doc);
	}

	/**
	 * 将doc对象保存到给定的mc中
	 * 
	 * @param mc
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static Document save(MongoCollection<Document> mc, Document doc) throws Exception {
		// Mode 1 (update if present, else insert) with no outcome flag.
		return save(mc, doc, null, 1);
	}

	/**
	 * 默认通过id为过滤条件
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static Bson getIdFilters(String id) throws Exception {
		// Matches the application "id" field, not MongoDB's "_id". Every id-based lookup, delete
		// and save goes through this filter.
		return Filters.eq("id", id);
	}

	/**
	 * 将doc对象保存到给定的mc中
	 * 
	 * @param mc
	 * @param doc
	 * @param insertOrUpdateFlag 返回保存的时候，是更新了，还是插入了，还是跳过了
	 * @param conflictFlag       保存方式 1:存在则更新否则新增，2:只更新已有记录，3:只新增不覆盖已有记录
	 * @return
	 * @throws Exception
	 */
	public static Document save(MongoCollection<Document> mc, Document doc, StringBuilder insertOrUpdateFlag,
			int conflictFlag) throws Exception {
		// In JSON store mode the insert/update decision is left to JsonDbUtil.saveDoc;
		// conflictFlag and insertOrUpdateFlag are not used and nothing is appended to the flag.
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.saveDoc(mc, doc);
		}
		// Upsert stays on even though existence was checked just above, so an update aimed at an
		// id that no longer matches still writes the document instead of doing nothing.
		UpdateOptions options = new UpdateOptions();
		options.upsert(true);
		BasicDBObject updateObj = new BasicDBObject();
		// The id is read before the object id is removed, and all lookups below use the
		// application "id" field, not MongoDB's "_id".
		String id = DocumentUtil.getDocumentId(doc);
		DocumentUtil.removeDocumentObjectId(doc);
		boolean isNewDoc = false;
		// A blank id always means insert: a fresh id is generated and written into doc, so the
		// caller sees it in the returned document.
		if (StringUtils.isBlank(id)) {
			// 新增就生成新主键
			String newId = DocumentUtil.getNewDocumentId();
			doc.put("id", newId);
			isNewDoc = true;
		} else {
			// 查询看看是新增还是修改，有就是修改，否则就是新增
			Document oldDoc = mc.find(MongoUtil.getIdFilters(id)).first();
			if (oldDoc == null) {
				isNewDoc = true;
			}
		}
		// Codes appended to insertOrUpdateFlag are "1" inserted, "2" updated, "3" skipped. The
		// builder is only appended to, so reusing one builder across calls concatenates the codes.
		if (!isNewDoc) {
			// 不覆盖已有记录时，直接返回
			if (conflictFlag == 3) {
				if (insertOrUpdateFlag != null) {
					insertOrUpdateFlag.append("3");
				}
				return doc;
			}
			// Runs before the $set is built from doc, so any values it fills become part of the
			// update.
			DocumentUtil.setDocCoreDefaultValue(doc, false);
			// $set replaces only the fields present in doc; stored fields missing from doc keep
			// their values.
			updateObj.put("$set", doc);
			mc.updateOne(MongoUtil.getIdFilters(id), updateObj, options);
			if (insertOrUpdateFlag != null) {
				insertOrUpdateFlag.append("2");
			}
		} else {
			// 只更新已有记录时，新记录直接返回
			if (conflictFlag == 2) {
				if (insertOrUpdateFlag != null) {
					insertOrUpdateFlag.append("3");
				}
				return doc;
			}
			DocumentUtil.setDocCoreDefaultValue(doc, true);
			mc.insertOne(doc);
			if (insertOrUpdateFlag != null) {
				insertOrUpdateFlag.append("1");
			}
		}
		return doc;
	}

	/**
	 * 将bean对象插入到给定的mc中
	 * 
	 * @param mc
	 * @param beanobj
	 * @return
	 * @throws Exception
	 */
	public static <T> int insert(MongoCollection<Document> mc, T beanobj) throws Exception {
		if (beanobj == null) {
			return 0;
		}
		Document doc = DocumentUtil.bean2Doc(beanobj);
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.insertDoc(mc, doc);
		}
		// Unlike save, no application id is generated here; only the driver's _id is added when it
		// is missing.
		mc.insertOne(doc);
		return 1;
	}

	/**
	 * 将doc对象插入到给定的mc中
	 * 
	 * @param mc
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static int insert(MongoCollection<Document> mc, Document doc) throws Exception {
		if (doc == null) {
			return 0;
		}
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.insertDoc(mc, doc);
		}
		mc.insertOne(doc);
		return 1;
	}

	/**
	 * 批量插入给定的docs到mc中
	 * 
	 * @param mc
	 * @param docs
	 * @throws Exception
	 */
	public static void batchInsert(MongoCollection<Document> mc, List<Document> docs) throws Exception {
		// A null or empty list is a no-op in both modes; insertMany itself rejects an empty list.
		if (docs == null || docs.size() == 0) {

		} else {
			if (AppContext.getDataInMongo()) {
				InsertManyOptions option = new InsertManyOptions();
				// Unordered insert lets the server keep inserting the rest after one document
				// fails, for example on a duplicate key; the failures are still reported as an
				// exception after the batch.
				option.ordered(false);
				// Collection validators are skipped for these documents.
				option.bypassDocumentValidation(true);
				mc.insertMany(docs, option);
			} else {
				JsonDbUtil.batchInsert(mc, docs);
			}
		}
	}

	/**
	 * 将docs保存到给定dbName和collName所对应的collection中
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param docs
	 * @throws Exception
	 */
	public static void batchInsert(MongoClient client, String dbName, String collName, List<Document> docs)
			throws Exception {
		// A null or empty list is a no-op; insertMany itself rejects an empty list.
		if (docs == null || docs.size() == 0) {

		} else {
			if (AppContext.getDataInMongo()) {
				InsertManyOptions option = new InsertManyOptions();
				option.ordered(false);
				option.bypassDocumentValidation(true);
				MongoUtil.getCollection(client, dbName, collName).insertMany(docs, option);
			} else {
				JsonDbUtil.batchInsert(MongoUtil.getCollection(dbName, collName), docs);
			}
		}
	}

	/**
	 * 根据mogno的对象删除数据库的记录信息
	 * 
	 * @param dbName
	 * @param collName
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static int deleteByDoc(String dbName, String collName, Document doc) throws Exception {
		return MongoUtil.deleteByDoc(getCollection(dbName, collName), doc);
	}

	/**
	 * 依据doc删除给定mc中的doc记录
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static int deleteByDoc(MongoClient client, String dbName, String collName, Document doc) throws Exception {
		return MongoUtil.deleteByDoc(getCollection(client, dbName, collName), doc);
	}

	/**
	 * 依据doc删除mc中的记录
	 * 
	 * @param mc
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static int deleteByDoc(MongoCollection<Document> mc, Document doc) throws Exception {
		if (doc == null) {
			return 0;
		}
		// Only the id of doc is used; its other fields do not narrow the delete.
		String id = DocumentUtil.getDocumentId(doc);
		return MongoUtil.deleteById(mc, id);
	}

	/**
	 * 根据bean对象删除给定dbName和collName所对应的collection中的记录
	 * 
	 * @param beanobj
	 * @return
	 * @throws Exception
	 */
	public static <T> int deleteByBean(String dbName, String collName, T beanobj) throws Exception {
		if (beanobj == null) {
			return 0;
		}
		// The bean's id property must be a String or null; any other type throws
		// ClassCastException.
		String id = (String) BeanUtil.getPropertyValue(beanobj, "id");
		return MongoUtil.deleteById(MongoUtil.getCollection(dbName, collName), id);
	}

	/**
	 * 根据bean对象删除给定dbName和collName所对应的collection中的记录
	 * 
	 * @param client
	 * @param beanobj
	 * @param dbName
	 * @param collName
	 * @return
	 * @throws Exception
	 */
	public static <T> int deleteByBean(MongoClient client, String dbName, String collName, T beanobj) throws Exception {
		if (beanobj == null) {
			return 0;
		}
		String id = (String) BeanUtil.getPropertyValue(beanobj, "id");
		return MongoUtil.deleteById(MongoUtil.getCollection(client, dbName, collName), id);
	}

	/**
	 * 删除mc中的bean记录
	 * 
	 * @param mc
	 * @param beanobj
	 * @return
	 * @throws Exception
	 */
	public static <T> int deleteByBean(MongoCollection<Document> mc, T beanobj) throws Exception {
		if (beanobj == null) {
			return 0;
		}
		String id = (String) BeanUtil.getPropertyValue(beanobj, "id");
		return MongoUtil.deleteById(mc, id);
	}

	/**
	 * 根据id删除记录
	 * 
	 * @param dbName
	 * @param collName
	 * @param id
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteById(String dbName, String collName, String id) throws Exception {
		return deleteById(getCollection(dbName, collName), id);
	}

	/**
	 * 删除mc中的记录
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param id
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteById(MongoClient client, String dbName, String collName, String id) throws Exception {
		return deleteById(getCollection(client, dbName, collName), id);
	}

	/**
	 * 删除记录
	 * 
	 * @param mc
	 * @param id
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteById(MongoCollection<Document> mc, String id) throws Exception {
		// Same JsonDbUtil call as deleteByIds, with a single id as the list.
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.deleteDocByIds(mc, id);
		}
		Bson filter = getIdFilters(id);
		// deleteOne removes at most one document even if several share this id.
		DeleteResult deleteResult = mc.deleteOne(filter);
		return (int) deleteResult.getDeletedCount();
	}

	/**
	 * 删除ids中的数据
	 * 
	 * @param dbName
	 * @param collName
	 * @param ids
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByIds(String dbName, String collName, String ids) throws Exception {
		return deleteByIds(getCollection(dbName, collName), ids);
	}

	/**
	 * 删除client中的dbname的collname中的ids数据
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param ids
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByIds(MongoClient client, String dbName, String collName, String ids) throws Exception {
		return deleteByIds(getCollection(client, dbName, collName), ids);
	}

	/**
	 * 依据逗号分隔的ids删除mc的记录
	 * 
	 * @param mc
	 * @param ids
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByIds(MongoCollection<Document> mc, String ids) throws Exception {
		// In JSON store mode the raw comma string is handed over without splitting.
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.deleteDocByIds(mc, ids);
		}
		// ids is a comma-separated list: "a1,b2" becomes id == "a1" OR id == "b2". Pieces are not
		// trimmed, so "a1, b2" looks for " b2". String.split drops trailing empty pieces, so
		// "a1,b2," matches the same two ids. ids must not be null.
		String[] idsArray = ids.split(",");
		Bson[] bsonArray = new Bson[idsArray.length];
		for (int i = 0; i < idsArray.length; i++) {
			bsonArray[i] = getIdFilters(idsArray[i]);
		}
		Bson filter = Filters.or(bsonArray);
		DeleteResult deleteResult = mc.deleteMany(filter);
		return (int) deleteResult.getDeletedCount();
	}

	/**
	 * 删除dbname和collname中的记录中符合filter的数据集合
	 * 
	 * @param dbName
	 * @param collName
	 * @param filters
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByFilters(String dbName, String collName, Bson filters) throws Exception {
		return deleteByFilters(MongoUtil.getCollection(dbName, collName), filters);
	}

	/**
	 * 删除client中dbname和collname中的记录在filters条件下的数据集合
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param filters
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByFilters(MongoClient client, String dbName, String collName, Bson filters)
			throws Exception {
		return deleteByFilters(MongoUtil.getCollection(client, dbName, collName), filters);
	}

	/**
	 * 删除mc中的记录在filters条件下的数据集合
	 * 
	 * @param mc
	 * @param filters
	 * @return 删除的个数
	 * @throws Exception
	 */
	public static int deleteByFilters(MongoCollection<Document> mc, Bson filters) throws Exception {
		// filters must not be null, since toString runs before the store check.
		LogUtil.debug(filters.toString());
		if (AppContext.getDataInMongo()) {
			DeleteResult deleteResult = mc.deleteMany(filters);
			return (int) deleteResult.getDeletedCount();
		} else {
			return JsonDbUtil.deleteDocByFilters(mc, filters);
		}
	}

	/**
	 * 获取mongodb的_id对象
	 * 
	 * @param _id
	 * @return
	 * @throws Exception
	 */
	public static ObjectId getObjectId(String _id) throws Exception {
		// Any value that is not a 24-character hex ObjectId, including null, surfaces as a plain
		// Exception naming the value; the driver's exception is not kept as the cause.
		try {
			return new ObjectId(_id);
		} catch (Exception e) {
			throw new Exception("Invalid document Id(" + _id + ")!");
		}
	}

	/**
	 * 根据id字段获取bean对象
	 * 
	 * @param dbName
	 * @param collName
	 * @param id
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public static <T> T getBeanById(String dbName, String collName, String id, Class<T> clazz) throws Exception {
		return getBeanById(getCollection(dbName, collName), id, clazz);
	}

	/**
	 * 根据id字段获取bean对象
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param id
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public static <T> T getBeanById(MongoClient client, String dbName, String collName, String id, Class<T> clazz)
			throws Exception {
		return getBeanById(getCollection(client, dbName, collName), id, clazz);
	}

	/**
	 * 根据id字段获取bean对象
	 * 
	 * @param mc
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static <T> T getBeanById(MongoCollection<Document> mc, String id, Class<T> clazz) throws Exception {
		Document doc = getDocById(mc, id);
		if (doc != null) {
			return DocumentUtil.doc2Bean(doc, clazz);
		} else {
			return null;
		}
	}

	/**
	 * 根据逗号分隔的id列表字符串，获取符合条件的bean列表
	 * 
	 * @param dbName
	 * @param collName
	 * @param ids
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public static <T> List<T> listBeansByIds(String dbName, String collName, String ids, Class<T> clazz)
			throws Exception {
		return listBeansByIds(getCollection(dbName, collName), ids, clazz);
	}

	public static <T> List<T> listBeansByIds(MongoClient client, String dbName, String collName, String ids,
			Class<T> clazz) throws Exception {
		return listBeansByIds(getCollection(client, dbName, collName), ids, clazz);
	}

	public static <T> List<T> listBeansByIds(MongoCollection<Document> mc, String ids, Class<T> clazz)
			throws Exception {
		// Split and matched as in deleteByIds. Results come back in the collection's order, not in
		// the order of ids.
		String[] idsArray = ids.split(",");
		Bson[] bsonArray = new Bson[idsArray.length];
		for (int i = 0; i < idsArray.length; i++) {
			bsonArray[i] = getIdFilters(idsArray[i]);
		}
		Bson filter = Filters.or(bsonArray);
		return listBeans(mc, filter, clazz);
	}

	/**
	 * 根据逗号分隔的id列表字符串，获取符合条件的doc列表
	 * 
	 * @param dbName
	 * @param collName
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public static List<Document> listDocsByIds(String dbName, String collName, String ids) throws Exception {
		return listDocsByIds(getCollection(dbName, collName), ids);
	}

	public static List<Document> listDocsByIds(MongoClient client, String dbName, String collName, String ids)
			throws Exception {
		return listDocsByIds(getCollection(client, dbName, collName), ids);
	}

	public static List<Document> listDocsByIds(MongoCollection<Document> mc, String ids) throws Exception {
		// Split and matched as in deleteByIds; ids must not be null.
		String[] idsArray = ids.split(",");
		Bson[] bsonArray = new Bson[idsArray.length];
		for (int i = 0; i < idsArray.length; i++) {
			bsonArray[i] = getIdFilters(idsArray[i]);
		}
		Bson filter = Filters.or(bsonArray);
		return listDocs(mc, filter);
	}

	/**
	 * 根据id字段作为条件进行查询
	 * 
	 * @param dbName
	 * @param collName
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static Document getDocById(String dbName, String collName, String id) throws Exception {
		MongoCollection<Document> mc = getCollection(dbName, collName);
		return MongoUtil.getDocById(mc, id);
	}

	/**
	 * 根据id字段作为条件进行查询
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static Document getDocById(MongoClient client, String dbName, String collName, String id) throws Exception {
		MongoCollection<Document> mc = getCollection(client, dbName, collName);
		return MongoUtil.getDocById(mc, id);
	}

	/**
	 * 根据id字段值返回document
	 * 
	 * @param mc
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static Document getDocById(MongoCollection<Document> mc, String id) throws Exception {
		Document doc = null;
		if (AppContext.getDataInMongo()) {
			doc = mc.find(getIdFilters(id)).first();
		} else {
			// When several documents share the id, the first one returned is used.
			List<Document> resultDocs = JsonDbUtil.findDocs(mc, getIdFilters(id));
			if (resultDocs.size() > 0) {
				doc = resultDocs.get(0);
			}
		}
		return doc;
	}

	/**
	 * 列出collName所指向的collection中全部的bean列表
	 * 
	 * @param dbName
	 * @param collName
	 * @return
	 * @throws Exception
	 */
	public static <T> List<T> listAllBeans(String dbName, String collName, Class<T> clazz) throws Exception {
		return listAllBeans(getCollection(dbName, collName), clazz);
	}

	public static <T> List<T> listAllBeans(MongoClient client, String dbName, String collName, Class<T> clazz)
			throws Exception {
		return listAllBeans(getCollection(client, dbName, collName), clazz);
	}

	public static <T> List<T> listAllBeans(MongoCollection<Document> mc, Class<T> clazz) throws Exception {
		List<Document> docs = listAllDocs(mc);
		return DocumentUtil.docs2Beans(docs, clazz);
	}

	public static <T> List<T> listAllBeans(MongoCollection<Document> mc, String orderById, int sortDirection,
			Class<T> clazz) throws Exception {
		List<Document> allDocs = listAllDocs(mc, orderById, sortDirection);
		return DocumentUtil.docs2Beans(allDocs, clazz);
	}

	/**
	 * 列出给定collName所在的collection的doc列表
	 * 
	 * @param dbName
	 * @param collName
	 * @return
	 * @throws Exception
	 */
	public static List<Document> listAllDocs(String dbName, String collName) throws Exception {
		MongoCollection<Document> mc = getCollection(dbName, collName);
		return MongoUtil.listAllDocs(mc);
	}

	/**
	 * 列出client中dbName和collName所对应collection的全部doc列表
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @return
	 * @throws Exception
	 */
	public static List<Document> listAllDocs(MongoClient client, String dbName, String collName) throws Exception {
		MongoCollection<Document> mc = getCollection(client, dbName, collName);
		return MongoUtil.listAllDocs(mc);
	}

	/**
	 * 列出给定collName所指向的collection中的全部doc列表
	 * 
	 * @param mc
	 * @return
	 * @throws Exception
	 */
	public static List<Document> listAllDocs(MongoCollection<Document> mc) throws Exception {
		List<Document> list = null;
		if (AppContext.getDataInMongo()) {
			list = new ArrayList<Document>();
			// Loads the whole collection into memory.
			MongoCursor<Document> cursor = mc.find().iterator();
			while (cursor.hasNext()) {
				list.add(cursor.next());
			}
			return list;
		} else {
			list = JsonDbUtil.findAllDocs(mc);
			return list;
		}
	}

	public static List<Document> listAllDocs(MongoCollection<Document> mc, String orderById, int sortDirection)
			throws Exception {
		List<Document> list = null;
		if (AppContext.getDataInMongo()) {
			list = new ArrayList<Document>();
			// orderById is used as given; listDocs instead skips sorting when the name is blank.
			Bson orderBy = new BasicDBObject(orderById, sortDirection);
			MongoCursor<Document> cursor = mc.find().sort(orderBy).iterator();
			while (cursor.hasNext()) {
				list.add(cursor.next());
			}
			return list;
		} else {
			list = JsonDbUtil.findDocs(mc, null, orderById, sortDirection);
			return list;
		}
	}

	/**
	 * 在mc中列出符合filter过滤条件的bean列表，并按照orderById的排序字段理由，排序方式为sortDirection，是正序还是逆序
	 * 
	 * @param mc
	 * @param filter
	 * @param orderById      排序字段
	 * @param sortDirection 排序方式
	 * @param clazz         返回的bean是什么类型
	 * @return 返回的bean列表
	 * @throws Exception
	 */
	public static <T> List<T> listBeans(MongoCollection<Document> mc, Bson filter, String orderById, int sortDirection,
			Class<T> clazz) throws Exception {
		List<Document> docs = listDocs(mc, filter, orderById, sortDirection);
		return DocumentUtil.docs2Beans(docs, clazz);
	}

	/**
	 * 从collName中获取符合filter的对象列表
	 * 
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @param orderById
	 * @param sortDirection 1:正序 -1:逆序
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(String dbName, String collName, Bson filter, String orderById,
			int sortDirection) throws Exception {
		MongoCollection<Document> mc = getCollection(dbName, collName);
		return listDocs(mc, filter, orderById, sortDirection);
	}

	/**
	 * 从MongoClient中相应dbname和collname中获取符合filter的数据列表
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @param orderById
	 * @param sortDirection 1:正序 -1:逆序
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoClient client, String dbName, String collName, Bson filter,
			String orderById, int sortDirection) throws Exception {
		MongoCollection<Document> mc = getCollection(client, dbName, collName);
		return listDocs(mc, filter, orderById, sortDirection);
	}

	/**
	 * 从collName中获取符合filter的对象列表
	 * 
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(String dbName, String collName, Bson filter) throws Exception {
		MongoCollection<Document> mc = getCollection(dbName, collName);
		return MongoUtil.listDocs(mc, filter);
	}

	/**
	 * 从相应的MongoClient中mongodb的dbname和collname中获取符合filter的数据列表
	 * 
	 * @param client
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoClient client, String dbName, String collName, Bson filter)
			throws Exception {
		MongoCollection<Document> mc = getCollection(client, dbName, collName);
		return MongoUtil.listDocs(mc, filter);
	}

	/**
	 * 依据过滤条件从mc获取记录
	 * 
	 * @param mc
	 * @param filter
	 * @param orderById
	 * @param sortDirection 排序规则 1为正序 -1为逆序
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoCollection<Document> mc, Bson filter, String orderById, int sortDirection)
			throws Exception {
		List<Document> list = null;
		if (AppContext.getDataInMongo()) {
			list = new ArrayList<Document>();
			MongoCursor<Document> cursor;
			// A blank sort field means no sort, so order follows the server.
			if (StringUtils.isNotBlank(orderById)) {
				Bson orderBy = new BasicDBObject(orderById, sortDirection);
				cursor = mc.find(filter).sort(orderBy).iterator();
			} else {
				cursor = mc.find(filter).iterator();
			}
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
			return list;
		} else {
			list = JsonDbUtil.findDocs(mc, filter, orderById, sortDirection);
			return list;
		}
	}

	/**
	 * 从相应的collName中获取符合filter的数据列表
	 * 
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @return 返回的bean列表
	 * @throws Exception
	 */
	public static <T> List<T> listBeans(String dbName, String collName, Bson filter, Class<T> clazz) throws Exception {
		return listBeans(getCollection(dbName, collName), filter, clazz);
	}

	public static <T> List<T> listBeans(MongoClient client, String dbName, String collName, Bson filter, Class<T> clazz)
			throws Exception {
		return listBeans(getCollection(client, dbName, collName), filter, clazz);
	}

	/**
	 * 依据过滤条件从mc获取记录
	 * 
	 * @param mc
	 * @param filter
	 * @return 返回的bean列表
	 * @throws Exception
	 */
	public static <T> List<T> listBeans(MongoCollection<Document> mc, Bson filter, Class<T> clazz) throws Exception {
		List<Document> docs = listDocs(mc, filter);
		return DocumentUtil.docs2Beans(docs, clazz);
	}

	/**
	 * 获取collName中符合filter条件的第一个bean对象
	 * 
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @return 返回的bean对象，找不到返回null
	 * @throws Exception
	 */
	public static <T> T getBean(String dbName, String collName, Bson filter, Class<T> clazz) throws Exception {
		return getBean(getCollection(dbName, collName), filter, clazz);
	}

	public static <T> T getBean(MongoClient client, String dbName, String collName, Bson filter, Class<T> clazz)
			throws Exception {
		return getBean(getCollection(client, dbName, collName), filter, clazz);
	}

	/**
	 * 依据过滤条件从mc匹配出对应的bean对象返回
	 * 
	 * @param mc
	 * @param filter
	 * @return 返回记录，找不到返回null
	 * @throws Exception
	 */
	public static <T> T getBean(MongoCollection<Document> mc, Bson filter, Class<T> clazz) throws Exception {
		Document doc = getDoc(mc, filter);
		if (doc == null) {
			return null;
		} else {
			return DocumentUtil.doc2Bean(doc, clazz);
		}
	}

	/**
	 * 获取collName中符合filter条件的第一个doc对象
	 * 
	 * @param dbName
	 * @param collName
	 * @param filter
	 * @return 返回的doc对象，找不到返回null
	 * @throws Exception
	 */
	public static Document getDoc(String dbName, String collName, Bson filter) throws Exception {
		MongoCollection<Document> mc = getCollection(dbName, collName);
		return getDoc(mc, filter);
	}

	public static Document getDoc(MongoClient client, String dbName, String collName, Bson filter) throws Exception {
		MongoCollection<Document> mc = getCollection(client, dbName, collName);
		return getDoc(mc, filter);
	}

	/**
	 * 返回mc中匹配到的第一个doc记录
	 * 
	 * @param mc
	 * @param filter
	 * @return 返回的doc对象,找不到返回null
	 * @throws Exception
	 */
	public static Document getDoc(MongoCollection<Document> mc, Bson filter) throws Exception {
		if (AppContext.getDataInMongo()) {
			// first() returns null when nothing matches. Without a sort, which document counts as
			// first depends on the server.
			return mc.find(filter).first();
		} else {
			List<Document> resultDocs = JsonDbUtil.findDocs(mc, filter);
			if (resultDocs.size() == 0) {
				return null;
			} else {
				return resultDocs.get(0);
			}
		}
	}

	/**
	 * 从collName中获取符合filter的对象列表
	 * 
	 * @param mc
	 * @param filter
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoCollection<Document> mc, Bson filter) throws Exception {
		if (filter != null)
			LogUtil.debug(filter.toString());

		List<Document> list = null;
		if (AppContext.getDataInMongo()) {
			list = new ArrayList<Document>();
			MongoCursor<Document> cursor = mc.find(filter).iterator();
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
			return list;
		} else {
			list = JsonDbUtil.findDocs(mc, filter);
			return list;
		}
	}

	/**
	 * 从collName中获取符合filter的对象列表
	 * 
	 * @param mc
	 * @param filter
	 * @param projection
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoCollection<Document> mc, Bson filter, Bson projection) throws Exception {
		// filter must not be null here, since toString is called before the query.
		LogUtil.debug(filter.toString());
		List<Document> list = new ArrayList<Document>();
		if (AppContext.getDataInMongo()) {
			MongoCursor<Document> cursor = mc.find(filter).projection(projection).iterator();
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
			return list;
		} else {
			// The JSON branch ignores projection and returns whole documents.
			list = JsonDbUtil.findDocs(mc, filter);
			return list;
		}
	}

	/**
	 * 从collName中获取符合filter的对象列表
	 * 
	 * @param mc
	 * @param filter
	 * @param fieldIds 逗号分隔的字段名列表，指定取的字段是那些
	 * @return 返回的docs列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(MongoCollection<Document> mc, Bson filter, String fieldIds) throws Exception {
		LogUtil.debug(filter.toString());
		// 需要取得哪些字段
		BasicDBObject projection = new BasicDBObject();
		// StringUtils.split drops empty tokens, so "a,,b" gives a and b. fieldIds must not be
		// null, because split returns null for it and the loop needs an array.
		String[] fieldIdsArray = StringUtils.split(fieldIds, ",");
		for (String key : fieldIdsArray) {
			projection.append(key, 1);
		}
		List<Document> list = new ArrayList<Document>();
		if (AppContext.getDataInMongo()) {
			MongoCursor<Document> cursor = mc.find(filter).projection(projection).iterator();
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
			return list;
		} else {
			// The JSON branch ignores the field list and returns whole documents.
			list = JsonDbUtil.findDocs(mc, filter);
			return list;
		}
	}

	/**
	 * 对指定的mc对象里，按照某个字段内容正序或者逆序排序，取前N个
	 * 
	 * @param mc
	 * @param sortFieldId   排序字段
	 * @param sortdirection 排序方式 1:正序，-1:逆序
	 * @param filter        过滤条件
	 * @param topNum        前几个
	 * @return
	 * @throws Exception
	 */
	public static List<Document> listTopDocs(MongoCollection<Document> mc, String sortFieldId, int sortdirection,
			Bson filter, int topNum) throws Exception {
		List<Document> list = new ArrayList<Document>();
		if (AppContext.getDataInMongo()) {
			Bson sortBson = null;
			// A blank sort field falls back to _id in both branches.
			if (StringUtils.isBlank(sortFieldId)) {
				sortBson = new BasicDBObject("_id", sortdirection);
			} else {
				sortBson = new BasicDBObject(sortFieldId, sortdirection);
			}
			MongoCursor<Document> cursor = null;
			if (filter != null) {
				// A null filter means the whole collection.
				cursor = mc.find(filter).sort(sortBson).limit(topNum).iterator();
			} else {
				cursor = mc.find().sort(sortBson).limit(topNum).iterator();
			}
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
			return list;
		} else {
			if (StringUtils.isBlank(sortFieldId)) {
				sortFieldId = "_id";
			}
			list = JsonDbUtil.findDocs(mc, filter, sortFieldId, sortdirection);
			// The JSON branch sorts the full match and keeps the first topNum entries, e.g. 5 of
			// 12. subList is a view backed by the full list.
			if (list.size() > topNum) {
				list = list.subList(0, topNum);
			}
			return list;
		}
	}

	/**
	 * 从相应的mc中获取分页后的对象列表 返回pageBean对象
	 * 
	 * @param mc
	 * @param pageBean
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public static <T> void listBeansByPage(MongoCollection<Document> mc, IBasePageBean<T> pageBean, Class<T> clazz)
			throws Exception {
		listDocsByPage(mc, pageBean);
		List<T> listBeans = new ArrayList<T>();
		List<Document> listDoc = pageBean.getPageDocs();
		for (Document doc : listDoc) {
			listBeans.add(DocumentUtil.doc2Bean(doc, clazz));
		}
		pageBean.setPageBeans(listBeans);
		// After conversion the docs are dropped so the page bean holds only the typed beans.
		pageBean.setPageDocs(null);
	}

	/**
	 * 从相应的mc中获取分页后的对象列表 返回pageBean对象
	 * 
	 * @param mc
	 * @param pageBean
	 * @return
	 * @throws Exception
	 */
	public static void listDocsByPage(MongoCollection<Document> mc, IBasePageBean<?> pageBean) throws Exception {
		// pageNo is 1-based: with pageNo 3 and pageSize 20, 40 documents are skipped and at most
		// 20 returned.
		int pageNo = pageBean.getPageNo();
		int pageSize = pageBean.getPageSize();
		List<Document> list = new ArrayList<Document>();
		long totalRecords;
		if (AppContext.getDataInMongo()) {
			if (AppContext.getDebug()) {
				LogUtil.debug("分页查询条件:" + pageBean.getFilterBson());
			}
			FindIterable<Document> allDocs;
			if (pageBean.getFilterBson() == null) {
				allDocs = mc.find();
				// The total counts the whole filtered set, independent of skip and limit, so it is
				// the figure for page navigation.
				totalRecords = mc.countDocuments();
			} else {
				allDocs = mc.find(pageBean.getFilterBson());
				totalRecords = mc.countDocuments(pageBean.getFilterBson());
			}
			Bson sortBson = pageBean.getSortBson();
			if (sortBson == null) {
				// A fixed sort is needed so that successive skips give non-overlapping pages;
				// without one the default is descending _id.
				sortBson = new BasicDBObject("_id", -1);
			}
			if (AppContext.getDebug()) {
				// Logs the caller's sort, which is null when the _id default is in use.
				LogUtil.debug("分页排序条件(注意MongoDB的_id为主键字段排序):" + pageBean.getSortBson());
			}
			MongoCursor<Document> cursor;
			// sqlFields is a comma-separated field list turned into an inclusion projection;
			// MongoDB still returns _id unless it is excluded.
			if (StringUtils.isNotBlank(pageBean.getSqlFields())) {
				// 需要取得哪些字段
				BasicDBObject projection = new BasicDBObject();
				String[] fieldIdsArray = StringUtils.split(pageBean.getSqlFields(), ",");
				for (String key : fieldIdsArray) {
					projection.append(key, 1);
				}
				// The driver applies sort before skip and limit whatever order the builder calls
				// are made in.
				cursor = allDocs.sort(sortBson).skip((pageNo - 1) * pageSize).projection(projection).limit(pageSize)
						.iterator();
			} else {
				cursor = allDocs.sort(sortBson).skip((pageNo - 1) * pageSize).limit(pageSize).iterator();
			}
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				list.add(doc);
			}
		} else {
			if (AppContext.getDebug()) {
				LogUtil.info("分页查询条件:" + pageBean.getFilterBson() + ",排序条件:" + pageBean.getSortBson());
			}
			// The JSON store loads every matching document, sorts it in memory and then pages it;
			// the total is the size of the full match list.
			List<Document> listData = JsonDbUtil.findDocs(mc, pageBean.getFilterBson());
			totalRecords = listData.size();
			Bson sortBson = pageBean.getSortBson();
			// 缺省按照id倒序
			if (sortBson != null) {
				// Only the first key of the sort document is used, and its value must be an int32,
				// since asInt32 throws for any other BSON type. A value of 1 sorts ascending;
				// anything else sorts descending.
				BsonDocument bsonDocument = sortBson.toBsonDocument(BsonDocument.class,
						MongoClient.getDefaultCodecRegistry());
				Iterator<String> keySet = bsonDocument.keySet().iterator();
				if (keySet.hasNext()) {
					String sortFieldId = keySet.next();
					if (bsonDocument.get(sortFieldId).asInt32().getValue() == 1) {
						// The third argument is true for descending, so 1 maps to false.
						JsonDbUtil.sortByProperty(listData, sortFieldId, false);
					} else {
						JsonDbUtil.sortByProperty(listData, sortFieldId, true);
					}
				}
			} else {
				// The JSON default is descending on "id", while the MongoDB branch defaults to
				// descending "_id".
				JsonDbUtil.sortByProperty(listData, "id", true);
			}
			if (AppContext.getDebug()) {
				LogUtil.debug("分页排序条件(注意MongoDB的_id为主键字段排序):" + pageBean.getSortBson());
			}
			list = JsonDbUtil.listPaging(listData, pageSize, pageNo);
		}
		pageBean.setTotal((int) totalRecords);
		pageBean.setPageDocs(list);
		// After this call the bean holds only docs; listBeansByPage swaps them for typed beans.
		pageBean.setPageBeans(null);
	}

	/**
	 * 判断是否存在给定id的对象
	 * 
	 * @param mc
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static boolean isExists(MongoCollection<Document> mc, String id) throws Exception {
		// Queries MongoDB directly and has no JSON-store branch.
		Document doc = mc.find(getIdFilters(id)).first();
		if (doc == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 更新给定mc中与filters匹配的记录，用doc结构中的值进行更新
	 * 
	 * @param mc
	 * @param filters
	 * @param doc
	 * @throws Exception
	 * @return 返回更新的个数
	 */
	public static int updateByFilters(MongoCollection<Document> mc, Bson filters, Document doc) throws Exception {
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.updateDoc(mc, filters, doc, false);
		}
		mc.getNamespace().getCollectionName();
		UpdateOptions options = new UpdateOptions();
		// Upsert is off, so when nothing matches nothing is written.
		options.upsert(false);
		BasicDBObject updateObj = new BasicDBObject();
		updateObj.put("$set", doc);
		// getModifiedCount counts only documents whose values actually changed; matched documents
		// that already hold these values are not counted.
		UpdateResult r = mc.updateMany(filters, updateObj, options);
		return (int) r.getModifiedCount();
	}

	/**
	 * 更新给定mc的记录，更新条件是filters匹配上的，或者不匹配上，则更新doc结构中的值
	 * 
	 * @param mc
	 * @param filters
	 * @param doc
	 * @param insertFlag 匹配不上是否进行新增
	 * @throws Exception
	 */
	public static int updateByFilters(MongoCollection<Document> mc, Bson filters, Document doc, boolean insertFlag)
			throws Exception {
		if (!AppContext.getDataInMongo()) {
			return JsonDbUtil.updateDoc(mc, filters, doc, insertFlag);
		}
		UpdateOptions options = new UpdateOptions();
		// With insertFlag true and no match, one document is inserted, built from the filter's
		// equality fields plus the $set fields.
		options.upsert(insertFlag);
		BasicDBObject updateObj = new BasicDBObject();
		updateObj.put("$set", doc);
		mc.updateMany(filters, updateObj, options);
		// In MongoDB mode this variant returns 0 whatever was written.
		return 0;
	}

	/**
	 * 提交保存数据时，不设置某些字段的内容为默认值
	 * 
	 * @param doc
	 */
	public static void setNotSaveDefaultFieldValues(Document doc) {
		// The marker is a field in doc itself, so it takes effect only if set before the doc is
		// saved.
		doc.put("P_NOCOREDEFAULTVALUE", "1");
	}

	/**
	 * 对指定的collection对象中的字段建立索引
	 * 
	 * @param mc
	 * @param indexdoc
	 */
	public static void createIndexs(MongoCollection<Document> mc, Document indexdoc) {
		List<BasicDBObject> bsons = new ArrayList<BasicDBObject>();
		// Each key becomes its own single-field index, not one compound index: {name:1, date:-1}
		// creates two indexes. Values must be Integer for getInteger.
		for (String fieldId : indexdoc.keySet()) {
			// value==1 按照正序方式 value==-1 按照逆序方式
			bsons.add(new BasicDBObject().append(fieldId, indexdoc.getInteger(fieldId)));
		}
		for (BasicDBObject bson : bsons) {
			// Creating an index identical to an existing one does nothing on the server.
			mc.createIndex(bson);
		}
	}

	/**
	 * 保存文件到mongo
	 * 
	 * @param dbName
	 * @param is
	 * @param fileName
	 */
	public static GridFSInputFile saveFile(String dbName, InputStream is, String fileName) throws Exception {
		// 默认块大小10M
		Long DEFAULT_CHUNK_SIZE = (1024 * 1024 * 10L);
		// dbName is used as given, without alias resolution, and always on the default client
		// whatever the store mode.
		DB db = getMongoClient().getDB(dbName);
		GridFS gridFS = new GridFS(db);
		GridFSInputFile file = gridFS.createFile(is);
		// 1024 * 1024 * 10 = 10,485,760 bytes; the L suffix keeps the product a long.
		file.setChunkSize(DEFAULT_CHUNK_SIZE);
		file.setFilename(fileName);
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex >= 0) {
			// The content type is the extension including the dot: "a.tar.gz" gives ".gz". A name
			// without a dot gets no content type.
			file.setContentType(fileName.substring(dotIndex));
		}
		// Extra fields stored on the GridFS files record next to the file metadata.
		file.put("uploadDate", new Date());
		file.put("userId", AppContext.getUserId());
		file.save();
		return file;
	}

	/**
	 * 获取mongo的文件
	 * 
	 * @param dbName
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static GridFSDBFile getFile(String dbName, String fileName) throws Exception {
		DB db = getMongoClient().getDB(dbName);
		GridFS gridFS = new GridFS(db);
		// Returns one file with this name, or null when there is none.
		return gridFS.findOne(fileName);
	}

	/**
	 * 删除mongo的文件
	 * 
	 * @param dbName
	 * @param fileName
	 * @throws Exception
	 */
	public static void deleteFile(String dbName, String fileName) throws Exception {
		DB db = getMongoClient().getDB(dbName);
		GridFS gridFS = new GridFS(db);
		// Removes every stored file with this name, not just one.
		gridFS.remove(fileName);
	}

}
