/*
 * Holds one row linking a permission id to a resource, mapped by its annotations to
 * P_PermissionMapResource in ORGDB. The permission name is stored beside the id. If the permission
 * is renamed and nothing rewrites this row, the copy here goes stale.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 权限与资源(如API服务)的映射
 */
@DBName(name="ORGDB")
@Table(name="P_PermissionMapResource")
public class P_PermissionMapResourceEntry extends BaseEntry {
	/**
	 * 属性说明: 权限id
	 */
	private String permissionId;
	/**
	 * 属性说明: 权限名称,冗余数据
	 */
	private String permissionName;
	/**
	 * 属性说明: 资源id
	 */
	private String resourceId;
	/**
	 * 属性说明: 资源名称
	 */
	private String resourceName;
	/**
	 * 属性说明: 资源类型,如SERVICE
	 */
	private String resourceType;
	/**
	 * 属性说明: 资源说明,API服务时为映射Url
	 */
	private String resourceDesc;
	/**
	 * 属性说明: API服务的请求方式
	 */
	private String serviceMethod;

	public String getPermissionId() {
		return permissionId;
	}
	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}
	public String getPermissionName() {
		return permissionName;
	}
	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public String getResourceName() {
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	public String getResourceType() {
		return resourceType;
	}
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	/**
	 * Interpret resourceDesc only after checking resourceType. The setter accepts any string
	 * whatever the type, so the same field carries different kinds of text for different
	 * resources.
	 */
	public String getResourceDesc() {
		return resourceDesc;
	}
	public void setResourceDesc(String resourceDesc) {
		this.resourceDesc = resourceDesc;
	}
	/**
	 * serviceMethod only has a use for service resources. It stays null on other rows unless set.
	 */
	public String getServiceMethod() {
		return serviceMethod;
	}
	public void setServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}
}
