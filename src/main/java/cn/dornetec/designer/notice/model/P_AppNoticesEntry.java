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

	public String getReadUser() {
		return readUser;
	}

	public void setReadUser(String readUser) {
		this.readUser = readUser;
	}
}
