/*
 * Holds one named scheduling rule in P_SchedulerStrategy in SYSDB, as its annotations name it.
 * SchedulerStrategyDaoImpl looks rules up by ruleId.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 定时任务的调度策略
 * 任务的表达式等于某个策略的ruleId时, 使用该策略的表达式调度, 策略未生效(state不为"1")时任务停止
 */
@DBName(name="SYSDB")
@Table(name="P_SchedulerStrategy")
public class P_SchedulerStrategyEntry extends BaseEntry {
	/**
	 * 属性说明: 策略id
	 */
	private String ruleId;
	/**
	 * 属性说明: 策略名称
	 */
	private String ruleName;
	/**
	 * 属性说明: 定时表达式
	 */
	private String expression;
	/**
	 * 属性说明: 状态,"1"生效
	 */
	private String state;

	/**
	 * ruleId is the key that SchedulerStrategyDaoImpl filters on. Two rows sharing a ruleId would
	 * make that lookup ambiguous.
	 */
	public String getRuleId() {
		return ruleId;
	}
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	public String getRuleName() {
		return ruleName;
	}
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	/**
	 * The active value is the string "1". Because state is a String, " 1" and "01" are different
	 * values. An entry whose state was never set holds null.
	 */
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
}
