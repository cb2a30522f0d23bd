/*
 * Entity linking a user to a department, stored in P_OrgPersonMapDept in ORGDB. A user can have
 * several such rows, one per department, each with its own job description and sort value. It has
 * plain accessors and no logic.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 人员与部门的关系映射
 * mapType为"1"时是人员的主部门, 其它为兼职部门
 */
@DBName(name="ORGDB")
@Table(name="P_OrgPersonMapDept")
public class P_OrgPersonMapDeptEntry extends BaseEntry {
	/**
	 * 属性说明: 用户id
	 */
	private String userId;
	/**
	 * 属性说明: 用户名
	 */
	private String userName;
	/**
	 * 属性说明: 部门编号
	 */
	private String departmentCode;
	/**
	 * 属性说明: 映射类型,"1"为主部门
	 */
	private String mapType;
	/**
	 * 属性说明: 兼职标记,"0"或"1"
	 */
	private String partTimeFlag;
	/**
	 * 属性说明: 在该部门的职务
	 */
	private String jobDesc;
	/**
	 * 属性说明: 排序
	 */
	private String sort;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		// Both the user id and the user name are copied onto the mapping, so the name here can
		// differ from the user record if only one of them is updated.
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDepartmentCode() {
		return departmentCode;
	}
	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}
	public String getMapType() {
		return mapType;
	}
	public void setMapType(String mapType) {
		// The map type is a string, so the primary-department test is a comparison with "1", not
		// with the number 1.
		this.mapType = mapType;
	}
	public String getPartTimeFlag() {
		return partTimeFlag;
	}
	public void setPartTimeFlag(String partTimeFlag) {
		// The part-time flag is kept as a string, separate from mapType, and nothing here keeps
		// the two consistent.
		this.partTimeFlag = partTimeFlag;
	}
	public String getJobDesc() {
		return jobDesc;
	}
	public void setJobDesc(String jobDesc) {
		this.jobDesc = jobDesc;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		// The sort value is text, so ordering is lexicographic.
		this.sort = sort;
	}
}
