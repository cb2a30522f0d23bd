/*
 * Batch-inserts one list of log Documents into the access log table through the platform
 * connection; errors are printed, not rethrown.
 */
package cn.dornetec.framework.analysis.dao.impl.writelog;

import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * @功能：把缓存中的日志记录，批量写入到关系数据库表中
 **/
public class WriterLog2RdbEngineThread implements Runnable {
    /**
     *  用来临时存储日志的内存空间，从而加快日志写入的速度
     * */
    private List<Document> logListCache = new ArrayList<Document>();

    @Override
    public void run() {
        try {
            // The table is qualified with the system log database name, so database x and table y
            // give x.y.
            String tableName = AppContext.getSystemLogDbName() + "." + APIAccessAndExceptionLog.getActionUrlAccessLogDao().getTableName();
            RdbUtil.batchInsert(AppContext.getPlatformConnection(),tableName,logListCache,10000);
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
