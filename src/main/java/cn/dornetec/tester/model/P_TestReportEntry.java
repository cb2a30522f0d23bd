/*
 * The header record of one test run, held in the P_TestReport table of TESTERDB. saveTestReport
 * fills the name, run time, appId and creator. executeTestTask then adds passRate, errorNum and
 * sucessNum by document key and saves it again.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(
        name = "TESTERDB"
)
@Table(
        name = "P_TestReport"
)
public class P_TestReportEntry extends BaseEntry {

    private String reportName;// 测试计划名称
    /**
     * The field name must stay as spelled, because the value is set through setRuntTime and read
     * back by its property name.
     */
    private String runtTime;// 执行时间
    private String  passRate;
    private String errorNum;
    /**
     * The spelling matches the "sucessNum" key that executeTestTask puts into the report document,
     * so renaming the field breaks that mapping.
     */
    private String sucessNum;



    public String getSucessNum() {
        return sucessNum;
    }

    public void setSucessNum(String sucessNum) {
        this.sucessNum = sucessNum;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getRuntTime() {
        return runtTime;
    }

    public void setRuntTime(String runtTime) {
        this.runtTime = runtTime;
    }

    public String getPassRate() {
        return passRate;
    }

    public void setPassRate(String passRate) {
        this.passRate = passRate;
    }

    public String getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(String errorNum) {
        this.errorNum = errorNum;
    }
}
