/*
 * SYSDB record for one development diary entry, holding its day, its month and a free-text body.
 */
package cn.dornetec.designer.devlog.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 开发日记
 */
@DBName(name="SYSDB")
@Table(name="P_AppDevelopmentLog")
public class P_AppDevelopmentLogEntry extends BaseEntry {
	/**
	 * 属性说明: 日记日期 yyyy-MM-dd
	 */
	private String createDate;
	/**
	 * 属性说明: 日记月份 yyyy-MM,保存时由createDate截取
	 */
	private String createMonth;
	/**
	 * 属性说明: 日记内容
	 */
	private String body;

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateMonth() {
		return createMonth;
	}

	/**
	 * Nothing here derives createMonth from createDate, so both must be set. For a createDate in
	 * yyyy-MM-dd form, the matching month is its first seven characters.
	 */
	public void setCreateMonth(String createMonth) {
		this.createMonth = createMonth;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
