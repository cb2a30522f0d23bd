/*
 * A stored entity in TESTERDB, table P_TestCaseMapTestPlan, linking one test case to one test plan
 * and to the API under test. Besides the ids, it holds the assert code that judges the case within
 * that plan. It also holds two counters, runs and failures, which start at 0 and change only
 * through their setters.
 */
package cn.dornetec.tester.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 测试计划与测试用例的对应关系, 含用例在该计划中的结果验证代码与执行统计
 */
@DBName(name="TESTERDB")
@Table(name="P_TestCaseMapTestPlan")
public class P_TestCaseMapTestPlan extends BaseEntry {
	/**
	 * 属性说明: 测试计划id
	 */
	private String testPlanId;
	/**
	 * 属性说明: 测试用例id
	 */
	private String testCaseId;
	/**
	 * 属性说明: 被测试API的id
	 */
	private String serviceId;
	/**
	 * 属性说明: 结果验证代码(assert函数)
	 */
	private String code;
	/**
	 * 属性说明: 执行次数
	 */
	private int testNum;
	/**
	 * 属性说明: 失败次数
	 */
	private int errorNum;

	public String getTestPlanId() {
		return testPlanId;
	}

	public void setTestPlanId(String testPlanId) {
		this.testPlanId = testPlanId;
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getTestNum() {
		return testNum;
	}

	public void setTestNum(int testNum) {
		this.testNum = testNum;
	}

	/**
	 * Kept as an int separate from testNum, and nothing here keeps it at or below testNum.
	 */
	public int getErrorNum() {
		return errorNum;
	}

	public void setErrorNum(int errorNum) {
		this.errorNum = errorNum;
	}
}
