/*
 * Describes a gateway plugin rule: which bean runs at which control point, for which applications,
 * with its default parameters and rejection text. It is mapped by its annotations to
 * P_ServiceControlStrategy in SYSDB. The class only holds these values and performs no matching
 * itself.
 */
package cn.dornetec.framework.scsplugs.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 服务控制策略(网关插件)配置
 * 在controlPoint指定的控制点执行beanId对应的插件, defaultParamsValue为插件参数
 */
@DBName(name="SYSDB")
@Table(name="P_ServiceControlStrategy")
public class P_ServiceControlStrategyEntry extends BaseEntry {
	/**
	 * 属性说明: 策略id
	 */
	private String configId;
	/**
	 * 属性说明: 策略名称
	 */
	private String configName;
	/**
	 * 属性说明: 执行的插件Java Bean id
	 */
	private String beanId;
	/**
	 * 属性说明: 控制点
	 */
	private String controlPoint;
	/**
	 * 属性说明: 生效的应用id,多个以逗号分隔
	 */
	private String controlAppIds;
	/**
	 * 属性说明: 插件的默认参数
	 */
	private String defaultParamsValue;
	/**
	 * 属性说明: 被拦截时返回的提示信息
	 */
	private String returnStr;
	/**
	 * 属性说明: 状态,"1"启用
	 */
	private String state;
	/**
	 * 属性说明: 排序
	 */
	private int sortNum;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getBeanId() {
		return beanId;
	}
	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}
	public String getControlPoint() {
		return controlPoint;
	}
	public void setControlPoint(String controlPoint) {
		this.controlPoint = controlPoint;
	}
	/**
	 * controlAppIds is one comma-separated string, so testing a single app id needs splitting. A
	 * plain substring test would wrongly find "app1" inside "app10".
	 */
	public String getControlAppIds() {
		return controlAppIds;
	}
	public void setControlAppIds(String controlAppIds) {
		this.controlAppIds = controlAppIds;
	}
	public String getDefaultParamsValue() {
		return defaultParamsValue;
	}
	public void setDefaultParamsValue(String defaultParamsValue) {
		this.defaultParamsValue = defaultParamsValue;
	}
	/**
	 * returnStr is plain text. Any formatting as a response body is up to the code that reads it.
	 */
	public String getReturnStr() {
		return returnStr;
	}
	public void setReturnStr(String returnStr) {
		this.returnStr = returnStr;
	}
	/**
	 * state is the string "1" when enabled. An entry whose state was never set holds null and so
	 * counts as not enabled.
	 */
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * sortNum is an int that defaults to 0. Strategies whose order was never set all tie at 0.
	 */
	public int getSortNum() {
		return sortNum;
	}
	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}
}
