/*
 * Exposes base system endpoints under /rest/base/system: a fixed mock reply for placeholder APIs,
 * an HTML help page, and a JSON snapshot of the running server instance. Each method reads only
 * configuration and ServerContext, so the singleton bean holds no shared state.
 */
package cn.dornetec.designer.base.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 系统相关信息服务
 *
 * @ClassName SystemBaseApiRest
 */
@BeanConfig(appId = "base", beanId = "SystemBaseApiRest", beanName = "系统相关信息服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base/system")
public class SystemBaseApiRest {


    /**
     * 默认的API，用于模拟服务
     */
    @RestConfig(configName = "默认API数据模拟服务", method = "GET", url = "/default")
    public DocAndView getDefaultJson() throws Exception {
        // Returns the same success message on every call, giving any route bound here a
        // predictable placeholder reply.
        return ViewUtil.getSuccessView("this is a mock api");
    }

    /**
     * 帮助文档首页
     */
    @RestConfig(configName = "显示帮助信息", method = "GET", url = "/help", produces = "text/html")
    public DocAndView getHelpInfo() throws Exception {
        String htmlBody = ConfigUtil.getConfig("HelpHtmlBody");
        // A blank or missing HelpHtmlBody setting falls back to a built-in page linking to a help
        // PDF under /res/help; isBlank treats null as blank.
        if (StringUtils.isBlank(htmlBody)) {
            htmlBody = "<html><body><br><br><center><a href='/res/help/dornetec.pdf'>查看帮助文档</a></center></body></html>";
        }
        return ViewUtil.getHtmlView(htmlBody);
    }

    /**
     * 获取服务的实例信息
     */
    @RestConfig(configName = "获取本服务器的实例信息", method = "GET", url = "/info")
    public DocAndView getServerinfo() throws Exception {
        Document doc = new Document();
        doc.put("serverId", ServerContext.getCurrentServerId());
        doc.put("port", ServerContext.getCurrentServerPort());
        doc.put("ip", ServerContext.getCurrentServerIP());
        doc.put("serviceName", ServerContext.getCurrentServiceName());
        doc.put("baseUrl", ServerContext.getCurrentServerHost());
        doc.put("time", DateTimeUtil.getNow());
        // environment.tip labels the deployment and defaults to the development-environment text
        // when unset.
        doc.put("environment", ConfigUtil.getConfig("environment.tip", "开发环境"));
        return ViewUtil.getJsonView(doc);
    }


}
