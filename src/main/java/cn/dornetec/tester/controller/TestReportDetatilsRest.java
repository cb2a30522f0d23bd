/*
 * Exposes read and delete endpoints for test report detail records, each a thin pass-through to
 * the details DAO whose result ViewUtil turns into a JSON or success view.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestReportDetailsDao;
import cn.dornetec.tester.model.P_TestReportDetailsEntry;

@BeanConfig(appId = "apitest", beanId = "TestReportDetatilsRest", beanName = "测试报告明细服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/apitest/testService/report/details")
public class TestReportDetatilsRest {
    private ITestReportDetailsDao reportDao;

    @RestConfig(configName = "分页列出测试报告明细", method = "GET", url = "/listByPage")
    public DocAndView listByPage() throws Exception {
        // No paging arguments are passed from here; the DAO call takes none.
        return ViewUtil.getJsonView(reportDao.listByPage());
    }

    @RestConfig(configName = "删除测试报告的明细", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空")
    })
    public DocAndView deleteById(String ids) throws Exception {
        // The number of removed records is returned twice, as the message text and in the number
        // field.
        int r = reportDao.deleteByIds(ids);
        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(r));
        dv.put("number", String.valueOf(r));
        return dv;
    }

    @RestConfig(configName = "获取测试报告明细信息", method = "GET", url = "/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView getById(String id) throws Exception {
        // The entry is returned as fetched, with no reshaping.
        P_TestReportDetailsEntry obj = reportDao.getById(id);
        return ViewUtil.getJsonView(obj);
    }
}
