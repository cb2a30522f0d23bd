/*
 * Holds one lock row in P_SchedulerSingleTaskLock in SYSDB, as its annotations name it. It records
 * which task is held, by which server, and its status.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 定时任务的并发锁, status为1时表示任务正在运行
 */
@DBName(name="SYSDB")
@Table(name="P_SchedulerSingleTaskLock")
public class P_SchedulerSingleTaskLockEntry extends BaseEntry {
	/**
	 * 属性说明: 定时任务配置的id
	 */
	private String taskId;
	/**
	 * 属性说明: 运行任务的服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 运行状态,1运行中
	 */
	private int status;

	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	/**
	 * status is an int that defaults to 0. A new entry therefore reads as not running until 1 is
	 * set, and any value other than 1 also counts as not running.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
