/*
 * Exposes MongoDB administration over REST: it lists databases with size stats, reports server
 * status, lists collections with counts, reads documents (filtered, or one page at a time), backs
 * a whole database up to files under the resource directory, exports a collection, and imports an
 * uploaded package. Every read endpoint builds a Document whose "rows" entry holds the results and
 * returns it through ViewUtil.getJsonView. Export wraps each record under a "dbName#collName" key,
 * and importData splits that key on '#' to pick the target database and collection. Backup files
 * instead key each record as "dbName.collName".
 */
package cn.dornetec.designer.dbmgr.mongo.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * MongoDB数据管理及数据包导入导出控制器
 */
@BeanConfig(appId = "core", beanId = "MongodbManageController", beanName = "MongodbManageController", beanType = "Controller")
@RestConfig(url = "/rest/dbmanager/mongo")
public class MongodbManageController {


    @RestConfig(configName = "获取mongo全部数据库stats", configId = "getDBinf", method = "GET", url = "/getDatabaseNames")
    public DocAndView getDBInf() throws Exception {
        MongoClient mongoClient = MongoUtil.getMongoClient();
        Document doc = null;
        List<Document> returnList = new ArrayList<Document>();//需要返回的集合
        // Names come from the client returned by getMongoClient, but the stats below are read
        // through the client from getLogMongoClient.
        List<String> allDBNames = MongoUtil.getAllDBNames(mongoClient);
        for (String dbName : allDBNames) {
            // The admin and local databases are skipped, so only the remaining databases appear as
            // rows.
            if (!dbName.equals("admin") && !dbName.equals("local")) {
                CommandResult commandResult = MongoUtil.getLogMongoClient().getDB(dbName).getStats();
                doc = new Document();
                doc.put("db", dbName);
                // Each row gets a freshly generated id on every call, so the id is not tied to the
                // database and changes between requests.
                doc.put("id", DocumentUtil.getNewDocumentId());
                doc.put("storageSize", commandResult.get("storageSize"));
                doc.put("objects", commandResult.get("objects"));
                returnList.add(doc);
            }
        }
        doc = new Document();
        doc.append("rows", returnList);
        return ViewUtil.getJsonView(doc);
    }

    @RestConfig(configName = "根据查询条件获取数据", configId = "getDocByFilters", method = "POST", url = "/getDocByFilters")
    @Params({
            @Param(id = "dbName", name = "数据库名"),
            @Param(id = "collName", name = "表名"),
            @Param(id = "filters", name = "动态过滤条件")
    })
    public DocAndView getDocByFilters(String dbName, String collName, String filters) throws Exception {
        MongoCollection<Document> mongoClient = MongoUtil.getCollection(dbName, collName);
        Document contextDocument = AppContext.getContextDocument();
        // dbName and collName are removed from the shared context document before it is passed to
        // getBsonByFilters. This step mutates the request context for any later reader.
        contextDocument.remove("dbName");
        contextDocument.remove("collName");
        Bson bsonByFilters = MongoFiltersUtil.getBsonByFilters(contextDocument, filters);
        // Filters.eq("_id", -1) builds {_id: -1}, which sort treats as descending _id. For
        // ObjectId keys that normally puts the newest documents first.
        MongoCursor<Document> iterator = mongoClient.find(bsonByFilters).sort(Filters.eq("_id", -1)).iterator();
        List<Document> returnList = new ArrayList<Document>();//需要返回的集合
        Document next = null;
        while (iterator.hasNext()) {
            next = iterator.next();
            // append replaces the existing _id in each returned document with the value from
            // DocumentUtil.getDocumentObjectId.
            next.append("_id", DocumentUtil.getDocumentObjectId(next));
            returnList.add(next);
        }
        return ViewUtil.getJsonView(new Document().append("rows", returnList));
    }


    @RestConfig(configName = "备份", method = "POST", url = "/backup")
    @Params({
            @Param(id = "dbName", name = "数据库名", required = true),
            @Param(id = "savePath", name = "保存的路径(资源目录下)", required = true)
    })
    public DocAndView backupByDBName(String dbName, String savePath) throws Exception {
        try {
            List<Document> configList = null;//需要导出的配置列表
            MongoClient mongoClient = MongoUtil.getMongoClient();
            MongoDatabase db = mongoClient.getDatabase(dbName);
            MongoIterable<String> collNameSet = db.listCollectionNames();
            // 保存路径按资源目录(ResourcePath)下的相对路径处理,不能指向资源目录之外
            File baseDir = new File(AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH)).getCanonicalFile();
            // dbName is appended after savePath, so a dbName that climbs out of the directory is
            // caught by the same check.
            File folderFile = new File(baseDir, savePath + "/" + dbName);
            if (!folderFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                return ViewUtil.getErrorView("保存的路径不在资源目录内:" + savePath);
            }
            int i = 0;
            for (String collName : collNameSet) {
                // The folder is created inside the loop, so a database with no collections creates
                // no folder and reports zero tables.
                if (!folderFile.exists()) {
                    folderFile.mkdirs();
                }
                configList = MongoUtil.listAllDocs(MongoUtil.getMongoClient(), dbName, collName);
                List<Document> outdocs = new ArrayList<Document>();//需要导出的配置列表
                for (Document cfgObj : configList) {
                    Document outdoc = new Document();
                    // Each record is keyed "dbName.collName", with a dot rather than the '#' used
                    // by exportById.
                    outdoc.put(dbName + "." + collName, cfgObj);
                    outdocs.add(outdoc);
                }
                // One file per collection is named collName.bson. Its content is the JSON text
                // produced by docs2Json, and FileUtils.write overwrites any existing file with
                // that name.
                String filePath = folderFile + "/" + collName + ".bson";
                FileUtils.write(FileUtils.getFile(filePath), JsonUtil.docs2Json(outdocs), "utf-8");
                // i counts collections written, not documents.
                i++;
            }
            LogUtil.info("成功备份数据库:" + dbName + "共(" + i + ")个表=>" + savePath);
            return ViewUtil.getSuccessView("成功备份数据库:" + dbName + "共(" + i + ")个表!");
        } catch (Exception e) {
            // Any failure, including path resolution or write errors, is returned as an exception
            // view rather than thrown.
            return ViewUtil.getExceptionView(e);
        }

    }

    @RestConfig(configName = "获取mongo连接数等数据", configId = "getDBServerStatus", method = "GET", url = "/getDBServerStatus")
    public DocAndView getDBServerStatus() throws Exception {
        MongoClient mongoClient = MongoUtil.getMongoClient();
        // serverStatus is run through the legacy DB API against the admin database. Its result is
        // converted to JSON text and parsed back into a Document.
        DB db = new DB(mongoClient, "admin");
        Document json1 = JsonUtil.json2doc(db.command("serverStatus").toJson());
        Document doc = new Document();
        doc.append("rows", json1);
        return ViewUtil.getJsonView(doc);
    }

    @RestConfig(configName = "获取db中的全部表", configId = "getCollInf", method = "GET", url = "/getCollInf")
    @Params({
            @Param(id = "dbName", name = "数据库名")
    })
    public DocAndView getAllCollectionByDBName(String dbName) throws Exception {
        MongoClient mongoClient = MongoUtil.getMongoClient();
        MongoDatabase db = mongoClient.getDatabase(dbName);
        List<Document> returnList = new ArrayList<Document>();//需要返回的集合
        MongoIterable<String> colNameSet = db.listCollectionNames();
        Document doc = null;
        String colName;
        MongoCursor cursor = colNameSet.iterator();
        while (cursor.hasNext()) {
            doc = new Document();
            colName = (String) cursor.next();
            MongoCollection<Document> dbCol = db.getCollection(colName);
            doc.append("ns", colName);
            // countDocuments issues one count query per collection, so the cost grows with the
            // number of collections.
            doc.append("count", dbCol.countDocuments());
            returnList.add(doc);
        }
        doc = new Document();
        doc.append("rows", returnList);
        return ViewUtil.getJsonView(doc);
    }


    @RestConfig(configName = "分页获取表中的所有数据", configId = "getAllDocByCollectionName", method = "GET", url = "/getAllDocByCollectionName")
    @Params({
            @Param(id = "dbName", name = "数据库名"),
            @Param(id = "collName", name = "表名"),
            @Param(id = "pageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView getAllDocByCollectionName(String dbName, String collName, String pageNo, String pageSize
    ) throws Exception {
        MongoCollection<Document> mongoClient = MongoUtil.getCollection(dbName, collName);
        // skip is (pageNo-1)*pageSize. For example, pageNo 3 with pageSize 20 skips 40 and returns
        // documents 41–60 in descending _id order. A null or non-numeric pageNo or pageSize makes
        // Integer.valueOf throw NumberFormatException.
        MongoCursor<Document> iterator = mongoClient.find().sort(Filters.eq("_id", -1)).skip((Integer.valueOf(pageNo)-1)*Integer.valueOf(pageSize)).limit(Integer.valueOf(pageSize)).iterator();
        List<Document> returnList = new ArrayList<Document>();//需要返回的集合
        Document next = null;
        while (iterator.hasNext()) {
            next = iterator.next();
            next.append("_id", DocumentUtil.getDocumentObjectId(next));
            returnList.add(next);
        }
        // total is the count of the whole collection, which the client uses to work out the number
        // of pages.
        return ViewUtil.getJsonView(new Document().append("rows", returnList).append("total", mongoClient.count()));
    }


    /**
     * 导出应用配置
     *
     * @throws Exception
     */
    @RestConfig(configName = "导出应用配置", method = "POST", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔"),
            @Param(id = "dbName", name = "根据id导出应用配置多个用逗号分隔", required = true),
            @Param(id = "collName", name = "根据id导出应用配置多个用逗号分隔", required = true)
    })
    public DocAndView exportById(String ids, String dbName, String collName)
            throws Exception {
        //判断ids是否为空，如果为空，则导出全部，否则根据id单独导出
        List<Document> configList = null;//需要导出的配置列表
        // An empty ids string exports the whole collection. Otherwise every comma-separated id
        // becomes one _id clause, so "a,b" yields or(_id=a, _id=b).
        if (!ids.equals("")) {
            String[] split = ids.split(",");
            List<Bson> orFilter = new ArrayList<Bson>();
            for (String id : split) {
                // new ObjectId throws IllegalArgumentException unless the id is a valid
                // 24-hex-digit string, which aborts the whole export.
                orFilter.add(Filters.eq("_id", new ObjectId(id)));
            }
            configList = MongoUtil.listDocs(MongoUtil.getMongoClient(), dbName, collName, Filters.or(orFilter));
        } else {
            configList = MongoUtil.listAllDocs(MongoUtil.getMongoClient(), dbName, collName);
        }
        String fileName = collName;
        List<Document> outdocs = new ArrayList<Document>();//需要导出的配置列表
        for (Document cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = collName;
            }
            // The "dbName#collName" key is what importData splits on '#' to decide where each
            // record is restored.
            outdoc.put(dbName + "#" + collName, cfgObj);
            outdocs.add(outdoc);
        }
        // The export is written by ExportDataService, and the path it returns is handed back to
        // the client in the success view.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

    /**
     * 导入设计数据包
     *
     * @throws Exception
     */
    @RestConfig(configName = "导入设计数据包", method = "POST", url = "/import")
    public DocAndView importDataFromBson() throws Exception {
        int i = 0;
        // fileList carries the id of an attachment record, not a file path.
        String fileList = RequestUtil.getString("fileList");
        String installOption = RequestUtil.getString("installOption");
        if (StringUtils.isNotBlank(fileList)) {
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            if (attachObj == null) {
                return ViewUtil.getErrorView("数据包导入失败");
            }
            String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
            // The file location is the attachment's base directory joined directly to its stored
            // relative path.
            String srcFullPath = baseFileDir + attachObj.getFilePath();
            File bsonFile = FileUtils.getFile(srcFullPath);
            if (bsonFile.exists()) {
                String jsonStr = FileUtils.readFileToString(bsonFile, "utf-8");
                List<Document> indocs = JsonUtil.jsonArray2docs(jsonStr);
                // A package that fails to parse throws out of this method before the file is
                // deleted, so the upload is only removed after a successful import or when it is
                // missing.
                i = importData(installOption, indocs);
                bsonFile.delete();
                return ViewUtil.getSuccessView("成功导入(" + i + ")条数据,运行时需要清理缓存才能生效!");
            }
            bsonFile.delete();
            return ViewUtil.getErrorView("数据包导入失败!");
        }
        return ViewUtil.getErrorView("数据包导入失败");
    }

    /**
     * installOption "true" (in any case) saves every record, overwriting existing ones. Any other
     * value saves only records whose id is not already present. A null installOption throws
     * NullPointerException. The result counts saved records only; skipped records are not counted.
     */
    public static int importData(String installOption, List<Document> indocs) throws Exception {
        int i = 0;
        for (Document doc : indocs) {
            Set<String> keySet = doc.keySet();
            for (String tableName : keySet) {
                // key format: dbName#collName
                String[] split = tableName.split("#");
                Object obj = doc.get(tableName);
                Document saveDoc = null;
                // A value that is neither a Document nor a List is ignored silently.
                if (obj instanceof Document) {
                    saveDoc = (Document) obj;
                    if (installOption.equalsIgnoreCase("true")) {
                        MongoUtil.save(split[0], split[1], saveDoc);
                        i++;
                    } else {
                        Document theDoc = MongoUtil.getDocById(split[0], split[1], DocumentUtil.getDocumentId(saveDoc));
                        if (theDoc == null) {
                            MongoUtil.save(split[0], split[1], saveDoc);
                            i++;
                        }
                    }
                } else if (obj instanceof List) {
                    Iterator objIterator = ((List) obj).iterator();
                    while (objIterator.hasNext()) {
                        Object tmpobj = objIterator.next();
                        // Each list element is cast to Document, so any other element type throws
                        // ClassCastException and stops the import after the records already saved.
                        saveDoc = (Document) tmpobj;
                        if (installOption.equalsIgnoreCase("true")) {
                            MongoUtil.save(split[0], split[1], saveDoc);
                            i++;
                        } else if (MongoUtil.getDocById(split[0], split[1], DocumentUtil.getDocumentId(saveDoc)) == null) {
                            MongoUtil.save(split[0], split[1], saveDoc);
                            i++;
                        }
                    }
                }
            }
        }
        return i;
    }

}
