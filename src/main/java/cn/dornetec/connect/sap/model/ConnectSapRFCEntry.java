/*
 * Holds one SAP RFC function entry as a plain bean: a few string ids, four lists of BSON Documents
 * for the in, out, table and crop parameters, and a serviceCount marked @NoStore. The class
 * annotations map it to the P_ConnectSapRFCEntry table in SYSDB. Every getter returns the held
 * reference and every setter replaces it, with no checks.
 */
package cn.dornetec.connect.sap.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@DBName(name = "SYSDB")
@Table(name = "P_ConnectSapRFCEntry")
public class ConnectSapRFCEntry extends BaseEntry {

    /**
     * functionId has no default, so it is null until set, while the other string ids start as
     * empty strings.
     */
    private String functionId;
    private String functionName = "";
    private String categoryId = "";
    private String dataSourceId = "";
    private String ruleId = "";

    /**
     * The four parameter lists start as empty ArrayLists, so a fresh instance never returns null
     * here; the setters store the given list itself, so caller and entry share one list.
     */
    private List<Document> inParamsDocs = new ArrayList<>();
    private List<Document>outParamsDocs = new ArrayList<>();
    private List<Document>tableParamsDocs = new ArrayList<>();
    private List<Document>cropParamsDocs = new ArrayList<>();

    @NoStore
    private String serviceCount;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * The live list is returned, so adding to it changes this entry directly.
     */
    public List<Document> getCropParamsDocs() {
        return cropParamsDocs;
    }

    public void setCropParamsDocs(List<Document> cropParamsDocs) {
        this.cropParamsDocs = cropParamsDocs;
    }

    public String getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(String serviceCount) {
        this.serviceCount = serviceCount;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }


    public List<Document> getInParamsDocs() {
        return inParamsDocs;
    }

    public void setInParamsDocs(List<Document> inParamsDocs) {
        this.inParamsDocs = inParamsDocs;
    }

    public List<Document> getOutParamsDocs() {
        return outParamsDocs;
    }

    public void setOutParamsDocs(List<Document> outParamsDocs) {
        this.outParamsDocs = outParamsDocs;
    }

    public List<Document> getTableParamsDocs() {
        return tableParamsDocs;
    }

    public void setTableParamsDocs(List<Document> tableParamsDocs) {
        this.tableParamsDocs = tableParamsDocs;
    }
}
