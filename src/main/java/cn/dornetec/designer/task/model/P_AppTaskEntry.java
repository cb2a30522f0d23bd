/*
 * Tracks one development task in SYSDB: its description, type, state, owning user, completion time
 * and body.
 */
package cn.dornetec.designer.task.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 开发任务
 */
@DBName(name="SYSDB")
@Table(name="P_AppTask")
public class P_AppTaskEntry extends BaseEntry {
	/**
	 * 属性说明: 任务说明
	 */
	private String title;
	/**
	 * 属性说明: 任务类型
	 */
	private String taskType;
	/**
	 * 属性说明: 任务状态,新建时为1
	 */
	private String taskState;
	/**
	 * 属性说明: 开发者(任务负责人)用户id
	 */
	private String taskOwner;
	/**
	 * 属性说明: 完成时间
	 */
	private String endDate;
	/**
	 * 属性说明: 任务内容
	 */
	private String body;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	/**
	 * taskState is a String, so the documented new-task state is the text "1", not a number, and
	 * comparisons need string equality.
	 */
	public String getTaskState() {
		return taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getTaskOwner() {
		return taskOwner;
	}

	public void setTaskOwner(String taskOwner) {
		this.taskOwner = taskOwner;
	}

	/**
	 * endDate is free text, and this class enforces no format on it.
	 */
	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
