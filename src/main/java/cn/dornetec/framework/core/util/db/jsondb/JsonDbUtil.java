/*
 * Serves MongoDB-style reads and writes from an in-memory cache of Document lists, one per
 * lower-cased table name, held in a shared static map. Reads fetch a table's list through
 * getCacheData, which loads it from a relational database or starts it empty in local-JSON mode.
 * searchDocs then filters that list on equality, regex patterns matched as plain substrings, $in,
 * $ne, range, $exists, $or and $and, and can deep-copy the matches. Writes change the cached list
 * first; in relational mode they then write the row with a jsonBody column and send a cluster
 * command naming the table, and on a database error they reload the table and rethrow. When the
 * platform.data.allow.edit setting is not true, every write is skipped. Helpers at the end sort,
 * page and group result lists.
 */
package cn.dornetec.framework.core.util.db.jsondb;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.LoadPlatformDataFromRdb;
import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

public class JsonDbUtil {
  /**
   * Read once when the class loads. Any value other than true (case-insensitive) turns each public
   * write method into a no-op that leaves both the cache and the database untouched.
   */
  private static boolean CanSaveDocumentFlag = ConfigUtil.getLocalConfig("platform.data.allow.edit", "true").equalsIgnoreCase("true");
  /**
   * Maps a table name to its cached documents. CopyOnWriteArrayList lets readers iterate while
   * writers add or remove, and each iterator sees a snapshot.
   */
  private static ConcurrentMap<String, CopyOnWriteArrayList<Document>> JsonDataHashMap = new ConcurrentHashMap<>();

  /**
   * Returns the live map itself, so any change a caller makes to it affects every later lookup.
   */
  public static ConcurrentMap<String, CopyOnWriteArrayList<Document>> getJsonDataHashMap() {
    return JsonDataHashMap;
  }

  /**
   * Replaces any cached list for the name. The key is stored as given, but getCacheData looks up
   * lower-cased names, so the entry is found only if the name passed here is already lower-case.
   */
  public static void addJsonData(String tableName, CopyOnWriteArrayList<Document> docs) {
    JsonDataHashMap.put(tableName, docs);
  }

  /**
   * With cover false and a list already cached, the new documents are appended to that existing
   * list instead of replacing it. For example, cached [a] plus [b] gives [a, b] in the same list
   * object.
   */
  public static void addJsonData(String tableName, CopyOnWriteArrayList<Document> docs, boolean cover) {
    if (cover || !JsonDataHashMap.containsKey(tableName)) {
      JsonDataHashMap.put(tableName, docs);
    } else {
      CopyOnWriteArrayList<Document> list = JsonDataHashMap.get(tableName);
      list.addAll(docs);
      JsonDataHashMap.put(tableName, list);
    }
  }


  /**
   * Describes only the tables already in the cache, one Document each, with the name also used as
   * remarks. Tables not yet loaded are absent.
   */
  public static List<Document> listAllTables() {
    List<Document> tableList = new ArrayList<>();

    for (String tableName : JsonDataHashMap.keySet()) {
      Document doc = new Document();
      doc.put("tableName", tableName);
      doc.put("tableType", "table");
      doc.put("remarks", tableName);
      tableList.add(doc);
    }
    return tableList;
  }


  /**
   * A "db.table" name is cut to "table", so all databases share one cache entry per table name.
   * The loaders key tables by lower-cased name, so the lookup does too.
   */
  private static List<Document> getCacheData(String dbName, String tableName) {
    if (tableName.contains(".")) {
      tableName = StringUtils.substringAfter(tableName, ".");
    }
    CopyOnWriteArrayList<Document> list = JsonDataHashMap.get(tableName.toLowerCase());
    // Checked a second time under the class lock, so that two threads missing the same table load
    // it only once. The lock is shared with reloadRdbTableCache.
    if (list == null) {
      synchronized (JsonDbUtil.class) {
        list = JsonDataHashMap.get(tableName.toLowerCase());
        if (list == null) {
          // In local JSON mode an unknown table starts as an empty list that is registered in the
          // map, so later inserts to it stay cached.
          if (AppContext.getDataInLocalJsonFile()) {
            list = new CopyOnWriteArrayList<>();
            JsonDataHashMap.put(tableName.toLowerCase(), list);
          } else if (AppContext.getDataInRdb()) {
            // loadDataByTableName puts the loaded list into the map itself. If neither data mode
            // is on, null is returned.
            list = LoadPlatformDataFromRdb.loadDataByTableName(dbName, tableName);
          }
        }
      }
    }

    return list;
  }


  /**
   * Synchronized on the class, which is the same lock getCacheData takes for first loads, so a
   * reload and a first load never run at once. Outside relational mode it does nothing and the
   * cached list is left as it is.
   */
  public synchronized static void reloadRdbTableCache(String dbName, String tableName) {
    if (tableName.contains(".")) {
      tableName = StringUtils.substringAfter(tableName, ".");
    }
    if (AppContext.getDataInRdb()) {
      LoadPlatformDataFromRdb.loadDataByTableName(dbName, tableName);
    }
  }


  /**
   * The two createIndex calls on the collection supply the table and database names used as cache
   * keys, here and in every other collection-based method. The returned list is the cached list
   * itself.
   */
  public static List<Document> findAllDocs(MongoCollection<Document> mc) {
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);

    return getCacheData(dbName, tableName);
  }

  public static int getCount(MongoCollection<Document> mc, Bson filters) {
    // Searches without copying, since only the size is needed.
    List<Document> docs = findDocs(mc, filters, false);
    return docs.size();
  }


  public static int getCount(MongoCollection<Document> mc) {
    // Counts the whole cached table, loading it first if needed.
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    return getCacheData(dbName, tableName).size();
  }

  /**
   * sortDirection 1 sets isAscending to false, which sortByProperty turns into ascending string
   * order of orderById. Any other value gives descending order.
   */
  public static List<Document> findDocs(MongoCollection<Document> mc, Bson filters, String orderById, int sortDirection) {
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);

    // Copied into a new ArrayList so that sorting never reorders the cached list. The elements are
    // still the cached Document objects.
    List<Document> allDocs = new ArrayList<>();
    allDocs.addAll(getCacheData(dbName, tableName));

    if (allDocs.size() == 0) {
      return allDocs;
    }
    BsonDocument bsonDocument = null;
    // A null filter leaves bsonDocument null. searchDocs then returns allDocs unfiltered and
    // uncopied.
    if (filters != null) {
      bsonDocument = filters.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry());
    }

    List<Document> resultDocs = searchDocs(allDocs, bsonDocument, true);
    Boolean isAscending;
    if (sortDirection == 1) {
      isAscending = false;
    } else {
      isAscending = true;
    }
    sortByProperty(resultDocs, orderById, isAscending);
    return resultDocs;
  }

  /**
   * Defaults to deep-copied results when a filter is given, so callers can change them without
   * touching the cache.
   */
  public static List<Document> findDocs(MongoCollection<Document> mc, Bson filters) {
    return findDocs(mc, filters, true);
  }


  /**
   * copyDataFlag false returns the cached Document objects themselves. updateDoc and the delete
   * methods rely on this to change or identify the cached entries.
   */
  public static List<Document> findDocs(MongoCollection<Document> mc, Bson filters, boolean copyDataFlag) {
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);

    List<Document> docs = new ArrayList<>();
    docs.addAll(getCacheData(dbName, tableName));

    if (docs.size() == 0) {
      return docs;
    }
    BsonDocument bsonDocument = null;
    if (filters != null) {
      bsonDocument = filters.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry());
    }

    return searchDocs(docs, bsonDocument, copyDataFlag);
  }

  /**
   * Filters a list the caller supplies instead of a cached table. Matches are deep-copied, but a
   * null filter returns listData itself.
   */
  public static List<Document> findDocs(List<Document> listData, Bson filters) {
    BsonDocument bsonDocument = null;
    if (filters != null) {
      bsonDocument = filters.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry());
    }
    return searchDocs(listData, bsonDocument, true);
  }


  /**
   * Upserts by id. A cached document with the same id has its contents replaced in place, so the
   * same object stays in the list; otherwise newdoc is appended. A blank id gets a fresh one.
   * Returns newdoc, which is unchanged when writes are disabled.
   */
  public static Document saveDoc(MongoCollection<Document> mc, Document newdoc) {
    if (!CanSaveDocumentFlag || newdoc == null) {
      return newdoc;
    }
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    List<Document> allTableDocs = getCacheData(dbName, tableName);
    String id = DocumentUtil.getDocumentId(newdoc);
    boolean updateFlag = false;
    if (!StringUtils.isBlank(id)) {
      for (Document docItem : allTableDocs) {

        if (!DocumentUtil.getDocumentId(docItem).equals(id)) {
          continue;
        }
        // The flag passed is false on this update path and true on the two new-document paths
        // below.
        DocumentUtil.setDocCoreDefaultValue(newdoc, false);
        // Clearing first drops fields that newdoc lacks, so the result is a full replacement
        // rather than a merge.
        docItem.clear();
        docItem.putAll(newdoc);
        updateFlag = true;
        break;
      }
      if (!updateFlag) {
        DocumentUtil.setDocCoreDefaultValue(newdoc, true);
        allTableDocs.add(newdoc);
      }
    } else {
      DocumentUtil.setDocCoreDefaultValue(newdoc, true);
      newdoc.put("id", DocumentUtil.getNewDocumentId());
      allTableDocs.add(newdoc);
    }
    saveDocToRdb(dbName, tableName, newdoc);
    return newdoc;
  }


  /**
   * On an error the table's cache is loaded again from the database, so the change made to it
   * before this call is dropped, and the error is thrown on to the caller.
   */
  private static void saveDocToRdb(String dbName, String tableName, Document doc) {
    if (AppContext.getDataInRdb()) {
      try {
        // jsonBody holds the JSON of the document's fields and is added to the passed object
        // itself. On saveDoc's update path that object is newdoc, not the cached entry.
        doc.put("jsonBody", JsonUtil.doc2Json(doc));
        // The row is written through RdbUtil.saveDoc with id as the key column.
        RdbUtil.saveDoc(AppContext.getPlatformConnection(), tableName, doc, "id");
        sendClusterCommand(dbName, tableName, "save");
      } catch (Exception e) {
        ExceptionUtil.log(e);
        reloadRdbTableCache(dbName, tableName);
        throw new RuntimeException(e);
      }

    }
  }

  /**
   * Does nothing until servlet initialization has succeeded. actionId is not put into the message,
   * so receivers get only dbName and tableName under the jsonDbCache command.
   */
  private static void sendClusterCommand(String dbName, String tableName, String actionId) throws Exception {
    if (!ServletInitApplication.getInitSuccessFlag()) {
      return;
    }
    Document paramsdoc = new Document();
    paramsdoc.put("dbName", dbName);
    paramsdoc.put("tableName", tableName);
    ClusterCommandUtil.sendClusterCommand("jsonDbCache", paramsdoc);
  }

  /**
   * Unlike saveDocToRdb, this prefixes the table name with dbName when dbName is not blank, for
   * both the insert and the cluster command. On failure, reloadRdbTableCache strips the prefix
   * again.
   */
  private static void batchInsertDocsToRdb(String dbName, String tableName, List<Document> newdocs) {
    if (AppContext.getDataInRdb()) {
      if (StringUtils.isNotBlank(dbName)) {
        tableName = dbName + "." + tableName;
      }
      try {
        // Each document here is also the object now in the cache, so it keeps the jsonBody field
        // after the batch insert.
        for (Document doc : newdocs) {
          doc.put("jsonBody", JsonUtil.doc2Json(doc));
        }
        RdbUtil.batchInsert(AppContext.getPlatformConnection(), tableName, newdocs, 10000);
        sendClusterCommand(dbName, tableName, "insert");
      } catch (Exception e) {
        ExceptionUtil.log(e);
        reloadRdbTableCache(dbName, tableName);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Deletes by id only, with the id bound as the statement parameter. The table name goes into the
   * SQL without a database prefix.
   */
  private static void deleteDocFromRdb(String dbName, String tableName, Document doc) {
    if (AppContext.getDataInRdb()) {
      try {
        String sql = "delete from " + tableName + " where id=?";
        RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(), sql, DocumentUtil.getDocumentId(doc));
        sendClusterCommand(dbName, tableName, "delete");
      } catch (Exception e) {
        ExceptionUtil.log(e);
        reloadRdbTableCache(dbName, tableName);
        throw new RuntimeException(e);
      }
    }
  }


  /**
   * Appends without looking for a cached document with the same id. Only a document with a blank
   * id gets core defaults and a new id; one that already has an id is added as it is. Returns 1
   * once the database write returns, or 0 when writes are disabled or newdoc is null.
   */
  public static int insertDoc(MongoCollection<Document> mc, Document newdoc) {
    if (!CanSaveDocumentFlag || newdoc == null) {
      return 0;
    }
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    List<Document> allTableDocs = getCacheData(dbName, tableName);
    int i = 0;
    String id = DocumentUtil.getDocumentId(newdoc);
    if (StringUtils.isBlank(id)) {
      DocumentUtil.setDocCoreDefaultValue(newdoc, true);
      newdoc.put("id", DocumentUtil.getNewDocumentId());
    }
    allTableDocs.add(newdoc);
    i = 1;
    saveDocToRdb(dbName, tableName, newdoc);
    return i;
  }

  /**
   * Ids are filled in for documents that lack one, but core defaults are not set. The documents
   * are added to the cache and then batch-written. The result is 1 for any non-empty list, not the
   * number inserted.
   */
  public static int batchInsert(MongoCollection<Document> mc, List<Document> newdocs) {
    if (!CanSaveDocumentFlag || newdocs == null) {
      return 0;
    }
    if (newdocs.size() == 0) {
      return 0;
    }
    int i = 0;
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    List<Document> allTableDocs = getCacheData(dbName, tableName);
    for (Document doc : newdocs) {
      if (StringUtils.isBlank(DocumentUtil.getDocumentId(doc))) {
        doc.put("id", DocumentUtil.getNewDocumentId());
      }
    }
    allTableDocs.addAll(newdocs);
    i = 1;
    batchInsertDocsToRdb(dbName, tableName, newdocs);
    return i;
  }


  /**
   * Matches are the cached objects themselves (no copy), so changing them changes the cache. The
   * fields of newdoc are merged into each match (like $set), and each keeps its own id. A null
   * filter matches every document.
   * Returns 0 when nothing matches and insertFlag is false.
   */
  public static int updateDoc(MongoCollection<Document> mc, Bson filters, Document newdoc, boolean insertFlag) {
    if (!CanSaveDocumentFlag || newdoc == null) {
      return 0;
    }
    int i = 0;
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    List<Document> allTableDocs = getCacheData(dbName, tableName);

    // An uncopied search, so that putAll below changes the cached objects.
    List<Document> resultDocs = findDocs(mc, filters, false);
    // Enters the merge branch when something matched. It also enters when nothing matched and
    // insertFlag is false, and then the loop runs zero times and 0 is returned.
    if (resultDocs.size() != 0 || insertFlag == false) {
      for (Document docItem : resultDocs) {
        String itemId = DocumentUtil.getDocumentId(docItem);
        DocumentUtil.setDocCoreDefaultValue(newdoc, false);
        docItem.putAll(newdoc);
        // putAll may bring newdoc's id along, so each match's own id is put back afterwards.
        docItem.put("id", itemId);
        i = 1;
        // A shallow copy is saved, so the jsonBody field that saveDocToRdb adds lands on the copy
        // and not on the cached document.
        saveDocToRdb(dbName, tableName, new Document(docItem));
      }
    } else {
      // Upsert path: nothing matched and insertFlag is true, so newdoc is added as a new document
      // with a fresh id, whatever id it carried.
      DocumentUtil.setDocCoreDefaultValue(newdoc, true);
      newdoc.put("id", DocumentUtil.getNewDocumentId());
      allTableDocs.add(newdoc);
      i = 1;
      saveDocToRdb(dbName, tableName, newdoc);
    }
    return i;
  }

  /**
   * ids is split into a set by CommonUtil.splitAsSet. The return value counts the cached documents
   * whose id is in that set.
   */
  public static int deleteDocByIds(MongoCollection<Document> mc, String ids) {
    if (!CanSaveDocumentFlag) {
      return 0;
    }
    int i = 0;
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    Set<String> idsSet = CommonUtil.splitAsSet(ids);
    List<Document> allTableDocs = getCacheData(dbName, tableName);
    // The CopyOnWriteArrayList iterator walks a snapshot, so removing inside the loop neither
    // throws nor skips elements. Each removal is followed by its own database delete.
    for (Document docItem : allTableDocs) {
      String id = DocumentUtil.getDocumentId(docItem);
      if (idsSet.contains(id)) {
        i++;
        allTableDocs.remove(docItem);
        deleteDocFromRdb(dbName, tableName, docItem);
      }
    }
    return i;
  }

  /**
   * Matches are found with an uncopied search and reduced to their ids. Then every cached document
   * with one of those ids is removed from the cache and deleted from the database. A null filter
   * matches, and so deletes, the whole table.
   */
  public static int deleteDocByFilters(MongoCollection<Document> mc, Bson filters) {
    if (!CanSaveDocumentFlag) {
      return 0;
    }
    String tableName = mc.createIndex(null);
    String dbName = mc.createIndex(null, null, null);
    Set<String> idsSet = new HashSet<>();
    List<Document> allTableDocs = getCacheData(dbName, tableName);
    List<Document> deleteDocs = findDocs(mc, filters, false);
    for (Document doc : deleteDocs) {
      idsSet.add(DocumentUtil.getDocumentId(doc));
    }
    int i = 0;
    for (Document docItem : allTableDocs) {
      String id = DocumentUtil.getDocumentId(docItem);
      if (idsSet.contains(id)) {
        i++;
        allTableDocs.remove(docItem);
        deleteDocFromRdb(dbName, tableName, docItem);
      }
    }
    return i;
  }


  /**
   * Evaluates a Mongo-style filter against listData. With several top-level keys a document must
   * satisfy each key. With one key, $or and $and are handled by recursion and any other key by a
   * direct field test. Values are compared as strings, operator documents go to compareValue, and
   * results are de-duplicated by id.
   */
  private static List<Document> searchDocs(List<Document> listData, BsonDocument bsonDocument, boolean copyDataFlag) {
    // A null filter returns the input list itself, even when copyDataFlag is true.
    if (bsonDocument == null) {
      return listData;
    }
    if (listData == null) {
      return new ArrayList<>();
    }
    List<Document> returnList = new ArrayList<>();
    BsonValue Value = null;
    Set<String> keySet = bsonDocument.asDocument().keySet();
    BsonArray array = null;
    // Multi-key case: i counts how many top-level keys this document satisfies.
    if (keySet.size() > 1) {
      for (Document doc : listData) {
        int i = 0;
        for (String key : keySet) {
          Object object = doc.get(key);
          // Only the first key of each $or alternative is tested here. One passing alternative
          // counts the whole $or as one satisfied key, and a missing field never passes.
          if (key.equals("$or")) {
            boolean flag = false;
            array = bsonDocument.getArray("$or");
            Iterator iterator = array.iterator();
            while (iterator.hasNext()) {
              BsonValue bsonValue = (BsonValue) iterator.next();
              BsonDocument asDocument = bsonValue.asDocument();
              Iterator<String> keySet2 = asDocument.keySet().iterator();
              if (keySet2.hasNext()) {
                String next = keySet2.next();
                if (doc.get(next) != null) {
                  String docFieldValue = DocumentUtil.getString(doc, next);
                  BsonValue bsonValue2 = asDocument.get(next);
                  if (bsonValue2 instanceof BsonString) {
                    BsonString bs = (BsonString) bsonValue2;
                    if (docFieldValue.equals(bs.getValue())) {
                      flag = true;
                    }
                  } else if (bsonValue2 instanceof BsonInt32) {
                    BsonInt32 bs = (BsonInt32) bsonValue2;
                    if (docFieldValue.toString().equals(String.valueOf(bs.getValue()))) {
                      flag = true;
                    }
                  } else if (bsonValue2 instanceof BsonBoolean) {
                    BsonBoolean bs = (BsonBoolean) bsonValue2;
                    if (docFieldValue.toString().equals(bs.getValue() ? "true" : "false")) {
                      flag = true;
                    }
                  } else if (bsonValue2 instanceof BsonRegularExpression) {
                    BsonRegularExpression bs = (BsonRegularExpression) bsonValue2;
                    if (docFieldValue.indexOf(bs.getPattern()) > -1) {
                      flag = true;
                    }
                  } else {
                    // An operator document passes here when any one of its operators matches,
                    // unlike the top-level test below, which needs all of them.
                    if (bsonValue2.getBsonType().toString().equals("DOCUMENT")) {
                      BsonDocument asDocument2 = bsonValue2.asDocument();
                      Set<String> keySet3 = asDocument2.keySet();

                      for (String keyItem3 : keySet3) {
                        boolean compareResult = compareValue(bsonValue2, doc.get(next), keyItem3);
                        if (compareResult) {
                          flag = true;
                        }
                      }
                    }
                  }
                }
              }
            }
            if (flag) {
              i++;
            }
            continue;
          }
          Value = bsonDocument.get(key);
          // A missing field can still be tested only when the filter value is exactly {$exists:
          // ...}. Otherwise the key stays unsatisfied.
          if (doc.get(key) != null || (Value.isDocument() && Value.asDocument().size() == 1 && Value.asDocument().containsKey("$exists"))) {
            // String.valueOf turns a missing field into the text null, but compareValue receives
            // the raw object instead.
            String docFieldValue = String.valueOf(doc.get(key));
            if (Value instanceof BsonString) {
              BsonString bs = (BsonString) Value;
              if (docFieldValue.equals(bs.getValue())) {
                i++;
              }
            } else if (Value instanceof BsonInt32) {
              BsonInt32 bs = (BsonInt32) Value;
              if (docFieldValue.toString().equals(String.valueOf(bs.getValue()))) {
                i++;
              }
            } else if (Value instanceof BsonBoolean) {
              BsonBoolean bs = (BsonBoolean) Value;
              if (docFieldValue.toString().equals(bs.getValue() ? "true" : "false")) {
                i++;
              }
            } else if (Value instanceof BsonRegularExpression) {
              BsonRegularExpression bs = (BsonRegularExpression) Value;
              if (docFieldValue.contains(bs.getPattern())) {
                i++;
              }
            } else {
              // Every operator in the document must match; for example {$gte: a, $lt: m} needs
              // both comparisons to be true. Filter values of other BSON types, such as 64-bit
              // integers or doubles, leave the key unsatisfied.
              if (Value.getBsonType().toString().equals("DOCUMENT")) {
                Set<String> keySet2 = Value.asDocument().keySet();
                int j = 0;
                for (String keyItem2 : keySet2) {
                  boolean compareResult = compareValue(Value, object, keyItem2);
                  if (compareResult) {
                    j++;
                  }
                }
                if (keySet2.size() == j) {
                  i++;
                }
              }
            }
          }
        }
        // Kept only when every top-level key was satisfied; for example {a: x, b: y} needs i == 2.
        if (i == keySet.size()) {
          addDocToResultDocs(returnList, doc);
        }
      }
    } else {
      //keys.length==1的情况
      String key = keySet.iterator().next();
      // Each alternative is searched over the whole list, and the matches are unioned by id, so a
      // document matching two alternatives appears once.
      if (key.equals("$or")) {
        array = bsonDocument.getArray("$or");
        for (BsonValue bsonValue : array
        ) {
          // Sub-filters are searched without copying; the whole result is copied below when
          // copyDataFlag is true.
          List<Document> fdocs = searchDocs(listData, bsonValue.asDocument(), false);
          addAllDocsToResultDocs(returnList, fdocs);
        }
      } else if (key.equals("$and")) {
        Set<String> allIds = null;
        array = bsonDocument.getArray("$and");
        for (BsonValue bsonValue : array
        ) {
          List<Document> andDocs = searchDocs(listData, bsonValue.asDocument(), false);
          Set<String> ids = getAllDocsIds(andDocs);
          if (allIds == null) {
            allIds = ids;
          } else {
            allIds.retainAll(ids);
          }

          addAllDocsToResultDocs(returnList, andDocs);
        }
        Iterator<Document> it = returnList.iterator();
        while (it.hasNext()) {
          Document docItem = it.next();
          String id = DocumentUtil.getDocumentId(docItem);
          if (!allIds.contains(id)) {
            it.remove();
          }
        }
      } else {
        // Single plain key: the same tests as the multi-key branch, but each match is added
        // directly. docFieldValue stays the raw object, so the string tests call toString on it.
        Value = bsonDocument.get(key);
        for (Document doc : listData) {
          Object docFieldValue = doc.get(key);
          if (docFieldValue != null || (Value.isDocument() && Value.asDocument().size() == 1 && Value.asDocument().containsKey("$exists"))) {
            if (Value instanceof BsonString) {
              BsonString bs = (BsonString) Value;
              if (docFieldValue.toString().equals(bs.getValue())) {
                addDocToResultDocs(returnList, doc);
              }
            } else if (Value instanceof BsonInt32) {
              BsonInt32 bs = (BsonInt32) Value;
              if (docFieldValue.toString().equals(String.valueOf(bs.getValue()))) {
                addDocToResultDocs(returnList, doc);
              }
            } else if (Value instanceof BsonBoolean) {
              BsonBoolean bs = (BsonBoolean) Value;
              if (docFieldValue.toString().equals(bs.getValue() ? "true" : "false")) {
                addDocToResultDocs(returnList, doc);
              }
            } else if (Value instanceof BsonRegularExpression) {
              BsonRegularExpression bs = (BsonRegularExpression) Value;
              if (docFieldValue.toString().contains(bs.getPattern())) {
                addDocToResultDocs(returnList, doc);
              }
            } else {
              if (Value.getBsonType().toString().equals("DOCUMENT")) {
                Set<String> keySet2 = Value.asDocument().keySet();
                int i = 0;
                for (String keyItem2 : keySet2) {

                  boolean compareResult = compareValue(Value, docFieldValue, keyItem2);
                  if (compareResult) {
                    i++;
                  }
                }
                if (keySet2.size() == i) {
                  addDocToResultDocs(returnList, doc);
                }
              }
            }
          }
        }
      }
    }

    // Deep copy by serialization, so callers cannot change the cache through the result.
    if (copyDataFlag) {
      List<Document> copyData = deepCopy(returnList);

      return copyData;
    }
    return returnList;
  }

  /**
   * Collects the ids into a fresh mutable HashSet, which the $and branch then narrows with
   * retainAll.
   */
  private static Set<String> getAllDocsIds(List<Document> resultDocs) {
    HashSet<String> idSets = new HashSet<>();
    for (Document rdoc : resultDocs
    ) {
      idSets.add(DocumentUtil.getDocumentId(rdoc));
    }
    return idSets;
  }

  /**
   * Appends doc unless a document with the same id is already in resultDocs. The id set is rebuilt
   * from resultDocs on every call.
   */
  private static void addDocToResultDocs(List<Document> resultDocs, Document doc) {
    HashSet<String> idSets = new HashSet<>();
    for (Document rdoc : resultDocs
    ) {
      idSets.add(DocumentUtil.getDocumentId(rdoc));
    }
    String id = DocumentUtil.getDocumentId(doc);
    if (!idSets.contains(id)) {
      resultDocs.add(doc);
    }
  }


  /**
   * Bulk form of addDocToResultDocs. The id set is built once from resultDocs and not updated
   * while adding, so documents within docs are not checked against each other.
   */
  private static void addAllDocsToResultDocs(List<Document> resultDocs, List<Document> docs) {
    HashSet<String> idSets = new HashSet<>();
    for (Document rdoc : resultDocs
    ) {
      idSets.add(DocumentUtil.getDocumentId(rdoc));
    }
    for (Document doc : docs
    ) {
      String id = DocumentUtil.getDocumentId(doc);
      if (!idSets.contains(id)) {
        resultDocs.add(doc);
      }
    }


  }

  /**
   * Tests the single operator keyItem2 of the operator document Value against the field value.
   * Range operators compare string forms lexicographically; for example {$gt: "b"} against field
   * "c" gives "b".compareTo("c") < 0, so it passes. Operators not listed return false.
   */
  private static boolean compareValue(BsonValue Value, Object docFieldValue, String keyItem2) {
    boolean result = false;
    String bsonValue = "";
    BsonDocument bsonValueDoc = Value.asDocument();
    switch (keyItem2) {
      case "$in":
        BsonArray bsonArray = Value.asDocument().getArray(keyItem2);
        // $in takes the document field as a List of strings, or a single value by its string form.
        // Each filter element must be a BsonString, otherwise the cast throws.
        List<String> docVArray = docFieldValue instanceof List ? (List<String>) docFieldValue : Collections.singletonList(docFieldValue.toString());
        boolean findFlag = false;
        for (BsonValue bv : bsonArray
        ) {
          String bvString = ((BsonString) bv).getValue();
          for (String dv : docVArray
          ) {
            if (dv.equals(bvString)) {
              findFlag = true;
              break;
            }
          }
          if (findFlag) {
            result = true;
            break;
          }

        }
        break;
      // $ne reads the filter value with getString, so that value must be a BSON string. The field
      // is compared by its string form.
      case "$ne":
        bsonValue = Value.asDocument().getString(keyItem2).getValue();
        if (!bsonValue.toString().equals(docFieldValue.toString())) {
          result = true;
        }
        break;
      case "$gt":
        bsonValue = bsonValueToString(bsonValueDoc.get(keyItem2));
        if (bsonValue.toString().compareTo(docFieldValue.toString()) < 0) {
          result = true;
        }
        break;
      case "$gte":
        bsonValue = bsonValueToString(bsonValueDoc.get(keyItem2));
        // compareTo below 1 means the filter sorts at or before the field; for example "b" against
        // "b" gives 0 and passes.
        if (bsonValue.toString().compareTo(docFieldValue.toString()) < 1 || bsonValue.equals(docFieldValue)) {
          result = true;
        }
        break;
      case "$lt":
        bsonValue = bsonValueToString(bsonValueDoc.get(keyItem2));
        if (bsonValue.toString().compareTo(docFieldValue.toString()) > 0) {
          result = true;
        }
        break;
      case "$lte":
        bsonValue = bsonValueToString(bsonValueDoc.get(keyItem2));
        // Passes when the filter string sorts after the field, or when the filter string equals
        // the raw field object, which needs the field to be that same String.
        if (bsonValue.toString().compareTo(docFieldValue.toString()) > 0 || bsonValue.equals(docFieldValue)) {
          result = true;
        }
        break;
      // true needs a non-null field and false needs a null one, so a field that is present with
      // value null counts as absent.
      case "$exists":
        BsonBoolean bsonBoolean = Value.asDocument().getBoolean(keyItem2);
        if (bsonBoolean.getValue()) {
          if (docFieldValue != null) {
            result = true;
          }
        } else {
          if (docFieldValue == null) {
            result = true;
          }
        }
        break;
    }
    return result;
  }


  /**
   * Strings and numbers give their plain value text; for example Int32 42 gives 42. Other types
   * fall back to BsonValue.toString().
   */
  private static String bsonValueToString(BsonValue value) {
    if (value.isString()) {
      return value.asString().getValue();
    } else if (value.isInt32()) {
      return String.valueOf(value.asInt32().getValue());
    } else if (value.isInt64()) {
      return String.valueOf(value.asInt64().getValue());
    } else if (value.isDouble()) {
      return String.valueOf(value.asDouble().getValue());
    }
    return value.toString();
  }

  /**
   * Serializes the whole list and reads it back, which gives new Document objects and new nested
   * values; everything in the list must be Serializable. On any error the stack trace is printed
   * and null is returned.
   */
  private static <T> List<T> deepCopy(List<T> src) {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream(byteOut);
      out.writeObject(src);
      ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
      ObjectInputStream in = new ObjectInputStream(byteIn);
      return (List<T>) in.readObject();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Sorts listData in place by the string form of propertyName. isAscending true orders from
   * greatest to least, and false from least to greatest; for example a, c, b with false gives a,
   * b, c. A pair where either document or either value is null compares as equal.
   */
  public static void sortByProperty(List<Document> listData, String propertyName, boolean isAscending) {
    Collections.sort(listData, new Comparator<Document>() {
      public int compare(Document o1, Document o2) {
        if (o1 == null || o2 == null) {
          return 0;
        }
        Object v1 = o1.get(propertyName);
        Object v2 = o2.get(propertyName);
        if (v1 != null && v2 != null) {
          if (isAscending) {
            return v2.toString().compareTo(v1.toString());
          } else {
            return v1.toString().compareTo(v2.toString());
          }
        }
        return 0;
      }
    });
  }

  /**
   * pageNo counts from 1. A page past the end starts instead at (size / limit) * limit; with 25
   * items and limit 10, page 2 gives items 10 to 19 and page 3 gives items 20 to 24. A list no
   * longer than limit is returned whole. Otherwise the result is a subList view backed by
   * listData.
   */
  public static List<Document> listPaging(List<Document> listData, int limit, int pageNo) {
    int listSize = listData.size();
    if (listSize > limit) {
      if (pageNo * limit > listSize) {
        pageNo = listSize / limit;
        return listData.subList(pageNo * limit, listSize);
      } else {
        return listData.subList((pageNo - 1) * limit, pageNo * limit);
      }
    } else {
      return listData;
    }
  }

  /**
   * Groups documents by the string value of propertyName, keeping input order within each group,
   * and leaves out documents without the key. For example values a, b, a give {a: [first, third],
   * b: [second]}. Each distinct value rescans the whole list.
   */
  public static Map<String, List<Document>> groupByProperty(List<Document> listData, String propertyName) {
    Map<String, List<Document>> ret = new HashMap();
    Set<String> propertySet = new HashSet<>();
    List<Document> list = null;
    for (Document doc : listData) {
      if (doc.containsKey(propertyName)) {
        propertySet.add(doc.getString(propertyName));
      }
    }
    for (String s : propertySet) {
      list = new ArrayList<>();
      for (Document doc : listData) {
        if (doc.containsKey(propertyName) && doc.getString(propertyName).equals(s)) {

          list.add(doc);
        }
      }
      ret.put(s, list);
    }


    return ret;
  }


}
