/*
 * Declares the lookups, counts and deletions for records that link a test case to a test plan.
 * Each record also carries a service id. TestPlanConfigDaoImpl removes links by plan id before it
 * deletes a plan. TestServiceConfigDaoImpl removes links by test case id before it deletes a test
 * case.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;

import java.util.List;

import org.bson.Document;

/**
 * 测试用例与计划的对应关系Dao接口.
 */
public interface ITestCaseMapTestPlanDao extends IBaseDao<P_TestCaseMapTestPlan> {

    /**
     * 根据这批Ids查询.
     *
     * @param ids：多个id值，逗号分隔
     * @return
     * @throws Exception：异常
     */
    List<P_TestCaseMapTestPlan> listByIds(String ids) throws Exception;

    /**
     * Returns every link whose serviceId equals the argument, across all plans.
     */
    List<P_TestCaseMapTestPlan> listByServiceId(String serviceId) throws Exception;

    List<P_TestCaseMapTestPlan> listByTestCaseId(String testCaseId) throws Exception;

    /**
     * Counts the links of one plan, returned as int rather than the long used for app counts
     * elsewhere.
     */
    int getCountByTestPlanId(String testPlanId) throws Exception;

    List<P_TestCaseMapTestPlan> listByTestPlanId(String testPlanId) throws Exception;

    int delete(P_TestCaseMapTestPlan obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    /**
     * Returns the number of links removed; TestPlanConfigDaoImpl.delete calls this before it
     * removes the plan itself.
     */
    int deleteByTestPlanId(String testPlanId) throws Exception;

    int deleteByServiceId(String serviceId) throws Exception;

    P_TestCaseMapTestPlan getById(String id) throws Exception;

    Document save(P_TestCaseMapTestPlan testConfigEntry) throws Exception;

    IBasePageBean<P_TestCaseMapTestPlan> listByPage() throws Exception;
}
