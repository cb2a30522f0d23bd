/*
 * Describes a scheduled task: which bean method to call, on what schedule and on which servers,
 * mapped by its annotations to P_SchedulerTaskConfig in SYSDB. expression holds either a schedule
 * expression or the ruleId of a P_SchedulerStrategyEntry. Only runParams and runNum carry
 * @NoStore, and their comments describe them as runtime or cached values rather than stored
 * settings.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

/**
 * 类功能描述: 定时任务配置
 * 定时调用beanId的methodName方法; executeServer为执行的服务器(全部、主服务器或逗号分隔的服务器ip、id、集群标识)
 */
@DBName(name="SYSDB")
@Table(name="P_SchedulerTaskConfig")
public class P_SchedulerTaskConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 任务名称
	 */
	private String configName;
	/**
	 * 属性说明: 执行的Java Bean id
	 */
	private String beanId;
	/**
	 * 属性说明: 执行的方法名
	 */
	private String methodName;
	/**
	 * 属性说明: 方法参数,作为最后一个参数传入
	 */
	private String methodParams;
	/**
	 * 属性说明: 运行时传入的方法参数
	 */
	@NoStore
	private List<Object> runParams;
	/**
	 * 属性说明: 定时表达式或调度策略id
	 */
	private String expression;
	/**
	 * 属性说明: 执行的服务器
	 */
	private String executeServer;
	/**
	 * 属性说明: 状态,"1"启用
	 */
	private String state;
	/**
	 * 属性说明: 最大并发数,0为不限制
	 */
	private int maxRunNum;
	/**
	 * 属性说明: 是否只运行一次,1是
	 */
	private int runOne;
	/**
	 * 属性说明: 是否保存运行日志,1是
	 */
	private int saveHistoryFlag;
	/**
	 * 属性说明: 已运行次数,从缓存中读取
	 */
	@NoStore
	private int runNum;

	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getBeanId() {
		return beanId;
	}
	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getMethodParams() {
		return methodParams;
	}
	public void setMethodParams(String methodParams) {
		this.methodParams = methodParams;
	}
	/**
	 * getRunParams returns the held list itself, not a copy, so a caller that adds to it changes
	 * this entry. It is null until set.
	 */
	public List<Object> getRunParams() {
		return runParams;
	}
	public void setRunParams(List<Object> runParams) {
		this.runParams = runParams;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getExecuteServer() {
		return executeServer;
	}
	public void setExecuteServer(String executeServer) {
		this.executeServer = executeServer;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * maxRunNum, runOne and saveHistoryFlag are ints that default to 0. An entry built without
	 * setting them is therefore unlimited in concurrency, is not limited to one run, and keeps no
	 * run history.
	 */
	public int getMaxRunNum() {
		return maxRunNum;
	}
	public void setMaxRunNum(int maxRunNum) {
		this.maxRunNum = maxRunNum;
	}
	public int getRunOne() {
		return runOne;
	}
	public void setRunOne(int runOne) {
		this.runOne = runOne;
	}
	public int getSaveHistoryFlag() {
		return saveHistoryFlag;
	}
	public void setSaveHistoryFlag(int saveHistoryFlag) {
		this.saveHistoryFlag = saveHistoryFlag;
	}
	/**
	 * Nothing in this class increments runNum. It holds whatever a caller last set, and 0 before
	 * that.
	 */
	public int getRunNum() {
		return runNum;
	}
	public void setRunNum(int runNum) {
		this.runNum = runNum;
	}
}
