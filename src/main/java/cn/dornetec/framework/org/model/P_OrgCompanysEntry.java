/*
 * Entity for a company or organisation, stored in P_OrgCompanys in ORGDB. It holds the company
 * code, name and sort value, with plain accessors.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 机构(公司)管理, 作为部门树的第一层级
 */
@DBName(name="ORGDB")
@Table(name="P_OrgCompanys")
public class P_OrgCompanysEntry extends BaseEntry {
	/**
	 * 属性说明: 机构编号
	 */
	private String companyCode;
	/**
	 * 属性说明: 机构名称
	 */
	private String companyName;
	/**
	 * 属性说明: 排序
	 */
	private String sort;

	public String getCompanyCode() {
		return companyCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		// The sort value is a string, so ordering by it is lexicographic: "10" sorts before "9"
		// unless values are zero-padded.
		this.sort = sort;
	}
}
