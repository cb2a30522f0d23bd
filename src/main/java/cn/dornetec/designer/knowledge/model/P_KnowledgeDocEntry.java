/*
 * Holds one knowledge document in SYSDB: the tree node it is filed under, its title and its body
 * text.
 */
package cn.dornetec.designer.knowledge.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 知识文档, 附件以本记录id为parentDocId
 */
@DBName(name="SYSDB")
@Table(name="P_KnowledgeDoc")
public class P_KnowledgeDocEntry extends BaseEntry {
	/**
	 * 属性说明: 所属知识分类树的节点id
	 */
	private String nodeId;
	/**
	 * 属性说明: 文档标题
	 */
	private String title;
	/**
	 * 属性说明: 文档内容
	 */
	private String body;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * body is a single String, and this class enforces no length or format on it.
	 */
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
