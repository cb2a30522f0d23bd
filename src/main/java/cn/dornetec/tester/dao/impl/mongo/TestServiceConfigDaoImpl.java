/*
 * Stores test case configurations in MongoDB and keeps the test case to test plan links consistent
 * when cases are deleted. Reads filter on appId, serviceId or a caller's Bson, and "*" as the app
 * id means every case. Paging shows a system super admin all cases and everyone else only the
 * cases they created. delete lists the case's links through mapDao and deletes each one before
 * removing the case; deleteByIds loads the cases and sends each through delete.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;
import cn.dornetec.tester.model.P_TestServiceConfig;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试用例的数据服务.
 *
 */
@BeanConfig(appId = "apitest", beanId = "TestServiceConfigDao", beanName = "测试用例Dao", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class TestServiceConfigDaoImpl extends MongoBaseDao<P_TestServiceConfig> implements ITestServiceConfigDao {

    /**
     * 用例与计划的映射关系，一条用例记录要删除，涉及的映射关系也要删除.
     */
    ITestCaseMapTestPlanDao mapDao;

    /**
     * Unfiltered: returns all cases regardless of creator.
     */
    @Override
    public List<P_TestServiceConfig> listAllTestConfigs() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_TestServiceConfig.class);
    }

    @Override
    public List<P_TestServiceConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestServiceConfig.class);
    }

    @Override
    public Document save(P_TestServiceConfig appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public P_TestServiceConfig getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_TestServiceConfig.class);
    }

    @Override
    public IBasePageBean<P_TestServiceConfig> listByPage() throws Exception {
        // A system super admin pages over every case.
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            return MongoPageUtil.listByPage(this);
        } else {
            // Other users page only over cases whose creator equals their user id.
            Bson filters = Filters.eq("creator", AppContext.getUserId());
            return MongoPageUtil.listByPage(this, filters);
        }
    }

    /**
     * 根据服务ID查找测试用例.
     *
     * @param serviceId：服务Id
     * @return
     * @throws Exception：异常
     */
    @Override
    public List<P_TestServiceConfig> listTestCasesByServiceId(String serviceId) throws Exception {
        // Exact match on serviceId.
        Bson filters = Filters.eq("serviceId", serviceId);
        return MongoUtil.listBeans(getCollection(), filters, P_TestServiceConfig.class);
    }

    /**
     * 删除一个测试用例，需要删除它的映射关系.
     *
     * @param obj：测试用例数据对象
     * @return
     * @throws Exception：异常
     */
    @Override
    public int delete(P_TestServiceConfig obj) throws Exception {

        // 先删除跟这个测试用例对应的关系
        for (P_TestCaseMapTestPlan mapObj : mapDao.listByTestCaseId(obj.getId())) {
            // Links are deleted one at a time through mapDao.delete rather than by one filter. A
            // failure partway leaves the earlier links removed and the case still stored. mapDao
            // must be set before this runs.
            mapDao.delete(mapObj);
        }

        // Runs only after every link is gone; its result counts the case document alone.
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // r counts cases listed and passed to delete. If listByIds for "a,b" returns only case a,
        // 1 is returned.
        int r = 0;
        List<P_TestServiceConfig> objs = listByIds(ids);
        for (P_TestServiceConfig obj : objs) {
            delete(obj);
            r++;
        }
        return r;
    }

    @Override
    public List<P_TestServiceConfig> listTestConfigsByAppId(String appId) throws Exception {
        // "*" returns all cases. appId must not be null, since equals is called on it.
        if (appId.equals("*")) {
            return MongoUtil.listAllBeans(getCollection(), P_TestServiceConfig.class);
        } else {
            // Any other value is matched exactly against appId.
            Bson filters = Filters.eq("appId", appId);
            return MongoUtil.listBeans(getCollection(), filters, P_TestServiceConfig.class);
        }

    }

    /**
     * 根据过滤条件查询.
     *
     * @param filters
     * @return
     * @throws Exception
     */
    @Override
    public List<P_TestServiceConfig> listTestCasesByFilters(Bson filters) throws Exception {
        // The filter is passed unchanged, with no null branch.
        return MongoUtil.listBeans(getCollection(), filters, P_TestServiceConfig.class);
    }

    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        // Counts cases matching the caller's filter; the same filter given to
        // listTestCasesByFilters lists them.
        return MongoUtil.getCount(getCollection(), filters);
    }

}
