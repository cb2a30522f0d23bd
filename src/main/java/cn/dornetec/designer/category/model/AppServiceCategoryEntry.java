/*
 * Represents one node of a category tree in the shared P_CategoryTreeNode table. categoryId
 * selects the tree, nodeId the node within it, and parentNodeId links nodes into a hierarchy. The
 * class holds state only, with one getter and setter per field.
 */
package cn.dornetec.designer.category.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 应用服务分类树的节点, 与通用分类树(CategoryTreeDaoImpl)存于同一集合, 以categoryId区分不同的分类树
 */
@DBName(name="SYSDB")
@Table(name="P_CategoryTreeNode")
public class AppServiceCategoryEntry extends BaseEntry {
	/**
	 * 属性说明: 所属分类树id,如 appId.ServiceCategory
	 */
	private String categoryId;
	/**
	 * 属性说明: 节点id,分类树内唯一
	 */
	private String nodeId;
	/**
	 * 属性说明: 节点名称
	 */
	private String nodeText;
	/**
	 * 属性说明: 父节点id,顶层为root
	 */
	private String parentNodeId;
	/**
	 * 属性说明: 排序号
	 */
	private String sort;
	/**
	 * 属性说明: 节点所属的应用(分类数据的使用方)
	 */
	private String applicationId;
	/**
	 * 属性说明: 是否系统节点 1 是
	 */
	private int system;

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

	public String getParentNodeId() {
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}

	/**
	 * sort is a String, so ordering by it compares text: "10" comes before "9" unless the values
	 * are padded or converted to numbers first.
	 */
	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * system is an int that defaults to 0, so a node counts as a system node only when it is
	 * explicitly set to 1.
	 */
	public int getSystem() {
		return system;
	}

	public void setSystem(int system) {
		this.system = system;
	}
}
