/*
 * Maps one row of P_EnvironmentConfig in SYSDB: a named environment value with its note, plus the
 * BaseEntry fields. Only getters and setters.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 环境变量配置
 */
@DBName(name="SYSDB")
@Table(name="P_EnvironmentConfig")
public class P_EnvironmentConfig extends BaseEntry {
	/**
	 * 属性说明: 环境变量id
	 */
	private String configId;
	/**
	 * 属性说明: 环境变量值
	 */
	private String configValue;
	/**
	 * 属性说明: 说明
	 */
	private String remark;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	/**
	 * The value is always text. Callers that need a number or a flag must convert it and handle
	 * null for an unset value.
	 */
	public String getConfigValue() {
		return configValue;
	}
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
