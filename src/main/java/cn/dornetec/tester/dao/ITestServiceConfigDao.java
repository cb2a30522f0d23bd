/*
 * Declares storage for test case configurations, found by app id, service id, id list or Bson
 * filter. In the Mongo implementation, deleting a test case first deletes each test plan link that
 * refers to it, then the case.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestServiceConfig;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试用例的数据服务.
 */
public interface ITestServiceConfigDao extends IBaseDao<P_TestServiceConfig> {

    /**
     * Counts the test cases of one application, returned as long.
     */
    long getCountByAppId(String appId) throws Exception;

    /**
     * Returns int, while getCountByAppId returns long.
     */
    int getCountByFilters(Bson filters) throws Exception;

    /**
     * 列出所有的测试用例.
     *
     * @return：用例清单
     * @throws Exception：异常
     */
    List<P_TestServiceConfig> listAllTestConfigs() throws Exception;

    /**
     * 查询出这个应用具备的测试用例.
     *
     * @param appId：应用ID值
     * @return
     * @throws Exception：异常
     */
    List<P_TestServiceConfig> listTestConfigsByAppId(String appId) throws Exception;

    /**
     * 根据过滤条件查询.
     *
     * @param filters
     * @return
     * @throws Exception
     */
    List<P_TestServiceConfig> listTestCasesByFilters(Bson filters) throws Exception;

    /**
     * 根据一个服务Id查询出具备的用例数据.
     *
     * @param serviceId：服务ID
     * @return
     * @throws Exception：异常
     */
    List<P_TestServiceConfig> listTestCasesByServiceId(String serviceId) throws Exception;

    /**
     * 根据这批Ids查询.
     *
     * @param ids：多个id值，逗号分隔
     * @return
     * @throws Exception：异常
     */
    List<P_TestServiceConfig> listByIds(String ids) throws Exception;

    int delete(P_TestServiceConfig obj) throws Exception;

    /**
     * In TestServiceConfigDaoImpl each matched case is deleted together with its plan links. The
     * result counts the cases processed.
     */
    int deleteByIds(String ids) throws Exception;

    P_TestServiceConfig getById(String id) throws Exception;

    Document save(P_TestServiceConfig appConfigEntry) throws Exception;

    void deleteAll() throws Exception;

    /**
     * The implementation returns every case to a system super admin and only the caller's own
     * cases to anyone else.
     */
    IBasePageBean<P_TestServiceConfig> listByPage() throws Exception;
}
