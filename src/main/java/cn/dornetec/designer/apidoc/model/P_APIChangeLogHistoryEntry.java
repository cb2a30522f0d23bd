/*
 * Holds one change-log record for an API, stored in table P_APIChangeLogHistory of database SYSDB
 * and linked to its URL configuration by urlConfigId. APIDocAppendDataUtil.saveAPIChangeLogData
 * fills every field except recoveryFlag and saves the record, and clearAPIAppendData removes all
 * records of one urlConfigId together. The fields are plain state with getters and setters and no
 * checks.
 */
package cn.dornetec.designer.apidoc.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import org.bson.Document;

@DBName(name = "SYSDB")
@Table(name = "P_APIChangeLogHistory")
public class P_APIChangeLogHistoryEntry extends BaseEntry {

    private String urlConfigId;
    private String logType;
    private boolean creatFlag = false;
    private String remark;
    private String version;

    /**
     * Snapshot of the action configuration taken at save time; stays null when
     * saveAPIChangeLogData skips it because of the config switch or the log type.
     */
    private Document apiDoc;

    /**
     * Defaults to false; saveAPIChangeLogData never sets it, so records saved through that path
     * keep false.
     */
    private boolean recoveryFlag = false;

    public boolean isRecoveryFlag() {
        return recoveryFlag;
    }

    public void setRecoveryFlag(boolean recoveryFlag) {
        this.recoveryFlag = recoveryFlag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Document getApiDoc() {
        return apiDoc;
    }

    public void setApiDoc(Document apiDoc) {
        this.apiDoc = apiDoc;
    }

    public String getUrlConfigId() {
        return urlConfigId;
    }

    public void setUrlConfigId(String urlConfigId) {
        this.urlConfigId = urlConfigId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public boolean isCreatFlag() {
        return creatFlag;
    }

    public void setCreatFlag(boolean creatFlag) {
        this.creatFlag = creatFlag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
