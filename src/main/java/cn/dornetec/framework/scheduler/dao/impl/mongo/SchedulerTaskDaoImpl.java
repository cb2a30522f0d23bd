/*
 * Reads and saves scheduler task configurations in MongoDB and works out which tasks apply to the
 * running server and which schedule expression each one should use. Paged listing adds a run count
 * from SchedulerCache to each loaded bean. Server selection filters the result of listAll by
 * comparing each task's executeServer value with the current server id and IP from ServerContext.
 * Expression resolution gets the ISchedulerStrategyDao bean from BeanFactory and looks up a
 * strategy keyed by the task's own expression. Depending on what it finds, it returns the
 * strategy's expression, its rule name, STOP or the raw expression.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerCache;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerTaskDao", beanName = "定时任务管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class SchedulerTaskDaoImpl extends MongoBaseDao<P_SchedulerTaskConfigEntry> implements ISchedulerTaskDao {

    @Override
    public List<P_SchedulerTaskConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public List<P_SchedulerTaskConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public P_SchedulerTaskConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public Document save(P_SchedulerTaskConfigEntry appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public IBasePageBean<P_SchedulerTaskConfigEntry> listByPage() throws Exception {
        IBasePageBean<P_SchedulerTaskConfigEntry> pageBean = MongoPageUtil.listByPage(this);
        List<P_SchedulerTaskConfigEntry> objs = pageBean.getPageBeans();
        // runNum is set only on the loaded beans and is not saved, so each page shows the count
        // that SchedulerCache holds at the time of the call.
        for (P_SchedulerTaskConfigEntry obj : objs) {
            obj.setRunNum(SchedulerCache.getRunNum(obj));
        }
        return pageBean;
    }

    /**
     * 获取当前服务器可执行的调度规则
     *
     * @return
     * @throws Exception
     */
    @Override
    public List<P_SchedulerTaskConfigEntry> listCurrentServerScheduler() throws Exception {
        List<P_SchedulerTaskConfigEntry> schList = listAll();

        List<P_SchedulerTaskConfigEntry> returnSchList = new ArrayList<>();
        for (P_SchedulerTaskConfigEntry schObj : schList) {
            String currentServerId = ServerContext.getCurrentServerId();
            String executeServer = schObj.getExecuteServer();
            String currentServerIP = ServerContext.getCurrentServerIP();
            // The all and single markers from SchedulerContext make the task eligible on this
            // server without checking its address. The comparison ignores case.
            if (executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_all()) ||
                    executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_single())) {
                returnSchList.add(schObj);
            } else {
                // Otherwise executeServer is read as a comma-separated list. For example, with
                // "srvA,srvB" and current server id "srvB", the second item matches and the task
                // is kept.
                String[] serverArray = executeServer.split(",");
                for (String serverItem : serverArray) {
                    // An entry may name this server by IP or by id; the loop stops at the first
                    // match so the task is added only once.
                    if (serverItem.equalsIgnoreCase(currentServerIP) ||
                            serverItem.equalsIgnoreCase(currentServerId)) {
                        returnSchList.add(schObj);
                        break;
                    }
                }
            }
        }
        return returnSchList;
    }

    /**
     * 根据任务ID获取对应的执行表达式
     *
     * @param id
     * @return
     */
    @Override
    public String getRealExpression(String id) throws Exception {
        // An id that no task has gives null.
        P_SchedulerTaskConfigEntry schedulerTaskConfig = getById(id);
        if (schedulerTaskConfig == null) {
            return null;
        }
        // Delegates to the entry overload, which resolves any strategy by the task's expression.
        return getRealExpression(schedulerTaskConfig);
    }

    /**
     * 根据任务获取对应的调度规则
     *
     * @param schedulerTaskConfig
     * @return
     */
    @Override
    public String getRealExpression(P_SchedulerTaskConfigEntry schedulerTaskConfig) throws Exception {
        //获取调度包装策略，如果存在策略并且生效中，则返回策略对应的调度；策略未生效返回STOP；不存在策略则返回原表达式
        ISchedulerStrategyDao schedulerStrategyDao = (ISchedulerStrategyDao) BeanFactory.getBean(ISchedulerStrategyDao.class);
        // Without a strategy DAO bean, the task gets STOP, the same result as a task whose
        // strategy is inactive.
        if (schedulerStrategyDao == null) {
            return "STOP";
        }
        String expression = schedulerTaskConfig.getExpression();
        // The task's expression also serves as the strategy rule id. For example, a task with
        // expression ruleA whose strategy has state 1 and expression E gets E. State 0 gives STOP,
        // and no strategy for ruleA gives ruleA back.
        P_SchedulerStrategyEntry schedulerStrategyEntry = schedulerStrategyDao.getByRuleId(expression);
        if (schedulerStrategyEntry != null) {
            if (schedulerStrategyEntry.getState().equals("1")) {
                return schedulerStrategyEntry.getExpression();
            } else {
                return "STOP";
            }
        } else {
            return expression;
        }
    }

    /**
     * 根据任务获取该调度规则对应的策略名称
     *
     * @param schedulerTaskConfig
     * @return
     * @throws Exception
     */
    @Override
    public String getRealExpressionName(P_SchedulerTaskConfigEntry schedulerTaskConfig) throws Exception {
        //存在策略则返回策略名称，否则返回原表达式
        ISchedulerStrategyDao schedulerStrategyDao = (ISchedulerStrategyDao) BeanFactory.getBean(ISchedulerStrategyDao.class);
        String expression = schedulerTaskConfig.getExpression();
        // This is the same lookup as in getRealExpression, but the strategy's state is not checked
        // here, so an inactive strategy still yields its rule name.
        P_SchedulerStrategyEntry schedulerStrategyEntry = schedulerStrategyDao.getByRuleId(expression);
        if (schedulerStrategyEntry != null) {
            return schedulerStrategyEntry.getRuleName();
        } else {
            return expression;
        }
    }

    /**
     * 根据传入的过滤条件统计实例数
     *
     * @param filters
     * @return
     * @throws Exception
     */
    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        // The filters are passed through unchanged, so the count covers whatever the caller's Bson
        // matches in this collection.
        return MongoUtil.getCount(getCollection(), filters);
    }
}
