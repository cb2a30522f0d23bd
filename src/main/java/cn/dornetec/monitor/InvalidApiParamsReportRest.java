/*
 * A single GET endpoint that returns, as a JSON view, the API config entries reported by the DAO's
 * listAllInvaliedApis query.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

/**
 * <p> <b>无效API列表统计</b> </p>
 */
@BeanConfig(appId = "core", beanId = "InvalidApiParamsReportRest", beanName = "无效API统计",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class InvalidApiParamsReportRest {


    /**
     * No code in this class assigns this DAO, so it has to be set before listValiedApis runs, or
     * the call throws NullPointerException.
     */
    private IActionUrlConfigDao actionUrlConfigDao;

    @RestConfig(configName = "列出所有重复或者失效的API", method = "GET",
            url = "/rest/core/monitor/api/invalid")
    public DocAndView listValiedApis() throws Exception {
        List<P_ActionUrlConfigEntry> apiConfigs = actionUrlConfigDao.listAllInvaliedApis();
        return ViewUtil.getJsonView(apiConfigs);
    }
}
