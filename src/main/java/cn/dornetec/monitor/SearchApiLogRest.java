/*
 * Searches stored API access logs. The caller's filter expression is wrapped, together with an
 * accessDate range, into one expression string and handed to the log DAO, whose page bean is
 * returned as JSON.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.monitor.report.dao.IActionUrlAccessLogDao;

/**
 * @Description:<p><b>API日志搜索服务</b> </p>
 * <p>
 * 按表达式及日期范围检索API访问日志。
 */
@BeanConfig(appId = "core", beanId = "SearchApiLogRest", beanName = "API日记搜索服务",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class SearchApiLogRest {

    /**
     * Not assigned in this class; it must be set before searchApiLog runs.
     */
    private IActionUrlAccessLogDao logDao;

    @RestConfig(configName = "根据表达式搜索API日记",
            method = "GET", url = "/rest/core/monitor/log/search"
    )
    @Params({
            @Param(id = "condition", name = "搜索条件", required = true),
            @Param(id = "startDate", name = "开始日期", required = true),
            @Param(id = "endDate", name = "结束日期", required = true)
    })
    public DocAndView searchApiLog(String condition, String startDate, String endDate) throws Exception {
        // All three values are pasted verbatim into the expression text, and the dates are
        // compared as quoted strings with gte and lte, so both bounds are inclusive. For example,
        // condition C with dates S and E becomes Filters.and(C,Filters.gte("accessDate",
        // "S"),Filters.lte("accessDate", "E")).
        condition = "Filters.and(" + condition + ",Filters.gte(\"accessDate\", \"" + startDate + "\")," +
                "Filters.lte(\"accessDate\", \"" + endDate + "\")" +
                ")";
        IBasePageBean<P_ActionUrlAccessLogEntry> pageBean = logDao.searchApiLog(condition);
        return ViewUtil.getJsonView(pageBean);
    }

}
