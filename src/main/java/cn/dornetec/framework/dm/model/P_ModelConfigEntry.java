/*
 * Describes one data model as a mutable bean: its identity and category, level and type, the
 * connection, database name and table it points at, key fields, filter and sort settings, SQL
 * code, extra properties and a list of column configurations. It is tagged with database name
 * SYSDB and table P_ModelConfig through the DBName and Table annotations. Three fields carry the
 * NoStore annotation, which sets them apart from the rest: the column list, serviceCount and
 * dataCount. All accessors read or write a single field with no validation or derived logic.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

@DBName(name = "SYSDB")
@Table(name = "P_ModelConfig")
public class P_ModelConfigEntry extends BaseEntry {
    private String categoryId;
    private String modelId;
    private String modelName;
    private String modelType;
    /**
     * Model level starts at 1.
     */
    private int modelLevel=1;
    private String dbType;
    private String tableName;
    private String entryModelId;
    private String dbConnId;
    private String dbName;
    /**
     * keyId, unionKeyIds and remark start as empty strings, while fields with no initializer, such
     * as filters and sortField, start null. A caller checking for an unset value must therefore
     * allow for empty or null, depending on the field.
     */
    private String keyId = "";
    private String unionKeyIds = "";
    private String remark = "";
    private String filters;
    private String sortField;
    /**
     * Sort direction defaults to the text "ASC" and is not checked, so any string passed to the
     * setter is kept.
     */
    private String sortDirection = "ASC";
    private boolean dynamicfilters = false;
    private String sqlCode;
    /**
     * countFlag and deleteNotExistField start true and dynamicfilters starts false, so a new
     * instance has those settings without any setter call.
     */
    private boolean countFlag = true;
    private String extProps;
    private String dataModelBeanId;
    private boolean deleteNotExistField=true;
    private String applicationId="";
    private String dataJsonPath="";
    /**
     * This list field has no access modifier, so other classes in the same package can reach it
     * directly without the accessors. It starts null until set.
     */
    @NoStore
    List<P_ModelColumnConfigEntry> modelColumnConfigs;
    @NoStore
    private int serviceCount;
    public int getModelLevel() {
        return modelLevel;
    }

    public void setModelLevel(int modelLevel) {
        this.modelLevel = modelLevel;
    }
    /**
     * Like serviceCount, dataCount is an int that starts at 0 and is marked NoStore.
     */
    @NoStore
    private int dataCount;

    public String getDataJsonPath() {
        return dataJsonPath;
    }

    public void setDataJsonPath(String dataJsonPath) {
        this.dataJsonPath = dataJsonPath;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public List<P_ModelColumnConfigEntry> getModelColumnConfigs() {
        return modelColumnConfigs;
    }

    /**
     * The setter keeps the caller's list reference rather than a copy, and the getter returns that
     * same list, so changes made through either side are seen by both.
     */
    public void setModelColumnConfigs(List<P_ModelColumnConfigEntry> modelColumnConfigs) {
        this.modelColumnConfigs = modelColumnConfigs;
    }

    public String getDataModelBeanId() {
        return dataModelBeanId;
    }

    public void setDataModelBeanId(String dataModelBeanId) {
        this.dataModelBeanId = dataModelBeanId;
    }

    public String getExtProps() {
        return extProps;
    }

    public void setExtProps(String extProps) {
        this.extProps = extProps;
    }

    public String getUnionKeyIds() {
        return unionKeyIds;
    }

    public void setUnionKeyIds(String unionKeyIds) {
        this.unionKeyIds = unionKeyIds;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public boolean getDynamicfilters() {
        return dynamicfilters;
    }

    public void setDynamicfilters(boolean dynamicfilters) {
        this.dynamicfilters = dynamicfilters;
    }

    public boolean getCountFlag() {
        return countFlag;
    }

    public void setCountFlag(boolean countFlag) {
        this.countFlag = countFlag;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(int serviceCount) {
        this.serviceCount = serviceCount;
    }

    public String getSqlCode() {
        return sqlCode;
    }

    public void setSqlCode(String sqlCode) {
        this.sqlCode = sqlCode;
    }

    /**
     * getFilters is placed apart from setFilters, which follows the entryModelId accessors.
     */
    public String getFilters() {
        return filters;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getEntryModelId() {
        return entryModelId;
    }

    public void setEntryModelId(String entryModelId) {
        this.entryModelId = entryModelId;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean getDeleteNotExistField() {
        return deleteNotExistField;
    }

    public void setDeleteNotExistField(boolean deleteNotExistField) {
        this.deleteNotExistField = deleteNotExistField;
    }
}
