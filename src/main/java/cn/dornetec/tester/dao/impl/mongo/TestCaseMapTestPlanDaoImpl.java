/*
 * Stores test case to test plan links in the MongoDB collection that MongoBaseDao provides. Each
 * query and delete here builds an exact single-field Filters.eq match on serviceId, testCaseId or
 * testPlanId and hands it, with getCollection(), to MongoUtil. The plan and test case DAOs call
 * into this class when their own records are deleted; this class declares no fields and holds no
 * reference back to them.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试用例与计划的对应关系Dao接口的实现类.
 */
@BeanConfig(appId = "apitest", beanId = "ITestCaseMapTestPlanDao", beanName = "测试用例与计划的关系DaoImpl", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class TestCaseMapTestPlanDaoImpl extends MongoBaseDao<P_TestCaseMapTestPlan> implements ITestCaseMapTestPlanDao {

    /**
     * Leaves splitting and matching the id string to MongoUtil.listBeansByIds.
     */
    @Override
    public List<P_TestCaseMapTestPlan> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestCaseMapTestPlan.class);
    }

    /**
     * 根据服务Id查询映射.
     *
     * @param serviceId：服务Id
     * @return：映射关系清单
     * @throws Exception：异常
     */
    @Override
    public List<P_TestCaseMapTestPlan> listByServiceId(String serviceId) throws Exception {
        // Matches on serviceId only, so links for that service come back from every plan they
        // belong to.
        Bson filter = Filters.eq("serviceId", serviceId);
        return MongoUtil.listBeans(getCollection(), filter, P_TestCaseMapTestPlan.class);
    }

    /**
     * 根据计划Id查询出具备的测试用例对应关系清单.
     *
     * @param testPlanId：测试计划Id
     * @return：查询出测试计划与测试用例的对应关系清单
     * @throws Exception：异常
     */
    @Override
    public List<P_TestCaseMapTestPlan> listByTestPlanId(String testPlanId) throws Exception {
        // Uses the same filter as deleteByTestPlanId and getCountByTestPlanId, so the list, the
        // count and the deletion all cover the same set of links.
        Bson filter = Filters.eq("testPlanId", testPlanId);
        return MongoUtil.listBeans(getCollection(), filter, P_TestCaseMapTestPlan.class);
    }

    /**
     * 根据计划Id删除出具备的测试用例对应关系清单.
     *
     * @param testPlanId：测试计划Id
     * @return：删除的记录数
     * @throws Exception：异常
     */
    @Override
    public int deleteByTestPlanId(String testPlanId) throws Exception {
        // TestPlanConfigDaoImpl.delete calls this before removing the plan document and ignores
        // the returned count.
        Bson filter = Filters.eq("testPlanId", testPlanId);
        return MongoUtil.deleteByFilters(getCollection(), filter);
    }

    /**
     * 根据服务Id删除这个服务所参与的映射关系.
     *
     * @param serviceId：服务Id
     * @return：删除的记录数
     * @throws Exception：异常
     */
    @Override
    public int deleteByServiceId(String serviceId) throws Exception {
        // Removes all matching links in one filtered call instead of record by record; the count
        // comes from MongoUtil.deleteByFilters.
        Bson filter = Filters.eq("serviceId", serviceId);
        return MongoUtil.deleteByFilters(getCollection(), filter);
    }

    @Override
    public P_TestCaseMapTestPlan getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_TestCaseMapTestPlan.class);
    }

    /**
     * Pages over the whole collection with no creator filter, unlike the plan, report and test
     * case DAOs.
     */
    @Override
    public IBasePageBean<P_TestCaseMapTestPlan> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    /**
     * 根据用例Id查询出参与的测试计划清单.
     *
     * @param testCaseId：用例Id
     * @return：计划清单
     * @throws Exception：异常
     */
    @Override
    public List<P_TestCaseMapTestPlan> listByTestCaseId(String testCaseId) throws Exception {
        // TestServiceConfigDaoImpl.delete walks this list and deletes each link one by one.
        Bson filter = Filters.eq("testCaseId", testCaseId);
        return MongoUtil.listBeans(getCollection(), filter, P_TestCaseMapTestPlan.class);
    }

    @Override
    public Document save(P_TestCaseMapTestPlan testConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), testConfigEntry);
    }

    @Override
    public int getCountByTestPlanId(String testPlanId) throws Exception {
        // Same testPlanId filter as listByTestPlanId, so the count matches that list's size when
        // both run against unchanged data.
        Bson filter = Filters.eq("testPlanId", testPlanId);
        return MongoUtil.getCount(getCollection(), filter);
    }

}
