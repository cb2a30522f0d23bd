/*
 * Minimal SYSDB record holding a tag's name. All other fields come from BaseEntry, and tagName is
 * null until it is set.
 */
package cn.dornetec.designer.tags.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 标签配置
 */
@DBName(name="SYSDB")
@Table(name="P_TagsConfig")
public class P_TagsConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 标签名称
	 */
	private String tagName;

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
}
