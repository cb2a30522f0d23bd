/*
 * Picks the history log DAO bean for the storage in use: rdb.SchedulerHistoryLogDao when
 * AppContext reports data in a relational database, otherwise the bean named
 * SchedulerHistoryLogDao.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;

public class SchedulerDaoUtil {
    /**
     * 定时调度日志Dao
     *
     * @return
     */
    public static ISchedulerHistoryLogDao getSchedulerHistoryLogDao() {
        if (AppContext.getDataInRdb())
            return (ISchedulerHistoryLogDao) BeanFactory.getBean("rdb.SchedulerHistoryLogDao");
        else
            return (ISchedulerHistoryLogDao) BeanFactory.getBean("SchedulerHistoryLogDao");
    }
}
