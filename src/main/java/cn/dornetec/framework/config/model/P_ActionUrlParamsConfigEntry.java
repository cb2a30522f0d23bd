/*
 * Describes one request parameter of an action-URL configuration: its name and ID, type, location,
 * validation settings and documentation details. The class annotations name the SYSDB database and
 * the P_ActionUrlParamsConfig table, and unlike P_ActionUrlConfigEntry it extends nothing. Each
 * accessor reads or writes a single field without checks. A parameter can hold child parameters of
 * its own type, which forms a tree.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;

import java.util.List;

@DBName(name = "SYSDB")
@Table(name = "P_ActionUrlParamsConfig")
public class P_ActionUrlParamsConfigEntry {
	private String id;
	private String fieldName; //字段名称
    private String fieldId; //字段ID
    private String fieldType; //字段类型
    private boolean hidden;     //是否隐藏属性
    private String validateBeanId; //参数验证BeanId
    private String validateBeanArgs;
    private String tip;
    private boolean breakFlag;
    private boolean required = false;
    private String sampleValue; //样例
    private int enCode = 0;
    /**
     * order starts at 0 and sortNum starts at 1. They are separate fields, and setting one leaves
     * the other unchanged.
     */
    private int order = 0;  //排序
    private String defaultValue;
    /**
     * The location is free text defaulting to "query". Nothing here limits it to the four names in
     * the comment.
     */
    private String in ="query"; // query header path cookie
    private String errorCode=""; //错误码
    /**
     * Both lengths start at 0, and the setters do not check that minLength is no greater than
     * maxLength.
     */
    private int maxLength = 0;
    private int minLength = 0;
    private String remark;
    private boolean deprecated =  false; //是否已弃用


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * children has no initializer, so this returns null on a new instance. Code walking the tree
	 * must test for null as well as for an empty list.
	 */
	public List<P_ActionUrlParamsConfigEntry> getChildren() {
		return children;
	}

	public void setChildren(List<P_ActionUrlParamsConfigEntry> children) {
		this.children = children;
	}

	public String getMapFieldId() {
		return mapFieldId;
	}

	public void setMapFieldId(String mapFieldId) {
		this.mapFieldId = mapFieldId;
	}

	/**
	 * mapFieldId is null until set, and sortNum and children follow their accessors here just as
	 * fields declared earlier would.
	 */
	private String mapFieldId; //关联字段ID
	private int sortNum = 1; //排序号
	private List<P_ActionUrlParamsConfigEntry> children;


	public int getSortNum() {
		return sortNum;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}

	/**
	 * This boolean getter uses the is prefix, while the other booleans here use get.
	 */
	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getEnCode() {
		return enCode;
	}

	public void setEnCode(int enCode) {
		this.enCode = enCode;
	}

	/**
	 * required starts as false, so a parameter is optional until setRequired(true) is called.
	 */
	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getSampleValue() {
		return sampleValue;
	}

	public void setSampleValue(String sampleValue) {
		this.sampleValue = sampleValue;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getValidateBeanId() {
		return validateBeanId;
	}

	public void setValidateBeanId(String validateBeanId) {
		this.validateBeanId = validateBeanId;
	}

	public String getValidateBeanArgs() {
		return validateBeanArgs;
	}

	public void setValidateBeanArgs(String validateBeanArgs) {
		this.validateBeanArgs = validateBeanArgs;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean getBreakFlag() {
		return breakFlag;
	}

	public void setBreakFlag(boolean breakFlag) {
		this.breakFlag = breakFlag;
	}

	public String getFieldId() {
		return fieldId;
	}


	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

}
