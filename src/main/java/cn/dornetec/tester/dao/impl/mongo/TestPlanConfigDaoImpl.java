/*
 * Stores test plan configurations in MongoDB and keeps their test case links in step when plans
 * are deleted. Reads filter on appId, state or a caller's Bson, and an app id of "*" means every
 * plan. Paging limits anyone who is not a system super admin to plans whose creator is their own
 * user id. delete removes the plan's links through mapDao before the plan itself, and deleteByIds
 * loads the plans and sends each through delete, so the same order holds.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.model.P_TestPlanConfig;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试计划接口实现类.
 *
 */
@BeanConfig(appId = "apitest", beanId = "TestPlanConfigDao", beanName = "测试计划DaoImpl", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class TestPlanConfigDaoImpl extends MongoBaseDao<P_TestPlanConfig> implements ITestPlanConfigDao {

    /**
     * Link DAO used only by delete. Nothing in this class assigns it, so it must be set before
     * delete runs, or that call throws a NullPointerException.
     */
    ITestCaseMapTestPlanDao mapDao;

    /**
     * 根据应用ID查询出所有的测试计划.
     *
     * @param appId：应用ID值
     * @return：列出应用的测试计划
     * @throws Exception：异常
     */
    @Override
    public List<P_TestPlanConfig> listByAppId(String appId) throws Exception {
        // "*" selects all plans. appId must not be null, since equals is called on it.
        if (appId.equals("*")) {
            return MongoUtil.listAllBeans(getCollection(), P_TestPlanConfig.class);
        } else {
            // Any other value is matched exactly against the appId field.
            Bson filter = Filters.eq("appId", appId);
            return MongoUtil.listBeans(getCollection(), filter, P_TestPlanConfig.class);
        }
    }

    @Override
    public List<P_TestPlanConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestPlanConfig.class);
    }

    @Override
    public P_TestPlanConfig getById(String id) throws Exception {

        return MongoUtil.getBeanById(getCollection(), id, P_TestPlanConfig.class);
    }

    @Override
    public IBasePageBean<P_TestPlanConfig> listByPage() throws Exception {
        // A system super admin pages over all plans.
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            return MongoPageUtil.listByPage(this);
        } else {
            // Everyone else pages only over plans whose creator field equals their user id.
            Bson filters = Filters.eq("creator", AppContext.getUserId());
            return MongoPageUtil.listByPage(this, filters);
        }
    }

    /**
     * Links are removed first; if that throws, the plan stays stored and the delete can be run
     * again. The return value is deleteByBean's result for the plan alone, not counting links.
     */
    @Override
    public int delete(P_TestPlanConfig obj) throws Exception {
        // 先删除跟这个测试计划对应的关系
        mapDao.deleteByTestPlanId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // r counts plans loaded and passed to delete, not delete's return values. If listByIds for
        // "a,b" returns only plan a, the loop runs once and 1 is returned.
        int r = 0;
        List<P_TestPlanConfig> objs = listByIds(ids);
        for (P_TestPlanConfig obj : objs) {
            delete(obj);
            r++;
        }
        return r;
    }

    /**
     * 查询出指定状态的测试计划，根据指定的状态.
     *
     * @param state：测试计划状态
     * @return
     * @throws Exception：异常
     */
    @Override
    public List<P_TestPlanConfig> listByState(String state) throws Exception {
        // Exact match on the state field.
        Bson filter = Filters.eq("state", state);
        return MongoUtil.listBeans(getCollection(), filter, P_TestPlanConfig.class);
    }

    @Override
    public Document save(P_TestPlanConfig testConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), testConfigEntry);
    }

    @Override
    public List<P_TestPlanConfig> listByFilters(Bson filters) throws Exception {
        // A null filter means no restriction and returns every plan.
        if (filters == null) {
            return MongoUtil.listAllBeans(getCollection(), P_TestPlanConfig.class);
        } else {
            return MongoUtil.listBeans(getCollection(), filters, P_TestPlanConfig.class);
        }
    }

    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        // No null check here; a null filter goes to MongoUtil.getCount unchanged.
        return MongoUtil.getCount(getCollection(), filters);
    }

}
