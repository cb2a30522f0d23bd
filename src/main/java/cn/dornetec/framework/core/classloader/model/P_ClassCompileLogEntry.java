/*
 * Holds one compiled-source log record, mapped by its annotations to P_ClassCompileLog in LOGDB
 * through the logClient connection.
 */
package cn.dornetec.framework.core.classloader.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

@DBConn("logClient")
@DBName(name = "LOGDB")
@Table(name = "P_ClassCompileLog")
public class P_ClassCompileLogEntry extends BaseEntry {
    private String fullClassName;//类路径
    private String javaCode;//Java代码
    /**
     * Servers meant to receive this record. The DAO's listByTime matches a server only if its id
     * appears here.
     */
    private List<String> clusterServerIds;    //集群服务器ID,用于集群服务器编译sourceCode
    /**
     * Servers already entered against this record. The DAO's save seeds it with the writing
     * server, and listByTime skips any server listed here.
     */
    private List<String> endServerList;

    public List<String> getClusterServerIds() {
        return clusterServerIds;
    }

    public void setClusterServerIds(List<String> clusterServerIds) {
        this.clusterServerIds = clusterServerIds;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public String getJavaCode() {
        return javaCode;
    }

    public void setJavaCode(String javaCode) {
        this.javaCode = javaCode;
    }

    public List<String> getEndServerList() {
        return endServerList;
    }

    public void setEndServerList(List<String> endServerList) {
        this.endServerList = endServerList;
    }
}
