/*
 * Holds the documentation of one API, stored in table P_AppApiDoc of database SYSDB: input and
 * output parameter text, demo code and a remark, all kept as plain strings with no parsing or
 * checks.
 */
package cn.dornetec.designer.apidoc.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name = "SYSDB")
@Table(name = "P_AppApiDoc")
public class P_AppApiDocEntry extends BaseEntry {
    /**
     * Links the row to its URL configuration; clearAPIAppendData deletes rows by this key, and
     * nothing in this class enforces one row per urlConfigId.
     */
    private String urlConfigId;
    private String inParams;
    private String outParams;
    private String demoCode;
    private String docRemark;

    public String getInParams() {
        return inParams;
    }

    public void setInParams(String inParams) {
        this.inParams = inParams;
    }

    public String getOutParams() {
        return outParams;
    }

    public void setOutParams(String outParams) {
        this.outParams = outParams;
    }

    public String getDemoCode() {
        return demoCode;
    }

    public void setDemoCode(String demoCode) {
        this.demoCode = demoCode;
    }

    public String getDocRemark() {
        return docRemark;
    }

    public void setDocRemark(String docRemark) {
        this.docRemark = docRemark;
    }

    public String getUrlConfigId() {
        return urlConfigId;
    }

    public void setUrlConfigId(String urlConfigId) {
        this.urlConfigId = urlConfigId;
    }
}
