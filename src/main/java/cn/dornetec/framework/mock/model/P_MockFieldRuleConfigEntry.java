/*
 * Entity for a mock-data field rule, stored in P_MockFieldRuleConfig in SYSDB. It keeps the rule
 * id, its category, the plugin class path and the plugin source code. It has plain accessors and
 * no checks.
 */
package cn.dornetec.framework.mock.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 模拟数据字段生成规则配置
 * classPath与code对应一个IMockDataRulePlugin的实现类
 */
@DBName(name="SYSDB")
@Table(name="P_MockFieldRuleConfig")
public class P_MockFieldRuleConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 规则id
	 */
	private String configId;
	/**
	 * 属性说明: 分类id
	 */
	private String categoryId;
	/**
	 * 属性说明: 规则插件类路径
	 */
	private String classPath;
	/**
	 * 属性说明: 规则插件的java代码
	 */
	private String code;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getClassPath() {
		return classPath;
	}
	public void setClassPath(String classPath) {
		// The class path is stored independently of the code, and nothing here checks that it
		// names the class that the code defines.
		this.classPath = classPath;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		// The code field holds Java source text, not compiled classes.
		this.code = code;
	}
}
