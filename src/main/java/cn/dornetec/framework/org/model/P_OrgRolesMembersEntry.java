/*
 * Holds one membership row tying a role code to a member, mapped by its annotations to
 * P_OrgRolesMembers in ORGDB. The accessors store and return values exactly as given.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 角色成员
 * memberType为USER(用户)、DEPT(部门)或ROLE(上级角色), memberCode为对应的用户id、部门编号或角色编码
 */
@DBName(name="ORGDB")
@Table(name="P_OrgRolesMembers")
public class P_OrgRolesMembersEntry extends BaseEntry {
	/**
	 * 属性说明: 角色编码
	 */
	private String roleCode;
	/**
	 * 属性说明: 成员编码
	 */
	private String memberCode;
	/**
	 * 属性说明: 成员名称
	 */
	private String memberName;
	/**
	 * 属性说明: 成员类型,USER、DEPT或ROLE
	 */
	private String memberType;

	public String getRoleCode() {
		return roleCode;
	}
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}
	/**
	 * memberCode is only meaningful together with memberType. The same code string could name a
	 * user, a department or a role.
	 */
	public String getMemberCode() {
		return memberCode;
	}
	public void setMemberCode(String memberCode) {
		this.memberCode = memberCode;
	}
	public String getMemberName() {
		return memberName;
	}
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	/**
	 * The setter accepts any string, including null or a value outside USER, DEPT and ROLE. Code
	 * reading rows must handle an unknown type.
	 */
	public String getMemberType() {
		return memberType;
	}
	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}
}
