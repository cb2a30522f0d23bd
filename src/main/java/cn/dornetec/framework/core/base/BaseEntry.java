/*
 * Supplies the fields every model shares: a string id, the owning app id, and the creator's and
 * editor's ids, names and times, all held as Strings. The table entries in this code inherit these
 * getters and setters. toJson renders the object through JsonUtil.bean2Json.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.util.JsonUtil;

/**
 * 类功能描述: 所有数据模型的基类, 保存公共的主键、应用与创建/修改信息
 *
 */
public class BaseEntry {
	/** 
     * 属性说明: 唯一id
     */
	private String id;
	/** 
     * 属性说明: 所属应用id
     */
	private String appId;
	/** 
     * 属性说明: 创建者
     */
	private String creator;
	/** 
     * 属性说明: 创建者名称
     */
	private String creatorName;
	/** 
     * 属性说明: 创建时间
     */
	private String createTime;
	/** 
     * 属性说明: 最后修改者
     */
	private String editor;
	/** 
     * 属性说明: 最后修改者名称
     */
	private String editorName;
	/** 
     * 属性说明: 最后修改时间
     */
	private String editTime;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * appId is a plain field with no default; nothing here fills it from the current context.
	 */
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	/**
	 * Times are stored as text, so ordering or comparing them depends on the format the writer
	 * uses; nothing here parses them.
	 */
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getEditor() {
		return editor;
	}
	public void setEditor(String editor) {
		this.editor = editor;
	}
	public String getEditorName() {
		return editorName;
	}
	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}
	public String getEditTime() {
		return editTime;
	}
	public void setEditTime(String editTime) {
		this.editTime = editTime;
	}
	/**
	 * 把当前对象转为json字符串
	 */
	public String toJson() {
		return JsonUtil.bean2Json(this);
	}
}
