/*
 * Describes one menu category in SYSDB with its id, display name and ordering number. It has no
 * behaviour beyond plain accessors.
 */
package cn.dornetec.designer.appmenu.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 应用菜单分类, 一个分类下是一棵菜单项树(P_AppMenuItemConfigEntry.categoryId)
 */
@DBName(name="SYSDB")
@Table(name="P_AppMenuCategory")
public class P_AppMenuCategoryEntry extends BaseEntry {
	/**
	 * 属性说明: 分类的唯一标识
	 */
	private String categoryId;
	/**
	 * 属性说明: 分类名称
	 */
	private String configName;
	/**
	 * 属性说明: 排序号,同一应用的分类按此升序
	 */
	private int sortNumber;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * sortNumber defaults to 0, so in ascending order categories saved without a number come ahead
	 * of any with a positive one and tie with each other.
	 */
	public int getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(int sortNumber) {
		this.sortNumber = sortNumber;
	}
}
