/*
 * Produces the fixed "not logged in" answer: a JSON body with code 401, state false and a message.
 * execute either returns that text or prints it with HTTP status 401. getData parses the same text
 * into a Document.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 用户没有登录时的结果返回视图处理
 */
@BeanConfig(appId="core"
,beanId="LoginView",beanName="用户没有登录时转到本视图处理",beanType="View",autowired=false,singleton=true,hotMode=true)
public class LoginView implements IBaseView {

    /**
     * 生成表示网页页面的字符串
     *
     * @param docAndView DocAndView实例变量
     * @return json字符串
     */
    @Override
    public String execute(DocAndView docAndView) throws Exception {
        if(StringUtils.isBlank(docAndView.getContentType())){ServletContext.setContentType("application/json;charset=utf-8");}else {ServletContext.setContentType(docAndView.getContentType());}
        // The code key comes from ViewUtil.getResultCodeId, so it matches the key the other views
        // use for result codes.
        String jsonStr = "{\""+ ViewUtil.getResultCodeId()+"\":401,\""+"state"+"\":false,\"msg\":\"token已失效或者用户没有登录\"}";
        // Return-string mode skips both the 401 status and the body output.
        if(docAndView.getReturnString()){return jsonStr;}

        // The status is set before printing, while the response can still change.
        RequestUtil.getResponse().setStatus(401);
        PrintUtil.p(jsonStr);
        return "";
    }


    /**
     * 获取原始的输出结果内容Document
     *
     * @param docAndView DocAndView实例变量
     * @return Document对象
     */
    @Override
    public Document getData(DocAndView docAndView) throws Exception {
        String jsonStr = "{\""+ ViewUtil.getResultCodeId()+"\":401,\""+"state"+"\":false,\"msg\":\"token已失效或者用户没有登录\"}";
        return JsonUtil.json2doc(jsonStr);
    }
}
