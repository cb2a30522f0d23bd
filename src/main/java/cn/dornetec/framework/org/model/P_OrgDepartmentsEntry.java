package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.KeyId;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/** 
* 类功能描述: 部门管理
*
*/
@DBName(name="ORGDB")
@Table(name="P_OrgDepartments")
public class P_OrgDepartmentsEntry extends BaseEntry {
	/** 
     * 属性说明: 父部门
     */
    private String parentDepartmentCode;
    /** 
     * 属性说明: 部门编号
     */
    @KeyId
    private String departmentCode;
    /** 
     * 属性说明: 部门名称
     */
    private String departmentName;
    /** 
     * 属性说明: 部门级别
     */
    private String departmentLevel;
    /** 
     * 属性说明: 部门编号PATH
     */
    private String departmentCodePath;
    /** 
     * 属性说明: 部门名称PATH
     */
    private String departmentNamePath;
    /** 
     * 属性说明: 排序
     */
    private String sort;
    
    
	public String getDepartmentCodePath() {
		return departmentCodePath;
	}
	public void setDepartmentCodePath(String departmentCodePath) {
		this.departmentCodePath = departmentCodePath;
	}
	public String getDepartmentNamePath() {
		return departmentNamePath;
	}
	public void setDepartmentNamePath(String departmentNamePath) {
		this.departmentNamePath = departmentNamePath;
	}
	/** 
     * 获取 属性说明: 父部门
     */
	public String getParentDepartmentCode() {
		return parentDepartmentCode;
	}
	/** 
     * 设置 属性说明: 父部门
     */
	public void setParentDepartmentCode(String parentDepartmentCode) {
		this.parentDepartmentCode = parentDepartmentCode;
	}
	
	/** 
     * 获取 属性说明: 部门编号
     */
	public String getDepartmentCode() {
		return departmentCode;
	}
	/** 
     * 设置 属性说明: 部门编号
     */
	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}
	/** 
     * 获取 属性说明: 部门名称
     */
	public String getDepartmentName() {
		return departmentName;
	}
	/** 
     * 设置 属性说明: 部门名称
     */
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	/** 
     * 获取 属性说明: 部门级别
     */
	public String getDepartmentLevel() {
		return departmentLevel;
	}
	/** 
     * 设置 属性说明: 部门级别
     */
	public void setDepartmentLevel(String departmentLevel) {
		this.departmentLevel = departmentLevel;
	}
	/** 
     * 获取 属性说明: 排序
     */
	public String getSort() {
		return sort;
	}
	/** 
     * 设置 属性说明: 排序
     */
	public void setSort(String sort) {
		this.sort = sort;
	}
	
		
}
