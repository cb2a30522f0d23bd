/*
 * Models one menu item stored in SYSDB, and the same object serves as a node when a tree is
 * assembled for the front end. Stored fields (category, node and parent ids, name, url, permission
 * lists, event code, remark, sort number) sit beside display-only ones: leafFlag, children, label,
 * value, menuPath and the text/key/isLeaf/props/count group. Nesting goes through children, which
 * holds entries of this same type, so a whole menu tree is a single object graph.
 */
package cn.dornetec.designer.appmenu.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

/**
 * 应用菜单项, 以categoryId+nodeId唯一, 通过parentNodeId组成树(顶层的父节点为root).
 * leafFlag/children/label/value/menuPath等属性只在组装菜单树返回前台时填充(不带@NoStore, 否则转换为Document输出时会被去掉)
 */
@DBName(name="SYSDB")
@Table(name="P_AppMenuItemConfig")
public class P_AppMenuItemConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 所属菜单分类id
	 */
	private String categoryId;
	/**
	 * 属性说明: 菜单id,分类内唯一
	 */
	private String nodeId;
	/**
	 * 属性说明: 父菜单id,顶层为root
	 */
	private String parentNodeId;
	/**
	 * 属性说明: 菜单名称
	 */
	private String menuName;
	/**
	 * 属性说明: 菜单地址,可含{host}{ip}{port}变量
	 */
	private String url;
	/**
	 * 属性说明: 可见的权限id,多个逗号分隔,为空不限制
	 */
	private String permission;
	/**
	 * 属性说明: 排除的权限id,多个逗号分隔,拥有其一即不可见
	 */
	private String excPermission;
	/**
	 * 属性说明: 菜单事件代码
	 */
	private String eventCode;
	/**
	 * 属性说明: 备注
	 */
	private String remark;
	/**
	 * 属性说明: 排序号,同级菜单按此升序
	 */
	private int sortNum;
	/**
	 * 属性说明: 是否叶子节点(没有子菜单)
	 */
	private boolean leafFlag;
	/**
	 * 属性说明: 子菜单
	 */
	private List<P_AppMenuItemConfigEntry> children;
	/**
	 * 属性说明: 显示名称(菜单名称)
	 */
	private String label;
	/**
	 * 属性说明: 选择值(菜单id)
	 */
	private String value;
	/**
	 * 属性说明: 菜单路径,如 一级/二级
	 */
	private String menuPath;
	/**
	 * 属性说明: 显示文本
	 */
	private String text;
	/**
	 * 属性说明: 节点键值
	 */
	private String key;
	/**
	 * 属性说明: 是否叶子节点
	 */
	private boolean isLeaf;
	/**
	 * 属性说明: 节点附加属性
	 */
	private String props;
	/**
	 * 属性说明: 节点下的数据条数
	 */
	private String count;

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

	public String getParentNodeId() {
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	/**
	 * The url is kept with any {host}{ip}{port} placeholders still in it. This class does no
	 * substitution.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * No splitting is done here. The comma-separated text comes back exactly as stored, and it is
	 * null when never set.
	 */
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getExcPermission() {
		return excPermission;
	}

	public void setExcPermission(String excPermission) {
		this.excPermission = excPermission;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getSortNum() {
		return sortNum;
	}

	/**
	 * sortNum defaults to 0 when unset, which places the item ahead of siblings with positive
	 * numbers.
	 */
	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}

	/**
	 * This getter is named getLeafFlag rather than isLeafFlag, and bean introspection still reads
	 * it as property leafFlag. The flag is separate from isLeaf, and nothing here keeps the two in
	 * step.
	 */
	public boolean getLeafFlag() {
		return leafFlag;
	}

	public void setLeafFlag(boolean leafFlag) {
		this.leafFlag = leafFlag;
	}

	/**
	 * Returns the stored list itself, or null for an item that never had children assigned.
	 * Changes made through the returned list alter this node's subtree.
	 */
	public List<P_AppMenuItemConfigEntry> getChildren() {
		return children;
	}

	public void setChildren(List<P_AppMenuItemConfigEntry> children) {
		this.children = children;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMenuPath() {
		return menuPath;
	}

	public void setMenuPath(String menuPath) {
		this.menuPath = menuPath;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Under JavaBeans naming, getIsLeaf maps to a property called isLeaf, which matches the field.
	 * A default-constructed entry reports false.
	 */
	public boolean getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	/**
	 * count is held as a String, so a numeric count has to be turned into text before it is set.
	 */
	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
