/*
 * Holds a permission id and its display name, mapped by its annotations to the P_PermissionConfig
 * table in ORGDB. The accessors neither validate nor trim values.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 权限配置
 */
@DBName(name="ORGDB")
@Table(name="P_PermissionConfig")
public class P_PermissionConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 权限id
	 */
	private String permissionId;
	/**
	 * 属性说明: 权限名称
	 */
	private String permissionName;

	public String getPermissionId() {
		return permissionId;
	}
	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}
	public String getPermissionName() {
		return permissionName;
	}
	/**
	 * Changing the name here does not touch P_PermissionMapResourceEntry rows, which keep their
	 * own permissionName.
	 */
	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}
}
