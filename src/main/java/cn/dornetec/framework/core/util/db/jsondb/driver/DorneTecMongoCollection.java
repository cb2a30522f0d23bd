/*
 * Implements the driver's MongoCollection<Document> interface as a handle whose only state is the
 * two public name fields. No constructor sets them, so callers must assign them before use. Some
 * methods return those names or pass this object itself to static JsonDbUtil methods: both
 * createIndex lookups, drop, and the option-free and session-free count and countDocuments. Every
 * other override, whatever its declared return type, throws the exception built by unsupported(),
 * so none of them returns a value or reads a document.
 */
package cn.dornetec.framework.core.util.db.jsondb.driver;

import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;

import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

/**
 * MongoCollection of the JSON-file / RDB data mode. It holds no documents itself: MongoBaseDao and
 * MongoUtil create one per call, set collectionName and dbName, and hand it to JsonDbUtil, which keeps
 * the documents in its in-memory table cache and does all reading, filtering and writing.
 * JsonDbUtil reads the two names back through createIndex(null) (table name) and
 * createIndex(null, null, null) (db name). drop() empties the table and count/countDocuments count it
 * through JsonDbUtil, for DAOs that call them on getCollection() directly. Every other driver
 * operation has no JSON-mode counterpart and throws UnsupportedOperationException.
 */
public class DorneTecMongoCollection implements MongoCollection<Document> {
	/**
	 * 属性说明: 集合(表)名称
	 */
	public String collectionName;
	/**
	 * 属性说明: 数据库名称, 通过DorneTecMongoDatabase创建时为空
	 */
	public String dbName;

	/**
	 * 返回集合名称; JsonDbUtil以createIndex(null)读取表名, 本地存储不需要建立索引
	 */
	@Override public String createIndex(Bson keys) { return collectionName; }

	/**
	 * 返回数据库名称; JsonDbUtil以createIndex(null, null, null)读取库名
	 */
	@Override public String createIndex(ClientSession clientSession, Bson keys, IndexOptions indexOptions) { return dbName; }

	/**
	 * 删除集合: 清空该表缓存中的所有文档(RDB模式下同步删除数据库中的记录)
	 */
	@Override public void drop() { JsonDbUtil.deleteDocByFilters(this, null); }

	/**
	 * This builds the exception instead of throwing it, so each caller writes throw
	 * unsupported(...). That gives a method with a non-void return type the throw statement it
	 * needs on every path.
	 */
	private UnsupportedOperationException unsupported(String operation) {
		// The message names the operation and the collection. A handle whose collectionName was
		// never assigned shows the text null after the colon.
		return new UnsupportedOperationException("JSON数据模式不支持MongoCollection." + operation + "(集合:" + collectionName + ")");
	}

	/**
	 * Namespace and document-class getters throw as well, so generic code that asks a collection
	 * for its full name fails on this handle.
	 */
	@Override public MongoNamespace getNamespace() { throw unsupported("getNamespace"); }
	@Override public Class<Document> getDocumentClass() { throw unsupported("getDocumentClass"); }
	/**
	 * Codec, read and write settings return no default; asking for any of them raises the same
	 * exception.
	 */
	@Override public CodecRegistry getCodecRegistry() { throw unsupported("getCodecRegistry"); }
	@Override public ReadPreference getReadPreference() { throw unsupported("getReadPreference"); }
	@Override public WriteConcern getWriteConcern() { throw unsupported("getWriteConcern"); }
	@Override public ReadConcern getReadConcern() { throw unsupported("getReadConcern"); }
	/**
	 * The with* methods throw instead of returning a reconfigured copy, so a chain such as
	 * coll.withWriteConcern(w).insertOne(d) fails at the first step.
	 */
	@Override public <NewDocument> MongoCollection<NewDocument> withDocumentClass(Class<NewDocument> clazz) { throw unsupported("withDocumentClass"); }
	@Override public MongoCollection<Document> withCodecRegistry(CodecRegistry codecRegistry) { throw unsupported("withCodecRegistry"); }
	@Override public MongoCollection<Document> withReadPreference(ReadPreference readPreference) { throw unsupported("withReadPreference"); }
	@Override public MongoCollection<Document> withWriteConcern(WriteConcern writeConcern) { throw unsupported("withWriteConcern"); }
	@Override public MongoCollection<Document> withReadConcern(ReadConcern readConcern) { throw unsupported("withReadConcern"); }
	/**
	 * This passes the handle itself, not a name, so getCount sees whatever collectionName and
	 * dbName hold at the time of the call. This is the form without a filter.
	 */
	@Override public long count() { return JsonDbUtil.getCount(this); }
	/**
	 * The filter is forwarded unchanged. A null filter needs a (Bson) cast, because count(null)
	 * fits both count(Bson) and count(ClientSession) and does not compile.
	 */
	@Override public long count(Bson filter) { return JsonDbUtil.getCount(this, filter); }
	/**
	 * Any CountOptions, even an empty one, makes the call throw, so limit, skip and hint are never
	 * applied.
	 */
	@Override public long count(Bson filter, CountOptions countOptions) { throw unsupported("count"); }
	/**
	 * Counts bound to a session throw whatever their other arguments are.
	 */
	@Override public long count(ClientSession clientSession) { throw unsupported("count"); }
	@Override public long count(ClientSession clientSession, Bson filter) { throw unsupported("count"); }
	@Override public long count(ClientSession clientSession, Bson filter, CountOptions countOptions) { throw unsupported("count"); }
	/**
	 * This makes exactly the same JsonDbUtil call as count(), so both names give the same figure
	 * for the same table state.
	 */
	@Override public long countDocuments() { return JsonDbUtil.getCount(this); }
	/**
	 * As with count(Bson), a literal null filter is ambiguous here against
	 * countDocuments(ClientSession) and needs a cast.
	 */
	@Override public long countDocuments(Bson filter) { return JsonDbUtil.getCount(this, filter); }
	/**
	 * The options and session variants throw, matching the count overloads above.
	 */
	@Override public long countDocuments(Bson filter, CountOptions countOptions) { throw unsupported("countDocuments"); }
	@Override public long countDocuments(ClientSession clientSession) { throw unsupported("countDocuments"); }
	@Override public long countDocuments(ClientSession clientSession, Bson filter) { throw unsupported("countDocuments"); }
	@Override public long countDocuments(ClientSession clientSession, Bson filter, CountOptions countOptions) { throw unsupported("countDocuments"); }
	/**
	 * Both forms throw; only count and countDocuments produce a number through this handle.
	 */
	@Override public long estimatedDocumentCount() { throw unsupported("estimatedDocumentCount"); }
	@Override public long estimatedDocumentCount(EstimatedDocumentCountOptions estimatedDocumentCountOptions) { throw unsupported("estimatedDocumentCount"); }
	/**
	 * distinct throws before the field name or result class is looked at, so a misspelt field
	 * gives the same error, not an empty result.
	 */
	@Override public <TResult> DistinctIterable<TResult> distinct(String name, Class<TResult> resultClass) { throw unsupported("distinct"); }
	@Override public <TResult> DistinctIterable<TResult> distinct(String name, Bson filter, Class<TResult> resultClass) { throw unsupported("distinct"); }
	@Override public <TResult> DistinctIterable<TResult> distinct(ClientSession clientSession, String name, Class<TResult> resultClass) { throw unsupported("distinct"); }
	@Override public <TResult> DistinctIterable<TResult> distinct(ClientSession clientSession, String name, Bson filter, Class<TResult> resultClass) { throw unsupported("distinct"); }
	/**
	 * Every find overload throws, the no-argument one included, so this handle cannot be iterated
	 * for documents.
	 */
	@Override public FindIterable<Document> find() { throw unsupported("find"); }
	@Override public <TResult> FindIterable<TResult> find(Class<TResult> resultClass) { throw unsupported("find"); }
	@Override public FindIterable<Document> find(Bson filter) { throw unsupported("find"); }
	@Override public <TResult> FindIterable<TResult> find(Bson filter, Class<TResult> resultClass) { throw unsupported("find"); }
	/**
	 * The session forms of find fail the same way; no FindIterable is ever created here.
	 */
	@Override public FindIterable<Document> find(ClientSession clientSession) { throw unsupported("find"); }
	@Override public <TResult> FindIterable<TResult> find(ClientSession clientSession, Class<TResult> resultClass) { throw unsupported("find"); }
	@Override public FindIterable<Document> find(ClientSession clientSession, Bson filter) { throw unsupported("find"); }
	@Override public <TResult> FindIterable<TResult> find(ClientSession clientSession, Bson filter, Class<TResult> resultClass) { throw unsupported("find"); }
	/**
	 * The pipeline list is never inspected, so even an empty pipeline throws.
	 */
	@Override public AggregateIterable<Document> aggregate(List<? extends Bson> pipeline) { throw unsupported("aggregate"); }
	@Override public <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline, Class<TResult> resultClass) { throw unsupported("aggregate"); }
	@Override public AggregateIterable<Document> aggregate(ClientSession clientSession, List<? extends Bson> pipeline) { throw unsupported("aggregate"); }
	@Override public <TResult> AggregateIterable<TResult> aggregate(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) { throw unsupported("aggregate"); }
	/**
	 * Change streams cannot be opened; each watch overload, with or without a pipeline or session,
	 * throws.
	 */
	@Override public ChangeStreamIterable<Document> watch() { throw unsupported("watch"); }
	@Override public <TResult> ChangeStreamIterable<TResult> watch(Class<TResult> resultClass) { throw unsupported("watch"); }
	@Override public ChangeStreamIterable<Document> watch(List<? extends Bson> pipeline) { throw unsupported("watch"); }
	@Override public <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson> pipeline, Class<TResult> resultClass) { throw unsupported("watch"); }
	@Override public ChangeStreamIterable<Document> watch(ClientSession clientSession) { throw unsupported("watch"); }
	@Override public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, Class<TResult> resultClass) { throw unsupported("watch"); }
	@Override public ChangeStreamIterable<Document> watch(ClientSession clientSession, List<? extends Bson> pipeline) { throw unsupported("watch"); }
	@Override public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) { throw unsupported("watch"); }
	/**
	 * mapReduce throws in every form; the two String parameters, named name and name2 here, are
	 * never read.
	 */
	@Override public MapReduceIterable<Document> mapReduce(String name, String name2) { throw unsupported("mapReduce"); }
	@Override public <TResult> MapReduceIterable<TResult> mapReduce(String name, String name2, Class<TResult> resultClass) { throw unsupported("mapReduce"); }
	@Override public MapReduceIterable<Document> mapReduce(ClientSession clientSession, String name, String name2) { throw unsupported("mapReduce"); }
	@Override public <TResult> MapReduceIterable<TResult> mapReduce(ClientSession clientSession, String name, String name2, Class<TResult> resultClass) { throw unsupported("mapReduce"); }
	/**
	 * Bulk writes throw before any request in the list runs, so there is no partial result to
	 * undo.
	 */
	@Override public BulkWriteResult bulkWrite(List<? extends WriteModel<? extends Document>> requests) { throw unsupported("bulkWrite"); }
	@Override public BulkWriteResult bulkWrite(List<? extends WriteModel<? extends Document>> requests, BulkWriteOptions bulkWriteOptions) { throw unsupported("bulkWrite"); }
	@Override public BulkWriteResult bulkWrite(ClientSession clientSession, List<? extends WriteModel<? extends Document>> requests) { throw unsupported("bulkWrite"); }
	@Override public BulkWriteResult bulkWrite(ClientSession clientSession, List<? extends WriteModel<? extends Document>> requests, BulkWriteOptions bulkWriteOptions) { throw unsupported("bulkWrite"); }
	/**
	 * Single inserts through this interface throw and leave the document argument untouched; no
	 * _id is added to it.
	 */
	@Override public void insertOne(Document document) { throw unsupported("insertOne"); }
	@Override public void insertOne(Document document, InsertOneOptions insertOneOptions) { throw unsupported("insertOne"); }
	/**
	 * Inserts bound to a session throw as well.
	 */
	@Override public void insertOne(ClientSession clientSession, Document document) { throw unsupported("insertOne"); }
	@Override public void insertOne(ClientSession clientSession, Document document, InsertOneOptions insertOneOptions) { throw unsupported("insertOne"); }
	/**
	 * insertMany throws before reading the list, so none of its documents is stored or changed.
	 */
	@Override public void insertMany(List<? extends Document> documents) { throw unsupported("insertMany"); }
	@Override public void insertMany(List<? extends Document> documents, InsertManyOptions insertManyOptions) { throw unsupported("insertMany"); }
	@Override public void insertMany(ClientSession clientSession, List<? extends Document> documents) { throw unsupported("insertMany"); }
	@Override public void insertMany(ClientSession clientSession, List<? extends Document> documents, InsertManyOptions insertManyOptions) { throw unsupported("insertMany"); }
	/**
	 * Unlike drop(), deleteOne does not call JsonDbUtil; drop() is the only path here to its
	 * delete method.
	 */
	@Override public DeleteResult deleteOne(Bson filter) { throw unsupported("deleteOne"); }
	@Override public DeleteResult deleteOne(Bson filter, DeleteOptions deleteOptions) { throw unsupported("deleteOne"); }
	@Override public DeleteResult deleteOne(ClientSession clientSession, Bson filter) { throw unsupported("deleteOne"); }
	@Override public DeleteResult deleteOne(ClientSession clientSession, Bson filter, DeleteOptions deleteOptions) { throw unsupported("deleteOne"); }
	/**
	 * deleteMany throws for any filter, including an empty Document that would match everything on
	 * a MongoDB server.
	 */
	@Override public DeleteResult deleteMany(Bson filter) { throw unsupported("deleteMany"); }
	@Override public DeleteResult deleteMany(Bson filter, DeleteOptions deleteOptions) { throw unsupported("deleteMany"); }
	@Override public DeleteResult deleteMany(ClientSession clientSession, Bson filter) { throw unsupported("deleteMany"); }
	@Override public DeleteResult deleteMany(ClientSession clientSession, Bson filter, DeleteOptions deleteOptions) { throw unsupported("deleteMany"); }
	/**
	 * replaceOne throws in each form, with UpdateOptions or ReplaceOptions, with or without a
	 * session.
	 */
	@Override public UpdateResult replaceOne(Bson filter, Document document) { throw unsupported("replaceOne"); }
	@Override public UpdateResult replaceOne(Bson filter, Document document, UpdateOptions updateOptions) { throw unsupported("replaceOne"); }
	@Override public UpdateResult replaceOne(Bson filter, Document document, ReplaceOptions replaceOptions) { throw unsupported("replaceOne"); }
	@Override public UpdateResult replaceOne(ClientSession clientSession, Bson filter, Document document) { throw unsupported("replaceOne"); }
	@Override public UpdateResult replaceOne(ClientSession clientSession, Bson filter, Document document, UpdateOptions updateOptions) { throw unsupported("replaceOne"); }
	@Override public UpdateResult replaceOne(ClientSession clientSession, Bson filter, Document document, ReplaceOptions replaceOptions) { throw unsupported("replaceOne"); }
	/**
	 * updateOne with an update document throws, so no upsert happens even when the options ask for
	 * one.
	 */
	@Override public UpdateResult updateOne(Bson filter, Bson update) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(Bson filter, Bson update, UpdateOptions updateOptions) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(ClientSession clientSession, Bson filter, Bson update) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(ClientSession clientSession, Bson filter, Bson update, UpdateOptions updateOptions) { throw unsupported("updateOne"); }
	/**
	 * The forms that take an aggregation-pipeline update throw as well.
	 */
	@Override public UpdateResult updateOne(Bson filter, List<? extends Bson> pipeline) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(Bson filter, List<? extends Bson> pipeline, UpdateOptions updateOptions) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline) { throw unsupported("updateOne"); }
	@Override public UpdateResult updateOne(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline, UpdateOptions updateOptions) { throw unsupported("updateOne"); }
	/**
	 * updateMany mirrors updateOne: every form with an update document or a pipeline throws.
	 */
	@Override public UpdateResult updateMany(Bson filter, Bson update) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(Bson filter, Bson update, UpdateOptions updateOptions) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(ClientSession clientSession, Bson filter, Bson update) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(ClientSession clientSession, Bson filter, Bson update, UpdateOptions updateOptions) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(Bson filter, List<? extends Bson> pipeline) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(Bson filter, List<? extends Bson> pipeline, UpdateOptions updateOptions) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline) { throw unsupported("updateMany"); }
	@Override public UpdateResult updateMany(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline, UpdateOptions updateOptions) { throw unsupported("updateMany"); }
	/**
	 * The find-and-modify methods throw instead of returning. The null that the driver returns for
	 * "no match" never occurs here.
	 */
	@Override public Document findOneAndDelete(Bson filter) { throw unsupported("findOneAndDelete"); }
	@Override public Document findOneAndDelete(Bson filter, FindOneAndDeleteOptions findOneAndDeleteOptions) { throw unsupported("findOneAndDelete"); }
	@Override public Document findOneAndDelete(ClientSession clientSession, Bson filter) { throw unsupported("findOneAndDelete"); }
	@Override public Document findOneAndDelete(ClientSession clientSession, Bson filter, FindOneAndDeleteOptions findOneAndDeleteOptions) { throw unsupported("findOneAndDelete"); }
	/**
	 * findOneAndReplace returns neither the old nor the new document; each form throws.
	 */
	@Override public Document findOneAndReplace(Bson filter, Document document) { throw unsupported("findOneAndReplace"); }
	@Override public Document findOneAndReplace(Bson filter, Document document, FindOneAndReplaceOptions findOneAndReplaceOptions) { throw unsupported("findOneAndReplace"); }
	@Override public Document findOneAndReplace(ClientSession clientSession, Bson filter, Document document) { throw unsupported("findOneAndReplace"); }
	@Override public Document findOneAndReplace(ClientSession clientSession, Bson filter, Document document, FindOneAndReplaceOptions findOneAndReplaceOptions) { throw unsupported("findOneAndReplace"); }
	/**
	 * findOneAndUpdate with an update document throws in each form.
	 */
	@Override public Document findOneAndUpdate(Bson filter, Bson update) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(Bson filter, Bson update, FindOneAndUpdateOptions findOneAndUpdateOptions) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(ClientSession clientSession, Bson filter, Bson update) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(ClientSession clientSession, Bson filter, Bson update, FindOneAndUpdateOptions findOneAndUpdateOptions) { throw unsupported("findOneAndUpdate"); }
	/**
	 * The pipeline forms of findOneAndUpdate throw too.
	 */
	@Override public Document findOneAndUpdate(Bson filter, List<? extends Bson> pipeline) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(Bson filter, List<? extends Bson> pipeline, FindOneAndUpdateOptions findOneAndUpdateOptions) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline) { throw unsupported("findOneAndUpdate"); }
	@Override public Document findOneAndUpdate(ClientSession clientSession, Bson filter, List<? extends Bson> pipeline, FindOneAndUpdateOptions findOneAndUpdateOptions) { throw unsupported("findOneAndUpdate"); }
	/**
	 * Only the no-argument drop() calls JsonDbUtil; the session form throws before any data is
	 * touched.
	 */
	@Override public void drop(ClientSession clientSession) { throw unsupported("drop"); }
	/**
	 * The two-argument createIndex forms throw rather than return a name. A literal
	 * createIndex(null, null) does not compile, because null fits both (Bson, IndexOptions) and
	 * (ClientSession, Bson), so only the one- and three-argument forms serve as name lookups.
	 */
	@Override public String createIndex(Bson keys, IndexOptions indexOptions) { throw unsupported("createIndex"); }
	@Override public String createIndex(ClientSession clientSession, Bson keys) { throw unsupported("createIndex"); }
	/**
	 * createIndexes throws in each form, so the names cannot be read back through a list result
	 * either.
	 */
	@Override public List<String> createIndexes(List<IndexModel> indexes) { throw unsupported("createIndexes"); }
	@Override public List<String> createIndexes(List<IndexModel> indexes, CreateIndexOptions createIndexOptions) { throw unsupported("createIndexes"); }
	@Override public List<String> createIndexes(ClientSession clientSession, List<IndexModel> indexes) { throw unsupported("createIndexes"); }
	@Override public List<String> createIndexes(ClientSession clientSession, List<IndexModel> indexes, CreateIndexOptions createIndexOptions) { throw unsupported("createIndexes"); }
	/**
	 * Index listing throws; the handle holds no index metadata, only the two names.
	 */
	@Override public ListIndexesIterable<Document> listIndexes() { throw unsupported("listIndexes"); }
	@Override public <TResult> ListIndexesIterable<TResult> listIndexes(Class<TResult> resultClass) { throw unsupported("listIndexes"); }
	@Override public ListIndexesIterable<Document> listIndexes(ClientSession clientSession) { throw unsupported("listIndexes"); }
	@Override public <TResult> ListIndexesIterable<TResult> listIndexes(ClientSession clientSession, Class<TResult> resultClass) { throw unsupported("listIndexes"); }
	/**
	 * dropIndex throws for index names and key documents alike, with or without options or a
	 * session.
	 */
	@Override public void dropIndex(String name) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(String name, DropIndexOptions dropIndexOptions) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(Bson keys) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(Bson keys, DropIndexOptions dropIndexOptions) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(ClientSession clientSession, String name) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(ClientSession clientSession, Bson keys) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(ClientSession clientSession, String name, DropIndexOptions dropIndexOptions) { throw unsupported("dropIndex"); }
	@Override public void dropIndex(ClientSession clientSession, Bson keys, DropIndexOptions dropIndexOptions) { throw unsupported("dropIndex"); }
	/**
	 * dropIndexes throws in each form.
	 */
	@Override public void dropIndexes() { throw unsupported("dropIndexes"); }
	@Override public void dropIndexes(ClientSession clientSession) { throw unsupported("dropIndexes"); }
	@Override public void dropIndexes(DropIndexOptions dropIndexOptions) { throw unsupported("dropIndexes"); }
	@Override public void dropIndexes(ClientSession clientSession, DropIndexOptions dropIndexOptions) { throw unsupported("dropIndexes"); }
	/**
	 * renameCollection throws, and this method does not assign collectionName; the name changes
	 * only when a caller sets the public field.
	 */
	@Override public void renameCollection(MongoNamespace mongoNamespace) { throw unsupported("renameCollection"); }
	@Override public void renameCollection(MongoNamespace mongoNamespace, RenameCollectionOptions renameCollectionOptions) { throw unsupported("renameCollection"); }
	@Override public void renameCollection(ClientSession clientSession, MongoNamespace mongoNamespace) { throw unsupported("renameCollection"); }
	@Override public void renameCollection(ClientSession clientSession, MongoNamespace mongoNamespace, RenameCollectionOptions renameCollectionOptions) { throw unsupported("renameCollection"); }
}
