/*
 * SYSDB record for a system notice, with its title, its body and the users who have read it.
 */
package cn.dornetec.designer.notice.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 系统公告, 附件以本记录id为parentDocId
 */
@DBName(name="SYSDB")
@Table(name="P_AppNotices")
public class P_AppNoticesEntry extends BaseEntry {
	/**
	 * 属性说明: 已阅读用户id,多个逗号分隔
	 */
	private String readUser;
	/**
	 * 属性说明: 公告标题
	 */
	private String title;
	/**
	 * 属性说明: 公告内容
	 */
	private String body;

	/**
	 * readUser is one comma-separated string, so checking whether a user has read the notice means
	 * splitting it. It stays null until it is first set.
	 */
	public String getReadUser() {
		return readUser;
	}

	public void setReadUser(String readUser) {
		this.readUser = readUser;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
