/*
 * Offers REST endpoints for the links between test plans and test cases, all backed by
 * testCaseMapTestPlanDao. The paged listing also looks up each linked test case in
 * testServiceConfigDao to show its title, HTTP method and URL. The other endpoints pass straight
 * through to the DAO for lookup by plan, by service and by id, and for deletion and save.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.model.P_TestCaseMapTestPlan;
import cn.dornetec.tester.model.P_TestServiceConfig;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "apitest", beanId = "TestCaseMapTestPlanRest", beanName = "测试计划与测试用例关联服务", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/apitest/testService/planmapcase")
public class TestCaseMapTestPlanRest {

    private ITestCaseMapTestPlanDao testCaseMapTestPlanDao;
    private ITestServiceConfigDao testServiceConfigDao;

    @RestConfig(configName = "分页列出配置", method = "GET", url = "/listByPage")
    public DocAndView listByPage() throws Exception {
        // Each page item becomes a document with fields added from the test case whose id is its
        // testCaseId. A link to a case that no longer exists gets "-" as its url and a not-found
        // name, and no method.
        IBasePageBean<P_TestCaseMapTestPlan> pageBean = testCaseMapTestPlanDao.listByPage();
        List<Document> docs = new ArrayList<>();

        for (P_TestCaseMapTestPlan testCaseMapTestPlan : pageBean.getPageBeans()) {
            Document doc = DocumentUtil.bean2Doc(testCaseMapTestPlan);
            P_TestServiceConfig testServiceConfig = testServiceConfigDao.getById(testCaseMapTestPlan.getTestCaseId());

            if (testServiceConfig != null) {
                doc.put("serviceName", testServiceConfig.getTitle());
                doc.put("method", testServiceConfig.getMethodType());
                doc.put("url", testServiceConfig.getUrl());
            } else {
                doc.put("url", "-");
                doc.put("serviceName", "测试用例不存在");
            }

            docs.add(doc);
        }

        // The entity list is cleared and replaced by the enriched documents, so the JSON carries
        // the documents and not the raw entities.
        pageBean.setPageBeans(null);
        pageBean.setPageDocs(docs);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "根据测试计划id列出关联配置", method = "GET", url = "/listByPlanId")
    @Params(@Param(id = "testPlanId", name = "测试计划的id", required = true, tip = "测试计划的id不能为空"))
    public DocAndView listByPlanId(String testPlanId) throws Exception {
        return ViewUtil.getJsonView(testCaseMapTestPlanDao.listByTestPlanId(testPlanId));
    }

    @RestConfig(configName = "根据测试用例id列出关联配置", method = "GET", url = "/listByServiceId")
    @Params(@Param(id = "serviceId", name = "测试用例的id", required = true, tip = "测试用例的id不能为空"))
    public DocAndView listByServiceId(String serviceId) throws Exception {
        return ViewUtil.getJsonView(testCaseMapTestPlanDao.listByServiceId(serviceId));
    }

    @RestConfig(configName = "删除配置", method = "POST", url = "/delete")
    @Params(@Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空"))
    public DocAndView deleteById(String ids) throws Exception {
        // The number of deleted links is returned both as the success message and in the "number"
        // field.
        int r = testCaseMapTestPlanDao.deleteByIds(ids);
        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(r));
        dv.put("number", String.valueOf(r));
        return dv;
    }


    /**
     * The id is read from the path segment that fills {id}.
     */
    @RestConfig(configName = "获取配置信息", method = "GET", url = "/{id}")
    @Params(@Param(id = "id", name = "唯一id", required = true, tip = "id不能为空"))
    public DocAndView getById(String id) throws Exception {
        P_TestCaseMapTestPlan obj = testCaseMapTestPlanDao.getById(id);

        return ViewUtil.getJsonView(obj);
    }


    @RestConfig(configName = "保存测试用例加入测试任务中", method = "POST", url = "/save")
    @Params({
            @Param(id = "testPlanId", name = "测试计划的唯一id", required = true),
            @Param(id = "testCaseId", name = "测试用例的唯一id", required = true),
            @Param(id = "serviceId", name = "被测试API的id", required = false),
            @Param(id = "code", name = "结果验证的JavaScript代码", required = true)
    })
    public DocAndView save(P_TestCaseMapTestPlan testPlanObj) throws Exception {
        // The saved entity is bound afresh from the request parameters, the JavaScript validation
        // code included, and is returned after the DAO save.
        P_TestCaseMapTestPlan obj = (P_TestCaseMapTestPlan) RequestUtil.getBean(P_TestCaseMapTestPlan.class);

        testCaseMapTestPlanDao.save(obj);
        return ViewUtil.getJsonView(obj);
    }
}
