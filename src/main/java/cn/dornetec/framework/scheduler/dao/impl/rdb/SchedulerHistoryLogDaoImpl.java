/*
 * Stores and reads scheduler history log rows in a relational table: each method runs one
 * statement on the platform connection from AppContext against this DAO's table, with rows keyed
 * by an id column and grouped by a parentId column.
 */
package cn.dornetec.framework.scheduler.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;

import org.bson.Document;

/**
 * 定时调度日志Dao实例类
 */
@BeanConfig(appId = "core", beanId = "rdb.SchedulerHistoryLogDao", beanName = "定时调度日志Dao实例类", beanType = "Dao",
        autowired = false, singleton = true, hotMode = true)
public class SchedulerHistoryLogDaoImpl extends RdbBaseDao<P_SchedulerHistoryLog> implements ISchedulerHistoryLogDao {


    @Override
    public int save(P_SchedulerHistoryLog obj) throws Exception {
        // The bean becomes a BSON Document, and the default fields that should not be stored are
        // stripped before RdbUtil writes it with id as the key column.
        Document doc = DocumentUtil.bean2Doc(obj);
        MongoUtil.setNotSaveDefaultFieldValues(doc);
        return RdbUtil.saveDoc(AppContext.getPlatformConnection(), this.getTableName(), doc, "id");
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return RdbUtil.deleteByKeyIds(AppContext.getPlatformConnection(), this.getTableName(), ids, "id");
    }

    @Override
    public IBasePageBean<P_SchedulerHistoryLog> listByPage(String parentId) throws Exception {
        // Returns every column, ordered by id, of the rows whose parentId matches; the value
        // passes through RdbUtil.formatSqlValue before it is placed between the quotes.
        return RdbPageUtil.listByPage(AppContext.getPlatformConnection(), this, "*", "order by id",
                "parentId='" + RdbUtil.formatSqlValue(parentId) + "'");
    }

    @Override
    public int clear(String parentId) throws Exception {
        // Removes all log rows of one parent in a single statement with parentId as a bound
        // parameter, and returns what executeUpdateSql returns.
        return RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(),"delete from " + this.getTableName() + " where parentId=?", parentId);
    }
}
