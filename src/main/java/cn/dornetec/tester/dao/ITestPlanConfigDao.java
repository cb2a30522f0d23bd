/*
 * Declares storage for test plan configurations, found by app id, state, id list or an arbitrary
 * Bson filter, with paging and deletion. In the Mongo implementation, deleting a plan also removes
 * its test case links through ITestCaseMapTestPlanDao, in that order.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestPlanConfig;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试计划接口类.
 */
public interface ITestPlanConfigDao extends IBaseDao<P_TestPlanConfig> {

    long getCountByAppId(String appId) throws Exception;

    /**
     * 根据应用Id查询具备的测试计划.
     *
     * @param appId：应用Id
     * @return
     * @throws Exception
     */
    List<P_TestPlanConfig> listByAppId(String appId) throws Exception;

    /**
     * 查询出指定状态的测试计划，根据指定的状态.
     *
     * @param state：测试计划状态
     * @return
     * @throws Exception：异常
     */
    List<P_TestPlanConfig> listByState(String state) throws Exception;

    List<P_TestPlanConfig> listByIds(String ids) throws Exception;

    /**
     * TestPlanConfigDaoImpl removes the plan's test case links first, then the plan document.
     */
    int delete(P_TestPlanConfig obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    P_TestPlanConfig getById(String id) throws Exception;

    Document save(P_TestPlanConfig testConfigEntry) throws Exception;

    IBasePageBean<P_TestPlanConfig> listByPage() throws Exception;

    /**
     * In TestPlanConfigDaoImpl a null filter means no restriction and lists every plan.
     */
    List<P_TestPlanConfig> listByFilters(Bson filters) throws Exception;

    /**
     * Unlike listByFilters, the implementation passes a null filter straight to the count with no
     * special case.
     */
    int getCountByFilters(Bson filters) throws Exception;

}
