package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

/**
 * 定时任务调度策略Dao
 */
public interface ISchedulerStrategyDao extends IBaseDao<P_SchedulerStrategyEntry> {

	/**
	 * 根据策略id获取调度策略
	 * @param ruleId 策略id(定时任务中的表达式)
	 * @return 调度策略, 不存在时返回null
	 * @throws Exception
	 */
	P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception;

}
