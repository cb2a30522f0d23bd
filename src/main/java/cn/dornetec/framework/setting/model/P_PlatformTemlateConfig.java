/*
 * Stores template code text under a template id, in the table its annotations name in SYSDB.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 系统模板代码设置
 */
@DBName(name="SYSDB")
@Table(name="P_PlatformTemlateConfig")
public class P_PlatformTemlateConfig extends BaseEntry {
	/**
	 * 属性说明: 模板id
	 */
	private String configId;
	/**
	 * 属性说明: 模板代码
	 */
	private String configValue;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	/**
	 * configValue holds the whole template as one string. The class does not render, check or
	 * limit its size.
	 */
	public String getConfigValue() {
		return configValue;
	}
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
}
