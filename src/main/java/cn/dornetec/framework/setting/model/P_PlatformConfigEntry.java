/*
 * Holds one platform setting row in P_PlatformConfig in SYSDB per its annotations. Each row
 * carries a value, a category link, an environment and a sort order. fieldType tells an editor how
 * the value is entered, and passwordValue marks whether the stored value is encrypted.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 平台参数设置
 */
@DBName(name="SYSDB")
@Table(name="P_PlatformConfig")
public class P_PlatformConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 参数id
	 */
	private String configId;
	/**
	 * 属性说明: 参数值,passwordValue为true时为加密后的值
	 */
	private String configValue;
	/**
	 * 属性说明: 是否为密码值
	 */
	private boolean passwordValue;
	/**
	 * 属性说明: 参数值的输入类型,如password
	 */
	private String fieldType;
	/**
	 * 属性说明: 所属分类的nodeId
	 */
	private String categoryId;
	/**
	 * 属性说明: 适用的环境,ALL为全部环境
	 */
	private String environment;
	/**
	 * 属性说明: 说明
	 */
	private String remark;
	/**
	 * 属性说明: 排序
	 */
	private int sort;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	public String getConfigValue() {
		return configValue;
	}
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
	/**
	 * passwordValue and fieldType are set separately. Setting fieldType to password does not set
	 * passwordValue, so the two can disagree unless callers keep them in step.
	 */
	public boolean getPasswordValue() {
		return passwordValue;
	}
	public void setPasswordValue(boolean passwordValue) {
		this.passwordValue = passwordValue;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	/**
	 * The names cross between classes. This categoryId holds a node id, while the categoryId of
	 * PlatformConfigCategoryEntry holds the id of a whole tree.
	 */
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * sort is an int here, unlike the String sort of P_OrgRolesEntry. It defaults to 0, so
	 * unsorted rows tie.
	 */
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
}
