/*
 * Holds one row of the P_PermissionsMapOrg table in the ORGDB database, which grants one
 * permission to one department, user or role. The class-level annotations bind it to that database
 * and table, and BaseEntry is its base type. Every getter and setter reads or writes its field
 * directly with no checks, so any value, including null, is stored as given.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @title:权限资源到部门、人员或角色的映射Entry类
 */
@DBName(name = "ORGDB")
@Table(name = "P_PermissionsMapOrg")
public class P_PermissionsMapOrgEntry extends BaseEntry {

    /**
     * This code, together with orgResType, identifies who holds the permission; PermissionLogic
     * looks up permission ids by code, passing the type strings USER, DEPT and ROLE.
     */
    private String orgResCode;//部门、用户或角色编码
    private String permissionId;//权限id
    private String permissionName;//权限name，冗余数据
    private String orgResName;//部门名称、用户名或角色名称
    private String orgResType;//资源类型,USER(用户)、DEPT(部门)或ROLE(角色)

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getOrgResCode() {
        return orgResCode;
    }

    public void setOrgResCode(String orgResCode) {
        this.orgResCode = orgResCode;
    }

    public String getOrgResName() {
        return orgResName;
    }

    public void setOrgResName(String orgResName) {
        this.orgResName = orgResName;
    }

    public String getOrgResType() {
        return orgResType;
    }

    public void setOrgResType(String orgResType) {
        this.orgResType = orgResType;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }
}
