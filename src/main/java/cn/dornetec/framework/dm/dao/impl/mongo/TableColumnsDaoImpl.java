/*
 * Builds a JSON array describing the fields of a MongoDB collection, either for a configured model
 * or for a named connection, database and collection. Columns are inferred from the field names of
 * the first document found. Every column is reported with type string and an empty length, and
 * "_id" is reported as "id". The model variant resolves the connection, database, collection and
 * key field through ModelDaoFactory and marks the key field as noNull.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
*
* Mongodb获取表数据字段信息实现类
* 
**/
@BeanConfig(appId = "core", beanId = "TableColumnsDao.M", beanName = "MongoDB数据库获取表列Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class TableColumnsDaoImpl implements ITableColumnsDao {

	@Override
	public String getTableColumnsByModelId(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		String collName = modelConfig.getTableName();
		String dbName = modelConfig.getDbName();
		String keyId = modelConfig.getKeyId();
		String connId = modelConfig.getDbConnId();
		MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(connId), dbName, collName);
		// Only the first document is sampled, so fields that appear only in later documents are
		// not listed, and an empty collection yields "[]".
		Document doc = mc.find().first();
		if (doc == null) {
			doc = new Document();
		}
		StringBuilder jsonStr = new StringBuilder();
		int i = 1;
		for (String fdName : doc.keySet()) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			// The rename happens before the key check, so a keyId of "id" matches the renamed _id
			// field.
			if (fdName.equals("_id")) {
				fdName = "id";
			}
			String nullStr = "false";
			if (fdName.equalsIgnoreCase(keyId)) {
				nullStr = "true";
			}
			// The column ids count up from 1. For a document {_id, name} with keyId "id", the
			// output is
			// [{"id":1,"colId":"id",…,"noNull":true,…},{"id":2,"colId":"name",…,"noNull":false,…}].
			jsonStr.append(
					"{\"id\":" + i + ",\"colId\":\"" + fdName + "\",\"colName\":\"" + fdName + "\",\"colType\":\"string\",\"colLength\":\"\",\"noNull\":" + nullStr + ",\"noColumn\":false,\"indexFlag\":false,\"EditFlag\":true}");
			i++;
		}
		// The brackets are added after the loop, so commas appear only between objects.
		jsonStr.insert(0, "[").append("]");
		return jsonStr.toString();
	}

	@Override
	public String getTableColumnsByTableName(String connId, String dbName, String tableName) throws Exception {
		MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(connId), dbName, tableName);
		// This works the same way as the model variant, but no key is known, so noNull is always
		// false; a null first document gives "[]".
		Document doc = mc.find().first();
		StringBuilder jsonStr = new StringBuilder();
		int i = 1;
		if (doc != null) {
			for (String fdName : doc.keySet()) {
				if (jsonStr.length() > 0) {
					jsonStr.append(",");
				}
				if (fdName.equals("_id")) {
					fdName = "id";
				}
				jsonStr.append(
						"{\"id\":" + i + ",\"colId\":\"" + fdName + "\",\"colName\":\"" + fdName + "\",\"colType\":\"string\",\"colLength\":\"\",\"noNull\":false,\"noColumn\":false,\"indexFlag\":false,\"EditFlag\":true}");
				i++;
			}
		}
		jsonStr.insert(0, "[").append("]");
		return jsonStr.toString();
	}

}
