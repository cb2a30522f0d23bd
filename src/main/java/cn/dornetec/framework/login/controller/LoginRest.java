/*
 * Handles the POST login request: it reads userId and password from the request and checks them
 * with the login validation service. On success it returns a JSON document carrying the user id
 * and a newly issued token.
 */
package cn.dornetec.framework.login.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.login.service.LoginValidationService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.Document;

/**
 * 用户登录服务(LoginUrl), 验证用户与密码后返回identitytoken
 *
 */
@BeanConfig(appId = "base", beanId = "LoginRest", beanName = "用户登录验证服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base")
public class LoginRest {

    /**
     * 验证用户与密码, 成功时返回token, 之后的请求在identitytoken头中携带此token
     */
    @RestConfig(configName = "用户登录验证并获取token", method = "POST", url = "/login")
    public DocAndView login() throws Exception {
        String userId = RequestUtil.getString("userId");
        String msg = LoginValidationService.validation(userId, RequestUtil.getString("password"));
        // The validation service signals success only with the exact string "ok"; any other text
        // is sent back unchanged as the error message.
        if (!msg.equals("ok")) {
            return ViewUtil.getErrorView(msg);
        }
        Document doc = new Document("state", true).append("userId", userId);
        // The token is stored under the key given by JwtTokenService.TOKENKEY, so clients read it
        // from that field of the JSON.
        doc.put(JwtTokenService.TOKENKEY, JwtTokenService.getToken(userId));
        return ViewUtil.getJsonView(doc);
    }
}
