/*
 * Maps a tag id to a JSON string of per-language texts, stored in P_AppLangConfig in SYSDB per its
 * annotations. The class keeps the JSON as raw text and never parses it.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 多语言标签, tagValue为语言代码到文字的json, 如{"CN":"名称","EN":"Name"}
 */
@DBName(name="SYSDB")
@Table(name="P_AppLangConfig")
public class P_AppLangConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 标签id
	 */
	private String tagId;
	/**
	 * 属性说明: 各语言的标签值json
	 */
	private String tagValue;

	public String getTagId() {
		return tagId;
	}
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
	/**
	 * This returns the unparsed JSON. A malformed value only shows up when the caller parses it.
	 */
	public String getTagValue() {
		return tagValue;
	}
	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
}
