/*
 * Holds one run of a scheduled task, linked to its task configuration through parentId and mapped
 * by its annotations to P_SchedulerHistoryLog in LOGDB over the logClient connection. Every field
 * is a String, set and read as given.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 定时任务的运行日志
 */
@DBConn(value="logClient")
@DBName(name="LOGDB")
@Table(name="P_SchedulerHistoryLog")
public class P_SchedulerHistoryLog extends BaseEntry {
	/**
	 * 属性说明: 定时任务配置的id
	 */
	private String parentId;
	/**
	 * 属性说明: 定时任务名称
	 */
	private String schedulerName;
	/**
	 * 属性说明: 执行的服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 开始时间
	 */
	private String startTime;
	/**
	 * 属性说明: 运行耗时(毫秒)
	 */
	private String totalRunTime;
	/**
	 * 属性说明: 运行结果
	 */
	private String resultMsg;

	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getSchedulerName() {
		return schedulerName;
	}
	public void setSchedulerName(String schedulerName) {
		this.schedulerName = schedulerName;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	/**
	 * This class fixes no format for startTime. Filtering or ordering by time depends on every
	 * writer using the same pattern.
	 */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	/**
	 * totalRunTime is a String, not a number. Sums or averages need parsing first, and text order
	 * differs from numeric order: "900" sorts after "1000".
	 */
	public String getTotalRunTime() {
		return totalRunTime;
	}
	public void setTotalRunTime(String totalRunTime) {
		this.totalRunTime = totalRunTime;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
