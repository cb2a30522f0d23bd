/*
 * Defines the stored shape of a procedure configuration in the P_ProcedureConfig table of the
 * SYSDB database. It ties a configuration to a category, a database connection and a procedure,
 * and holds the procedure's parameter definitions as raw BSON documents. Persistence comes from
 * BaseEntry and the DAO above, and the class itself is only fields with getters and setters.
 */
package cn.dornetec.designer.procedure.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * P_ProcedureConfigEntry类说明：
 * #类说明：
 * 存储过程配置
 */
@DBName(name = "SYSDB")
@Table(name = "P_ProcedureConfig")
public class P_ProcedureConfigEntry extends BaseEntry {
    private String categoryId;//分类Id
    private String configId;//配置id
    private String configName;//配置名称
    private String dbConnId;
    private String procedureId;
    /**
     * Defaults to "1", so a new entry is set to return results until a caller sets something else.
     * The flag is a String, not a boolean.
     */
    private String isResult = "1";//是否返回结果
    /**
     * Starts as an empty list, so getParams on a fresh entry returns a list rather than null.
     * setParams can still replace it with null.
     */
    private List<Document> params = new ArrayList<Document>();//存储过程定义参数信息
    private String remark;//备注
    @NoStore
    private String serviceCount;//关联服务数

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIsResult() {
        return isResult;
    }

    public void setIsResult(String isResult) {
        this.isResult = isResult;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getProcedureId() {
        return procedureId;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public List<Document> getParams() {
        return params;
    }

    public void setParams(List<Document> params) {
        this.params = params;
    }

    public String getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(String serviceCount) {
        this.serviceCount = serviceCount;
    }
}
