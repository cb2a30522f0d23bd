/*
 * Serves the numbers and app list for the API documentation home page. /total collects counts from
 * the URL and application DAOs; followNum and testNum are fixed at 0. /apps keeps only the apps
 * for which isDesignerUser is true and skips "core". It adds to each app its API count, how many
 * of those APIs have tests, the coverage percentage and the lowest test-plan pass rate. Two
 * private helpers work these out, one DAO query set per app.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.dao.ITestServiceConfigDao;
import cn.dornetec.tester.model.P_TestPlanConfig;
import cn.dornetec.tester.model.P_TestServiceConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ApiHomePage", beanName = "ApiHomePage页服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/apidocs/homepage")
public class ApiHomePage {

    private IActionUrlConfigDao actionUrlConfigDao;

    private IApplicationConfigDao applicationConfigDao;

    private ITestServiceConfigDao testServiceConfigDao;

    private ITestPlanConfigDao testPlanConfigDao;

    @RestConfig(configName = "APIDoc首页数字统计", method = "GET", url = "/total")
    public DocAndView getApiReportInfo() throws Exception {
        // Today's date, formatted as yyyy-MM-dd, is the key for counting APIs created today.
        long todayNum = actionUrlConfigDao.getCountByCreatedDate(DateTimeUtil.getNow("yyyy-MM-dd"));

        long totalApiNum = actionUrlConfigDao.getCountByAppIdNoCoreApp("*");

        // The app count comes back as a String; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int totalAppNum = Integer.parseInt(applicationConfigDao.getAppCount());

        Document doc = new Document();
        doc.put("todayNum", todayNum);
        doc.put("totalApiNum", totalApiNum);
        doc.put("totalAppNum", totalAppNum);
        doc.put("followNum", 0);
        doc.put("testNum", 0);
        return ViewUtil.getJsonView(doc);
    }

    @RestConfig(configName = "APIDoc首页应用列表", method = "GET", url = "/apps")
    public DocAndView listMyApps() throws Exception {
        List<P_ApplicationConfigEntry> listApps = applicationConfigDao.listAllApps();
        // An explicit iterator is used because removing from the list inside a for-each would
        // throw ConcurrentModificationException; the list the DAO returned is changed in place.
        Iterator<P_ApplicationConfigEntry> it = listApps.iterator();
        while (it.hasNext()) {
            P_ApplicationConfigEntry appConfig = it.next();
            if (!applicationConfigDao.isDesignerUser(appConfig)) {
                it.remove();
            }
        }
        List<Document> docs = new ArrayList<>();
        for (P_ApplicationConfigEntry appObj : listApps) {
            String  appId = appObj.getAppId();
            // "core" is left out of the result even when it passes the designer-user filter.
            if (!appId.equals("core")) {

                Document doc = DocumentUtil.bean2Doc(appObj);
                Document countDoc = getOverRate(appId);
                doc.put("serviceCount",countDoc.getString("totalServiceNum"));
                doc.put("testCaseCount",countDoc.getString("totalTestCaseNum"));
                doc.put("overRatePer",countDoc.getString("overRatePer"));
                doc.put("passRatePer",getPassRate(appId));
                docs.add(doc);
            }

        }
        return ViewUtil.getJsonView(docs);
    }



    /**
     * Returns the stored passRate string of the test plan with the lowest numeric rate. The last
     * character is taken to be a suffix and stripped before parsing, so "87.5%" parses as 87.5.
     * Blank or one-character values are skipped; a non-numeric body throws NumberFormatException.
     * Because the comparison is strict, ties keep the earlier plan. If no plan has a usable value,
     * the result is "0%".
     */
    private String getPassRate(String appId) throws Exception {
        float minPassRateNum = 0;
        P_TestPlanConfig minTestPlanConfig = null;
        List<P_TestPlanConfig>testPlanConfigs = testPlanConfigDao.listByAppId(appId);
        for (P_TestPlanConfig testPlanConfig : testPlanConfigs) {
            String passRate = testPlanConfig.getPassRate();
            if (StringUtils.isNotBlank(passRate) && passRate.length() > 1) {
                float passRateNum = Float.parseFloat(passRate.substring(0,passRate.length() - 1));
                // The null check marks the first usable plan, so the starting value of 0 is never
                // compared against a real rate.
                if (minTestPlanConfig == null) {
                    minPassRateNum = passRateNum;
                    minTestPlanConfig = testPlanConfig;
                } else {
                    if (passRateNum < minPassRateNum) {
                        minPassRateNum = passRateNum;
                        minTestPlanConfig = testPlanConfig;
                    }
                }
            }
        }
        if (minTestPlanConfig == null) {
            return "0%";
        }
        return minTestPlanConfig.getPassRate();
    }

    /**
     * Coverage is the number of distinct service ids that have at least one test config, divided
     * by the app's total API count. Several cases on one service count once because of the
     * HashSet. Example: 3 tested services out of 8 APIs gives 0.375, formatted as "37.50%".
     */
    private Document getOverRate(String appId) throws Exception {
        long totalService = actionUrlConfigDao.getCountByAppId(appId);
        List<P_TestServiceConfig> caseConfigs = testServiceConfigDao.listTestConfigsByAppId(appId);
        HashSet<String> caseServieSet = new HashSet<>();
        for (P_TestServiceConfig obj : caseConfigs) {
            caseServieSet.add(obj.getServiceId());
        }
        int totalTestNum = caseServieSet.size();


        float overRateNum = 0;
        // When the app has no APIs, the division is skipped and the rate stays 0.
        if (totalService != 0) {
            overRateNum = (float) totalTestNum / (float)totalService;
        }
        DecimalFormat df = new DecimalFormat("0.00%");
        String overRatePer = df.format(overRateNum);
        // A result that rounds to "0.00%", including tiny nonzero ratios, is shown as "0%" to
        // match getPassRate's default.
        if (overRatePer.equals("0.00%")) {
            overRatePer="0%";
        }
        Document returnDoc = new Document();

        // Both counts are stored as strings because listMyApps reads them back with getString.
        returnDoc.put("totalServiceNum",String.valueOf(totalService));
        returnDoc.put("totalTestCaseNum",String.valueOf(totalTestNum));
        returnDoc.put("overRatePer",overRatePer);
        return returnDoc;
    }
}
