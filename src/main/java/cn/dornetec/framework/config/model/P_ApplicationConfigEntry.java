/*
 * Holds one application's configuration as a plain mutable bean. Each getter and setter reads or
 * writes its private field directly, with no validation, copying or shared state, so null and
 * empty values are stored as given. The class is annotated with database name SYSDB and table name
 * P_ApplicationConfig and extends BaseEntry, whose members are not declared here. Several fields
 * start with non-null defaults, so a freshly constructed entry already carries them before any
 * setter runs.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description: 应用配置表
 */
@DBName(name="SYSDB")
@Table(name="P_ApplicationConfig")
public class P_ApplicationConfigEntry extends BaseEntry {
    /**
     * The String fields declared without an initializer, such as appName, state and categoryId,
     * start as null until a setter is called.
     */
    private String appName;
    private String remark;
    private String state;
    private String categoryId;
    private String icon;
    /**
     * A new entry reports version "1.0", dataKey "rows" and serializeNull false until overwritten;
     * setting either String to null replaces its default with null.
     */
    private String version = "1.0";
    private String dataKey="rows";
    private boolean serializeNull=false;
    private String appType="1";//应用的页面模式
    private String indexPageUrl="";//首页页面的地址
    @NoStore
    private long serviceCount;//不存储
    private String appSuperAdmin;//内置的超级用户
    private String designer;//流程设计器的名称
    private String owner;//应用的创建人
    private String readRole;//应用本身的归属角色
    private String apiDocPermissionIds;//配置哪些角色可以访问api调用文档
    /**
     * A primitive boolean with no initializer, so anonymousFlag is false on a new entry.
     */
    private boolean anonymousFlag;

    public String getIndexPageUrl() {
        return indexPageUrl;
    }

    public void setIndexPageUrl(String indexPageUrl) {
        this.indexPageUrl = indexPageUrl;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    /**
     * Boolean getters here use the get prefix rather than is, so callers that look up accessors by
     * name must ask for getSerializeNull and getAnonymousFlag.
     */
    public boolean getSerializeNull() {
        return serializeNull;
    }

    public void setSerializeNull(boolean serializeNull) {
        this.serializeNull = serializeNull;
    }

    public String getApiDocPermissionIds() {
        return apiDocPermissionIds;
    }

    public void setApiDocPermissionIds(String apiDocPermissionIds) {
        this.apiDocPermissionIds = apiDocPermissionIds;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAppSuperAdmin() {
        return appSuperAdmin;
    }

    public void setAppSuperAdmin(String appSuperAdmin) {
        this.appSuperAdmin = appSuperAdmin;
    }

    public long getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(long serviceCount) {
        this.serviceCount = serviceCount;
    }

    public String getReadRole() {
        return readRole;
    }

    public void setReadRole(String readRole) {
        this.readRole = readRole;
    }

    public boolean getAnonymousFlag() {
        return anonymousFlag;
    }

    public void setAnonymousFlag(boolean anonymousFlag) {
        this.anonymousFlag = anonymousFlag;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDesigner() {
        return designer;
    }

    public void setDesigner(String designer) {
        this.designer = designer;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
