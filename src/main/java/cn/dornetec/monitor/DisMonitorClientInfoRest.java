/*
 * Two GET endpoints for watching JVM memory: one returns the document built by
 * JvmMonitor.getJvmInfo as a JSON view, and the other asks the JVM to run garbage collection.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.Document;

/**
 * Description: <p> <b>API： 服务内存监控</b> </p>
 *
 */
@BeanConfig(appId = "core", beanId = "DisMonitorClientInfoRest", beanName = "内存监控",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true
)
@RestConfig(url = "/rest/discovery/monitor")
public class DisMonitorClientInfoRest {

    @RestConfig(configName = "实时获取JVM的运行时数据",
            method = "GET", url = "/jvminfo"
    )
    public DocAndView getJvmMonitorInfo() throws Exception {
        Document doc= JvmMonitor.getJvmInfo();
        return ViewUtil.getJsonView(doc);
    }

    @RestConfig(configName = "调用System.gc回收内存", method = "GET",
            url="/system/gc")
    public DocAndView SystemGC() throws Exception {
        // System.gc is only a request that the JVM may ignore, so the reply confirms the command
        // was sent, not that memory was freed.
        System.gc();
        return ViewUtil.getSuccessView("已发送内存回收命令!");
    }

}
