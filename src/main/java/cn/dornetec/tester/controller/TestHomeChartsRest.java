/*
 * Serves the JSON figures for the tester home page: menu counts, today's pass rate and error
 * count, and the share of services covered by test cases. Each endpoint builds a fresh Document
 * from counts or lists fetched through the DAO fields and returns it through ViewUtil.getJsonView.
 * Records are scoped to the current user from AppContext by matching their creator field, except
 * in the menu counts, where a super admin gets whole-collection totals. No state is kept between
 * calls beyond the DAO references.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.dao.ITestReportDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.model.P_TestServiceConfig;

import com.mongodb.client.model.Filters;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "apitest", beanId = "TestHomeChartsRest", beanName = "测试统计服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/apitest/testService/charts")
public class TestHomeChartsRest {
    IActionUrlConfigDao actionUrlConfigDao;
    ITestServiceConfigDao testServiceConfigDao;
    ITestReportDao testReportDao;
    ITestPlanConfigDao testPlanConfigDao;

    @RestConfig(configName = "测试首页菜单统计数", method = "GET", url = "/menuCount")
    public DocAndView getMenuCount() throws Exception {
        Document rdoc = new Document();
        // Built once and reused; only the non-admin branches apply it, so super admins get
        // whole-collection counts.
        Bson filters = Filters.eq("creator", AppContext.getUserId());
        long caseCount = 0;
        //如果是超级管理员则统计所有的
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            caseCount = testServiceConfigDao.getCollection().countDocuments();
        } else {
            caseCount = testServiceConfigDao.getCountByFilters(filters);
        }
        rdoc.put("caseCount", caseCount);

        long planCount = 0;
        //如果是超级管理员则统计所有的
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            planCount = testPlanConfigDao.getCollection().countDocuments();
        } else {
            planCount = testPlanConfigDao.getCountByFilters(filters);
        }
        rdoc.put("planCount", planCount);

        return ViewUtil.getJsonView(rdoc);
    }

    @RestConfig(configName = "测试首页顶部统计数", method = "GET", url = "/topCount")
    public DocAndView getTopCount() throws Exception {
        Document rdoc = new Document();

        //获取今天的通过率
        String todayTime = DateTimeUtil.getNow("yyyy-MM-dd 00:00:00");
        // Today's reports by the current user: createTime must sort after a date string with a
        // zero time, so only values stored in that same text form match, and a stamp of exactly
        // midnight is left out by the strict test.
        Bson filters = Filters.and(
                Filters.eq("creator", AppContext.getUserId()),
                Filters.gt("createTime", todayTime)
        );
        List<Document> reports = testReportDao.listDocsByFilters(filters);
        int sucessNum = 0;
        int errorNum = 0;
        // Success and error counts are summed over all of today's reports.
        for (Document testReportEntry : reports) {
            sucessNum += DocumentUtil.getInteger(testReportEntry, "sucessNum");
            errorNum += DocumentUtil.getInteger(testReportEntry, "errorNum");
        }
        // Stays - when no results were counted today, which also keeps the division from running
        // with zero.
        String passRate = "-";
        int totalNum = sucessNum + errorNum;
        if (totalNum != 0) {
            // E.g. 9 successes and 1 error give 0.9, shown by the pattern as 90.0%.
            float sucessRate = (float) sucessNum / (float) totalNum;
            DecimalFormat df = new DecimalFormat("0.0%");
            passRate = df.format(sucessRate);
        }
        rdoc.put("passRate", passRate);
        rdoc.put("errorNum", errorNum);

        //服务个数和用例个数

        filters = Filters.eq("creator", AppContext.getUserId());
        int caseCount = testServiceConfigDao.getCountByFilters(filters);
        rdoc.put("caseCount", caseCount);

        int apiCount = actionUrlConfigDao.getCountByFilters(filters);
        rdoc.put("apiCount", apiCount);

        return ViewUtil.getJsonView(rdoc);
    }


    @RestConfig(configName = "测试覆盖率计算", method = "GET", url = "/overRate")
    @Params({
            @Param(id = "appId", name = "所属应用Id,传入*号表示除了core外的所有应用,my表示仅显示我的", required = true),
    })
    public DocAndView getOverRate(String appId) throws Exception {
        // Only the exact value my takes the per-user path; anything else, * included, goes to the
        // DAO as an app id.
        if (appId.equals("my")) {
            return getMyOverRate();
        }
        long totalService = actionUrlConfigDao.getCountByAppIdNoCoreApp(appId);
        List<P_TestServiceConfig> caseConfigs = testServiceConfigDao.listTestConfigsByAppId(appId);
        // The set counts each tested service once, however many cases point at it.
        HashSet<String> caseServieSet = new HashSet<>();
        for (P_TestServiceConfig obj : caseConfigs) {
            caseServieSet.add(obj.getServiceId());
        }
        int totalTestNum = caseServieSet.size();
        float overRateNum = 0.0f;
        // The rate stays 0.0 unless both counts are positive; e.g. 3 tested services out of 8 give
        // 3/8*100 = 37.5.
        if (totalTestNum > 0 && totalService > 0) {
            overRateNum = (float) totalTestNum / (float) totalService * 100;
        }
        // One decimal and no percent sign, unlike passRate.
        DecimalFormat df = new DecimalFormat("0.0");
        String overRatePer = df.format(overRateNum);
        Document returnDoc = new Document();
        returnDoc.put("totalServiceNum", totalService);
        returnDoc.put("totalTestCaseNum", totalTestNum);
        returnDoc.put("overRatePer", overRatePer);

        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Same calculation as getOverRate, but the service total and the cases both come from records
     * whose creator is the current user.
     */
    private DocAndView getMyOverRate() throws Exception {
        Bson   filters = Filters.eq("creator",AppContext.getUserId());
        long totalService = actionUrlConfigDao.getCountByFilters(filters);
        List<P_TestServiceConfig> caseConfigs = testServiceConfigDao.listTestCasesByFilters(filters);
        HashSet<String> caseServieSet = new HashSet<>();
        for (P_TestServiceConfig obj : caseConfigs) {
            caseServieSet.add(obj.getServiceId());
        }
        int totalTestNum = caseServieSet.size();
        float overRateNum = 0.0f;
        if (totalTestNum > 0 && totalService > 0) {
            overRateNum = (float) totalTestNum / (float) totalService*100;
        }
        DecimalFormat df = new DecimalFormat("0.0");
        String overRatePer = df.format(overRateNum);
        Document returnDoc = new Document();
        returnDoc.put("totalServiceNum", totalService);
        returnDoc.put("totalTestCaseNum", totalTestNum);
        returnDoc.put("overRatePer", overRatePer);

        return ViewUtil.getJsonView(returnDoc);
    }
}
