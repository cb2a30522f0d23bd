/*
 * Exposes the test plan endpoints: paged listing, a text/value list for pickers, deletion, lookup,
 * saving and immediate execution. Each method reads or writes plans through the plan DAO and wraps
 * the result with ViewUtil. The paged list also asks the case-to-plan mapping DAO how many cases
 * each plan holds, and run hands a loaded plan to RunTesterTaskService.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestCaseMapTestPlanDao;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.model.P_TestPlanConfig;
import cn.dornetec.tester.service.RunTesterTaskService;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "apitest", beanId = "TestPlanConfigRest", beanName = "测试计划服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/apitest/testService/plan")
public class TestPlanConfigRest {
    private ITestPlanConfigDao testPlanDao;
    private RunTesterTaskService runTesterTaskService;
    private ITestCaseMapTestPlanDao testCaseMapTestPlanDao;

    @RestConfig(configName = "分页列出测试计划", method = "GET", url = "/listByPage")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_TestPlanConfig> pageBean = testPlanDao.listByPage();
        // Issues one count query per plan on the page and stores it on the plan object, so the
        // returned JSON carries testCaseCount for each row.
        for (P_TestPlanConfig testPlanConfig : pageBean.getPageBeans()) {
            int testCaseCount = testCaseMapTestPlanDao.getCountByTestPlanId(testPlanConfig.getId());
            testPlanConfig.setTestCaseCount(testCaseCount);
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "列出所有可选择测试任务", method = "GET", url = "/select")
    public DocAndView listTestPlanForSelect() throws Exception {
        List<P_TestPlanConfig> testPlans;
        Bson filters = null;
        // Super admins pass null filters and so are not limited by creator; everyone else gets
        // only plans they created.
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            filters = Filters.eq("creator", AppContext.getUserId());
        }
        testPlans = testPlanDao.listByFilters(filters);
        List<Document> docs = new ArrayList<>();
        // Each plan becomes a text/value pair holding its configName and its id.
        for (P_TestPlanConfig testPlanObj : testPlans) {
            Document doc = new Document();
            doc.put("text", testPlanObj.getConfigName());
            doc.put("value", testPlanObj.getId());
            docs.add(doc);
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "删除测试计划", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空")
    })
    public DocAndView deleteById(String ids) throws Exception {
        // ids is handed to the DAO as one string; the count it returns is sent both as the success
        // message and as the number field.
        int r = testPlanDao.deleteByIds(ids);
        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(r));
        dv.put("number", String.valueOf(r));
        return dv;
    }

    @RestConfig(configName = "获取测试计划信息", method = "GET", url = "/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView getById(String id) throws Exception {
        P_TestPlanConfig obj = testPlanDao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "保存测试计划", method = "POST", url = "/save")
    @Params({
            @Param(id = "appId", name = "应用appId", required = false),
            @Param(id = "configName", name = "计划名称", required = true),
            @Param(id = "state", name = "状态", defaultValue = "1", required = true)
    })
    public DocAndView save(P_TestPlanConfig testPlanObj) throws Exception {
        // The saved object is built from the request parameters by RequestUtil.getBean; state
        // defaults to 1 when not sent, and appId is optional.
        P_TestPlanConfig obj = RequestUtil.getBean(P_TestPlanConfig.class);
        testPlanDao.save(obj);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "立即手动执行测试任务", method = "GET", url = "/run/{id}")
    @Params({
            @Param(id = "id", name = "测试任务的id", required = true)
    })
    public DocAndView run(String id) throws Exception {
        // The plan is loaded first and the whole object, not the id, goes to the task service; the
        // text it returns becomes the success message.
        P_TestPlanConfig testPlanConfig = testPlanDao.getById(id);
        String msg = runTesterTaskService.executeTestTask(testPlanConfig);
        return ViewUtil.getSuccessView(msg);
    }


}
