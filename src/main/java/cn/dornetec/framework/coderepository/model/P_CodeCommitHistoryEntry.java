/*
 * Model for one commit history record in the P_CodeCommitHistory table of SYSDB. Its fields name
 * the design element, commit time, user and the document key that held the committed code.
 * commitCode carries @NoStore; the DAO's getById fills a commitCode key from the field named by
 * commitCodeField.
 */
package cn.dornetec.framework.coderepository.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;

/**
 * 记录设计元素代码提交的历史记录
 */
@DBName(name = "SYSDB")
@Table(name = "P_CodeCommitHistory")
public class P_CodeCommitHistoryEntry {
	
	// 主键标识ID
	private String id;
	
	// 提交自哪一个设计元素ID
	private String commitConfigId;
	
	// 提交时间
	private String commitDateTime;
	
	// 提交人员的工号
	private String commitUserId;
	
	//提交的代码属于哪个字段
	private String commitCodeField;
	
	//提交的代码内容
	@NoStore
	private String commitCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommitCodeField() {
		return commitCodeField;
	}

	/**
	 * When this is null, the DAO's getById falls back to the key "code".
	 */
	public void setCommitCodeField(String commitCodeField) {
		this.commitCodeField = commitCodeField;
	}
	
	

	public String getCommitCode() {
		return commitCode;
	}

	public void setCommitCode(String commitCode) {
		this.commitCode = commitCode;
	}

	public String getCommitDateTime() {
		return commitDateTime;
	}

	/**
	 * The DAO's entity save overwrites this with DateTimeUtil.getNow() before writing.
	 */
	public void setCommitDateTime(String commitDateTime) {
		this.commitDateTime = commitDateTime;
	}

	public String getCommitUserId() {
		return commitUserId;
	}

	public void setCommitUserId(String commitUserId) {
		this.commitUserId = commitUserId;
	}

	public String getCommitConfigId() {
		return commitConfigId;
	}

	public void setCommitConfigId(String commitConfigId) {
		this.commitConfigId = commitConfigId;
	}

}
