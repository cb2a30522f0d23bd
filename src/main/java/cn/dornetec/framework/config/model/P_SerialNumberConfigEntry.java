/*
 * Holds a serial-number configuration record: a configId paired with a currentNo counter,
 * annotated with database name SYSDB and table name P_SerialNumberConfig.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description: 平台流水号配置表
 */
@DBName(name="SYSDB")
@Table(name="P_SerialNumberConfig")
public class P_SerialNumberConfigEntry extends BaseEntry {
    private String configId;
    /**
     * currentNo starts at 10000 on a new entry and is an int, so it cannot hold values above
     * 2147483647.
     */
    private int currentNo=10000;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public int getCurrentNo() {
        return currentNo;
    }

    public void setCurrentNo(int currentNo) {
        this.currentNo = currentNo;
    }
}
