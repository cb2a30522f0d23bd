/*
 * Holds one role record, mapped by its annotations to the P_OrgRoles table in ORGDB. Every field
 * is private and is reached only through its getter and setter pair. No method checks, trims or
 * converts a value.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 角色管理
 */
@DBName(name="ORGDB")
@Table(name="P_OrgRoles")
public class P_OrgRolesEntry extends BaseEntry {
	/**
	 * 属性说明: 角色编码
	 */
	private String roleCode;
	/**
	 * 属性说明: 角色名称
	 */
	private String roleName;
	/**
	 * 属性说明: 角色级别
	 */
	private String roleLevel;
	/**
	 * 属性说明: 所属部门编号
	 */
	private String departmentCode;
	/**
	 * 属性说明: 每秒请求数限制,0为不限制
	 */
	private int qps;
	/**
	 * 属性说明: 每天最大请求数,0为不限制
	 */
	private int maxreq;
	/**
	 * 属性说明: 排序
	 */
	private String sort;

	public String getRoleCode() {
		return roleCode;
	}
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getRoleLevel() {
		return roleLevel;
	}
	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}
	public String getDepartmentCode() {
		return departmentCode;
	}
	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}
	/**
	 * qps stays 0 unless it is set, because an int field defaults to 0. By the field's own rule, 0
	 * means no limit, so a role built without calling this setter is unlimited.
	 */
	public int getQps() {
		return qps;
	}
	public void setQps(int qps) {
		this.qps = qps;
	}
	/**
	 * maxreq follows the same default. An entry that never calls setMaxreq reads 0 and so has no
	 * daily cap.
	 */
	public int getMaxreq() {
		return maxreq;
	}
	public void setMaxreq(int maxreq) {
		this.maxreq = maxreq;
	}
	/**
	 * sort is a String, so if it is compared as text, "10" orders before "9".
	 */
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
}
