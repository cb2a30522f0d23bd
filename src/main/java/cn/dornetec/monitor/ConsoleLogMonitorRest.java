/*
 * Offers two GET endpoints under /rest/core/monitor: one returns the last lines of the current
 * system log as JSON, and one empties that log. Both delegate to LogUtil.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 类功能描述： 控制台日志相关服务 控制台日志内容实时查看功能
 */
@BeanConfig(appId = "core", beanId = "ConsoleLogMonitorRest", beanName = "控制台日记监控服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(configName = "获取今天的日记消息", method = "GET", url = "/rest/core/monitor")
public class ConsoleLogMonitorRest {

    @RestConfig(configName = "获取当前日志文件的内容", method = "GET", url = "/log/today")
    @Params(@Param(id = "maxrows", name = "最大显示行数", type = "int", defaultValue = "800", required = false))
    public DocAndView getToDayLogStr(String maxrows) throws Exception {
        // Integer.parseInt throws NumberFormatException for null or non-numeric maxrows before
        // LogUtil is called.
        String logStr = LogUtil.getSystemCurrentLog(Integer.parseInt(maxrows));
        DocAndView docAndView = ViewUtil.getJsonView();
        // Clients read the log text from the "LogStr" key.
        docAndView.put("LogStr", logStr);
        return docAndView;
    }

    @RestConfig(configName = "清空当前日记文件中的内容", method = "GET", url = "/log/today/clear")
    public DocAndView clearToDayLogStr() throws Exception {
        boolean r = LogUtil.clearLog();
        DocAndView view;
        // clearLog reports failure through its boolean, which selects the error view instead of
        // throwing an exception.
        if (r) {
            view = ViewUtil.getSuccessView("清空成功");
        } else {
            view = ViewUtil.getErrorView("清空日记失败");
        }
        return view;
    }

}
