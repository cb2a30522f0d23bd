/*
 * Looks up a scheduling strategy in MongoDB by its ruleId, using the collection supplied by
 * MongoBaseDao.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.model.Filters;

@BeanConfig(appId = "core", beanId = "SchedulerStrategyDao", beanName = "定时任务调度策略Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class SchedulerStrategyDaoImpl extends MongoBaseDao<P_SchedulerStrategyEntry> implements ISchedulerStrategyDao {

    /**
     * Builds an equality filter on the literal field name "ruleId" and passes the collection to
     * MongoUtil, which returns the result as a P_SchedulerStrategyEntry. The literal must stay in
     * step with the stored field name. A null ruleId makes Filters.eq match documents whose ruleId
     * is null or missing.
     */
    @Override
    public P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception {
        return MongoUtil.getBean(getCollection(), Filters.eq("ruleId", ruleId), P_SchedulerStrategyEntry.class);
    }
}
