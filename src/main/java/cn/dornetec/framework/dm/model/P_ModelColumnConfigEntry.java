/*
 * Holds one column's configuration as a mutable bean: identifiers, type and length text, index,
 * not-null and primary-key flags, a default value, three event code strings, ordering, permission
 * data and a conflict mode. The class is tagged with database name SYSDB and table name
 * P_ModelColumnsConfig through the DBName and Table annotations. P_ModelConfigEntry keeps a list
 * of these entries in its modelColumnConfigs field. Every accessor reads or writes one field
 * directly with no checks, so values pass through exactly as set.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name = "SYSDB")
@Table(name = "P_ModelColumnsConfig")
public class P_ModelColumnConfigEntry extends BaseEntry {
    private String parentId;
    private String colId;
    private String colName;
    private String aliasId;
    /**
     * Length is kept as text rather than a number, so a caller needing an int must parse it and
     * handle null or non-numeric values itself.
     */
    private String colLength;
    private String colType;
    /**
     * The three boolean flags start false, so a new column is unindexed, nullable and not a
     * primary key until a setter changes them.
     */
    private boolean indexFlag=false;
    private boolean noNull=false;
    private String defaultValue;
    private String loadEventCode;
    private String saveEventCode;
    private String deleteEventCode;
    /**
     * Sort order starts at 1 rather than 0, while conflictMode below starts at 0.
     */
    private int sort=1;
    private String permissionIds;
    private String fieldAclType;
    private int conflictMode =0;
    private boolean primaryKey=false;
    /**
     * Digits starts as an empty string, not null, unlike the other String fields here, which stay
     * null until set.
     */
    private String digits="";
    public String getDigits() {
        return digits;
    }

    public void setDigits(String digits) {
        this.digits = digits;
    }
    public boolean getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getConflictMode() {
        return conflictMode;
    }

    public void setConflictMode(int conflictMode) {
        this.conflictMode = conflictMode;
    }

    public String getFieldAclType() {
        return fieldAclType;
    }

    public void setFieldAclType(String fieldAclType) {
        this.fieldAclType = fieldAclType;
    }

    public String getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(String permissionIds) {
        this.permissionIds = permissionIds;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getLoadEventCode() {
        return loadEventCode;
    }

    public void setLoadEventCode(String loadEventCode) {
        this.loadEventCode = loadEventCode;
    }

    public String getSaveEventCode() {
        return saveEventCode;
    }

    public void setSaveEventCode(String saveEventCode) {
        this.saveEventCode = saveEventCode;
    }

    public String getDeleteEventCode() {
        return deleteEventCode;
    }

    public void setDeleteEventCode(String deleteEventCode) {
        this.deleteEventCode = deleteEventCode;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * The getter for indexFlag sits apart from its setter, which follows the aliasId accessors.
     */
    public boolean getIndexFlag() {
        return indexFlag;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setIndexFlag(boolean indexFlag) {
        this.indexFlag = indexFlag;
    }

    public boolean getNoNull() {
        return noNull;
    }

    public void setNoNull(boolean noNull) {
        this.noNull = noNull;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getColId() {
        return colId;
    }

    public void setColId(String colId) {
        this.colId = colId;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColLength() {
        return colLength;
    }

    public void setColLength(String colLength) {
        this.colLength = colLength;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }
}
