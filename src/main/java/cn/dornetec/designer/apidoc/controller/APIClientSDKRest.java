package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "core", beanId = "APIClientSDKRest", beanName = "生成调用API的SDK代码", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/openapi/clientsdk")
public class APIClientSDKRest {

    private IActionUrlConfigDao actionUrlConfigDao;

    @RestConfig(configName = "生成Java客户端SDK", method = "GET", url = "/java")
    @Params({
            @Param(id = "id", name = "API的唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView getJavaClientSDK(String urlConfigId) throws Exception {
        // If no entry is found and null comes back, the next line throws.
        P_ActionUrlConfigEntry actionUrlObj = actionUrlConfigDao.getRestById(urlConfigId);

        String url = actionUrlObj.getMapUrl();
        String baseUrl = ServerContext.getCurrentServerHost();
        // The current server host is prefixed to the mapped path, so a map URL of /rest/demo
        // becomes the host followed by /rest/demo.
        url = baseUrl + url;

        return ViewUtil.getJsonView("");
    }
}
