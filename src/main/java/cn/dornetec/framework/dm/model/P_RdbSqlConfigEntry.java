/*
 * Describes one SQL configuration as a mutable bean: category, linked bean ids, model and config
 * identity, type, SQL text, a dynamic flag, connection id, permissions, a code type, a list of
 * BSON condition documents and a table name. It is tagged with database name SYSDB and table
 * P_RdbSqlConfig through the DBName and Table annotations, while countSql, avgPerformance,
 * runNumber and serviceCount carry NoStore. Every accessor reads or writes one field directly,
 * with no validation.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

import org.bson.Document;

@DBName(name = "SYSDB")
@Table(name = "P_RdbSqlConfig")
public class P_RdbSqlConfigEntry extends BaseEntry {
    private String categoryId;
    private String linkBeanId;
    private String resultBeanId;
    private String modelId;
    private String configId;
    private String configName;
    private String type;
    private String sql;
    /**
     * dynamicFlag starts false, codeType starts as the text "sql" and tableName as an empty
     * string, while the other String fields start null.
     */
    private boolean dynamicFlag=false;
    private String dbConnId;
    private String permissionIds;
    private String codeType="sql";
    /**
     * Conditions are held as org.bson.Document objects and start null. The setter keeps the
     * caller's list reference and the getter returns it, so edits made to the list after setting
     * are visible here.
     */
    private List<Document> conditionList;
    private String tableName="";
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Document> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Document> conditionList) {
        this.conditionList = conditionList;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(String permissionIds) {
        this.permissionIds = permissionIds;
    }

    /**
     * These accessors come before the countSql field they use, which Java allows because a method
     * can reference a field declared later in the class.
     */
    public String getCountSql() {
        return countSql;
    }

    public void setCountSql(String countSql) {
        this.countSql = countSql;
    }
    @NoStore
    private String countSql;

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    /**
     * serviceCount is a String here, whereas P_ModelConfigEntry stores its serviceCount as an int,
     * so values cannot be copied between the two without conversion.
     */
    public String getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(String serviceCount) {
        this.serviceCount = serviceCount;
    }

    public String getAvgPerformance() {
        return avgPerformance;
    }

    public void setAvgPerformance(String avgPerformance) {
        this.avgPerformance = avgPerformance;
    }

    public String getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(String runNumber) {
        this.runNumber = runNumber;
    }

    /**
     * avgPerformance and runNumber are Strings as well, so any numeric use needs parsing by the
     * caller.
     */
    @NoStore
    private String avgPerformance;
    @NoStore
    private String runNumber;
    @NoStore
    private String serviceCount;
    public String getLinkBeanId() {
        return linkBeanId;
    }

    public void setLinkBeanId(String linkBeanId) {
        this.linkBeanId = linkBeanId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResultBeanId() {
        return resultBeanId;
    }

    public void setResultBeanId(String resultBeanId) {
        this.resultBeanId = resultBeanId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public boolean getDynamicFlag() {
        return dynamicFlag;
    }

    public void setDynamicFlag(boolean dynamicFlag) {
        this.dynamicFlag = dynamicFlag;
    }

}
