/*
 * A test plan record held in the P_TestPlanConfig table of TESTERDB, built as a plain bean with
 * getters and setters. RunTesterTaskService reads its id, name, appId and creator to run the plan,
 * then writes passRate and lastRunTime back and saves it.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(
        name = "TESTERDB"
)
@Table(
        name = "P_TestPlanConfig"
)
public class P_TestPlanConfig extends BaseEntry {
    private String configName;
    private String state;
    private String remark;
    private String runDateTime;
    /**
     * Set to DateTimeUtil.getNow() by executeTestTask after each run.
     */
    private String lastRunTime;
    /**
     * Starts empty until a run stores formatted text such as "66.7%".
     */
    private String passRate = "";
    /**
     * Defaults to "2" when no value is set.
     */
    private String reportType = "2";
    @NoStore
    private int testCaseCount = 0;



    public int getTestCaseCount() {
        return testCaseCount;
    }

    public void setTestCaseCount(int testCaseCount) {
        this.testCaseCount = testCaseCount;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getPassRate() {
        return passRate;
    }

    public void setPassRate(String passRate) {
        this.passRate = passRate;
    }

    public String getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(String lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public String getRunDateTime() {
        return runDateTime;
    }

    public void setRunDateTime(String runDateTime) {
        this.runDateTime = runDateTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
