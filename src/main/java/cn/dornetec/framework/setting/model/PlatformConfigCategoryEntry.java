/*
 * Holds one node of a category tree stored in P_PlatformConfigCategory in SYSDB per its
 * annotations. Nodes point to their parent through parentNodeId, with root marking the top level.
 * Several trees can share the table, told apart by categoryId.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 平台配置的分类树节点
 * type为1时是系统预置分类, 为2时是用户自定义分类
 */
@DBName(name="SYSDB")
@Table(name="P_PlatformConfigCategory")
public class PlatformConfigCategoryEntry extends BaseEntry {
	/**
	 * 属性说明: 分类树id,如core.platformConfig
	 */
	private String categoryId;
	/**
	 * 属性说明: 节点id
	 */
	private String nodeId;
	/**
	 * 属性说明: 节点名称
	 */
	private String nodeText;
	/**
	 * 属性说明: 上级节点id,第一层为root
	 */
	private String parentNodeId;
	/**
	 * 属性说明: 分类类型
	 */
	private int type;
	/**
	 * 属性说明: 排序
	 */
	private int sort;

	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeText() {
		return nodeText;
	}
	public void setNodeText(String nodeText) {
		this.nodeText = nodeText;
	}
	/**
	 * parentNodeId is not checked, so a cycle or a parent from another categoryId can be stored. A
	 * tree walk should stop at root and guard against loops.
	 */
	public String getParentNodeId() {
		return parentNodeId;
	}
	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}
	/**
	 * type defaults to 0, which is neither the preset value 1 nor the custom value 2. An entry
	 * whose type was never set therefore falls into neither group.
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
}
