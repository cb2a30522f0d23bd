/*
 * Serves the logged-in user's context as JSON. The context bean is converted to a document,
 * stamped with the current time, and given empty lists where permissionId or rolesCode is absent.
 * Key, secret, IP and password fields are then stripped before serialization.
 */
package cn.dornetec.designer.base.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 系统上下文用户权限服务
 *
 * @ClassName ContextRest
 */
@BeanConfig(appId = "base", beanId = "ContextRest", beanName = "用户信息及权限查询服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base")
public class ContextRest {

    /**
     * 获取当前用户的用户的上下文信息
     */
    @RestConfig(configName = "查询当前登录用户的信息及权限", method = "GET", url = "/users/context")
    public DocAndView getUserContext() throws Exception {
        Document doc = DocumentUtil.bean2Doc(AppContext.getUserContext());
        doc.put("nowDateTime", DateTimeUtil.getNow());
        // Defaulting these lists means clients always receive arrays rather than missing keys.
        List<String> permissionId = (List<String>) doc.get("permissionId");
        if (permissionId == null) {
            doc.put("permissionId", new ArrayList<String>());
        }
        List<String> rolesCode = (List<String>) doc.get("rolesCode");
        if (rolesCode == null) {
            doc.put("rolesCode", new ArrayList<String>());
        }
        // These removals run after the bean conversion, so those fields on the context never reach
        // the response.
        doc.remove("appKey");
        doc.remove("secretkey");
        doc.remove("ip");
        doc.remove("password");
        doc.remove("requestAllowIP");
        return ViewUtil.getJsonView(JsonUtil.doc2Json(doc));
    }
}
