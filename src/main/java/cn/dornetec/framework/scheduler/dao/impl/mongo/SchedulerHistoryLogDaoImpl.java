/*
 * Writes scheduler run history entries to MongoDB and reads or deletes them, mostly grouped by
 * their parentId field. Each method hands this DAO's collection and its filter to the shared
 * MongoUtil or MongoPageUtil helpers.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerHistoryLogDao", beanName = "定时调度日志Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class SchedulerHistoryLogDaoImpl extends MongoBaseDao<P_SchedulerHistoryLog> implements ISchedulerHistoryLogDao {

    @Override
    public int save(P_SchedulerHistoryLog obj) throws Exception {
        Document doc = DocumentUtil.bean2Doc(obj);
        doc = MongoUtil.save(getCollection(), doc);
        // A non-null Document from MongoUtil.save counts as one saved row and anything else as 0,
        // so callers get a count rather than the document.
        if (doc != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public IBasePageBean<P_SchedulerHistoryLog> listByPage(String parentId) throws Exception {
        // Paging is delegated to MongoPageUtil with this DAO and is limited to entries whose
        // parentId equals the argument.
        return MongoPageUtil.listByPage(this, Filters.eq("parentId", parentId));
    }

    @Override
    public int clear(String parentId) throws Exception {
        Bson filters = Filters.eq("parentId", parentId);
        // Removes every entry with this parentId and returns the count that MongoUtil reports.
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }
}
