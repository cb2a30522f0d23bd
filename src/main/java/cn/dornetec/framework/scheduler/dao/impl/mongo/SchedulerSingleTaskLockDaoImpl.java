/*
 * Manages task concurrency lock entries in MongoDB: it lists them, fetches one by id, saves,
 * pages, deletes by taskId and counts the running entries for a task. Counting and deleting build
 * Filters on taskId. The other methods pass the collection straight to MongoUtil or MongoPageUtil.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerSingleTaskLockDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerSingleTaskLockEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerSingleTaskLockDao", beanName = "定时任务并发锁Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class SchedulerSingleTaskLockDaoImpl extends MongoBaseDao<P_SchedulerSingleTaskLockEntry> implements ISchedulerSingleTaskLockDao {

    @Override
    public List<P_SchedulerSingleTaskLockEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_SchedulerSingleTaskLockEntry.class);
    }

    @Override
    public P_SchedulerSingleTaskLockEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_SchedulerSingleTaskLockEntry.class);
    }

    @Override
    public Document save(P_SchedulerSingleTaskLockEntry appConfigEntry) throws Exception {
        // The bean is handed to MongoUtil.save as it is, with no bean2Doc step in this method.
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public int getCurrentRuningTaskNum(String serverId, String taskId) throws Exception {
        // serverId is not part of the filter, so the count covers entries for this taskId on every
        // server. status is matched against the integer 1.
        Bson filters = Filters.and(new Bson[]{Filters.eq("taskId", taskId), Filters.eq("status", 1)});
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public int deleteByTaskId(String taskId) throws Exception {
        Bson filters = Filters.eq("taskId", taskId);
        // Removes every lock entry for the task and returns the number that MongoUtil reports.
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public IBasePageBean<P_SchedulerSingleTaskLockEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }
}
