/*
 * Holds one SAP conversion rule as a SYSDB record: its id, display name, category node, the plugin
 * class name and that plugin's Java source, plus a visibility code. The class only carries state
 * through matching accessors and does no validation. Every String field stays null until it is
 * set.
 */
package cn.dornetec.connect.sap.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * SAP数据转换规则: 规则代码编译为ISAPBaseEvent插件, 在RFC调用前转换请求参数、调用后转换返回结果
 */
@DBName(name="SYSDB")
@Table(name="P_SAPConnectRule")
public class P_SAPConnectRuleEntry extends BaseEntry {
	/**
	 * 属性说明: 规则唯一id,也作为插件的beanId
	 */
	private String ruleId;
	/**
	 * 属性说明: 规则名称
	 */
	private String ruleName;
	/**
	 * 属性说明: 所属分类的节点id
	 */
	private String categoryId;
	/**
	 * 属性说明: 插件类的完整类名
	 */
	private String classPath;
	/**
	 * 属性说明: 插件的java源代码
	 */
	private String ruleCode;
	/**
	 * 属性说明: 公开类型 0 仅创建者可选 1 所有人可选
	 */
	private int publicType;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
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
		this.classPath = classPath;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	/**
	 * The source text is stored as given. Nothing here checks that it compiles or that its class
	 * name matches classPath.
	 */
	public void setRuleCode(String ruleCode) {
		this.ruleCode = ruleCode;
	}

	/**
	 * publicType is an int that defaults to 0 when never set, which under the documented codes
	 * means only the creator can pick the rule.
	 */
	public int getPublicType() {
		return publicType;
	}

	public void setPublicType(int publicType) {
		this.publicType = publicType;
	}
}
