/*
 * Inserts one batch of log Documents into MongoDB. In tenant mode the batch is split by each
 * document's deptCode and each group goes to its own database, using the access log DAO's table
 * name as the collection; otherwise the whole list goes into the DAO's collection in one unordered
 * insertMany. Exceptions are printed and end the task.
 */
package cn.dornetec.framework.analysis.dao.impl.writelog;

import cn.dornetec.framework.analysis.dao.impl.collectlog.ReadLog2MongoDB;
import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.analysis.service.LogFilePathUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.InsertManyOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * @功能：把缓存中的日志记录，批量写入到MongoDB Server中
 **/
public class WriterLog2MongoEngineThread implements Runnable {
    /**
     *  用来临时存储日志的内存空间，从而加快日志写入的速度
     * */
    private List<Document> logListCache = new ArrayList<Document>();

    @Override
    public void run() {
        InsertManyOptions option = new InsertManyOptions();
        // Unordered: the server keeps inserting the rest of the batch after one document fails
        // instead of stopping at the first error.
        option.ordered(false);
        option.bypassDocumentValidation(true);
        try {
            if (ReadLog2MongoDB.getTentantLogFlag()) {
                String tableName = APIAccessAndExceptionLog.getActionUrlAccessLogDao().getTableName();
                String defaultDbName = AppContext.getSystemLogDbName();
                Map<String, List<Document>> logMaps = new HashMap<String, List<Document>>();
                for (Document doc : logListCache) {
                    // Documents without deptCode fall back to the system log database name;
                    // deptCode values A, A and none give two groups, A with two documents and the
                    // default with one.
                    String deptCode = DocumentUtil.getString(doc, "deptCode", defaultDbName);
                    List<Document> tdocs = logMaps.get(deptCode);
                    if (tdocs == null) {
                        tdocs = new ArrayList<Document>();
                        tdocs.add(doc);
                        logMaps.put(deptCode, tdocs);
                    } else {
                        tdocs.add(doc);
                    }
                }
                for (String deptCode : logMaps.keySet()) {
                    List<Document> logDocs = logMaps.get(deptCode);
                    String dbName = deptCode;
                    // A case-insensitive match with the default name keeps it unformatted; any
                    // other code is turned into a tenant database name.
                    if (!deptCode.equalsIgnoreCase(defaultDbName)) {
                        dbName = LogFilePathUtil.formatTentantLogDbName(dbName);
                    }
                    // An exception thrown here leaves the loop, so groups after the failing one
                    // are not inserted.
                    MongoUtil.batchInsert(MongoUtil.getLogMongoClient(), dbName, tableName, logDocs);
                    logDocs = null;
                }
            } else {
                APIAccessAndExceptionLog.getActionUrlAccessLogDao().getCollection().insertMany(logListCache, option);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public List<Document> getLogListCache() {
        return logListCache;
    }

    public void setLogListCache(List<Document> logListCache) {
        this.logListCache = logListCache;
    }
}
