/*
 * Describes one return code an API can give: the code, its message, a description, and the data
 * type and model reference of the returned content. It does not extend BaseEntry, so it has no id
 * or audit fields of its own.
 */
package cn.dornetec.framework.config.model;

/**
 * 类功能描述: API的返回码(错误码)配置
 * 不单独存储, 作为P_ActionUrlConfigEntry的responseDocs列表保存在API配置中
 */
public class P_ServiceResponseConfigEntry {
	/**
	 * 属性说明: 返回码
	 */
	private String code;
	/**
	 * 属性说明: 返回码对应的提示信息
	 */
	private String message;
	/**
	 * 属性说明: 说明
	 */
	private String description;
	/**
	 * 属性说明: 返回内容的数据类型
	 */
	private String contentDataType;
	/**
	 * 属性说明: 返回内容引用的模型(类路径、beanId或modelId)
	 */
	private String contentModelRef;

	/**
	 * The code is a String, so codes such as 0 and 00 stay distinct, and comparisons must use
	 * equals.
	 */
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getContentDataType() {
		return contentDataType;
	}
	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}
	/**
	 * Per the field note, the reference may be a class path, a beanId or a modelId; nothing here
	 * tells the three apart or checks that the target exists.
	 */
	public String getContentModelRef() {
		return contentModelRef;
	}
	public void setContentModelRef(String contentModelRef) {
		this.contentModelRef = contentModelRef;
	}
}
