/*
 * Writes an error result by adding error fields to the result document and then returning or
 * printing it as JSON. The code, state and message fields are named one way for core apps and
 * another way for every other app, gateway included.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core"
,beanId="MyErrorView",beanName="自定义的出错视图",beanType="View",autowired=false,singleton=true,hotMode=true)
public class MyErrorView implements IBaseView {
    @Override
    public String execute(DocAndView docAndView) throws Exception {
        if (StringUtils.isBlank(docAndView.getContentType())) {
            ServletContext.setContentType("application/json;charset=utf-8");
        } else {
            ServletContext.setContentType(docAndView.getContentType());
        }
        String tip = docAndView.getTip();
        if (StringUtils.isBlank(tip)){tip="no error message";}
        Document doc = docAndView.getDoc();
        //错误代码
        int errcode = docAndView.getResponseCode();
        // The error code comes from the response code. If that is 200, the document's own code
        // field is used instead, and 200 or 0 then become 500. For example, response code 200 with
        // document code 0 gives 500, while response code 404 stays 404.
        if(errcode==200) {
        	errcode = DocumentUtil.getInteger(doc, ViewUtil.getResultCodeId());
        }
        if(errcode == 200 || errcode == 0) {
        	errcode = 500;
        }
        // Core apps use the configured message and code keys plus "state". Other apps get "code",
        // "success" and "msg".
        if(this.isSystemAppAPI(AppContext.getAppId())){
        	//系统服务统一风格
        	doc.put(ViewUtil.getResultMsgId(),tip);
        	doc.put("state",false);
        	doc.put(ViewUtil.getResultCodeId(),errcode);
        }else{
        	/**
        	 * 系统子应用个性化风格
        	 */
        	doc.put("code",errcode);
            doc.put("success",false);
            doc.put("msg",tip);
        }
        // The caller's document is changed in place before it is serialized.
        String jsonStr = doc.toJson();
        if(docAndView.getReturnString()){return jsonStr;}
        PrintUtil.p(jsonStr);
        return "";
    }
    
    /**
     * 判断appId应用是否为系统服务应用
     * @param appId
     * @return
     */
    private boolean isSystemAppAPI(String appId) {
    	// The gateway is checked first and case-insensitively, so it gets the app-specific style
    	// even if it is listed among the core app ids.
    	if(appId.equalsIgnoreCase("gateway")) {
    		/**
    		 * 网关特殊处理
    		 */
    		return false;
    	}
    	if(ServerContext.getCoreAppIds().contains(appId)) {
    		return true;
    	}
    	return false;
    }

    /**
     * 获取原始的输出结果内容Document
     *
     * @param docAndView DocAndView实例变量
     * @return Document对象
     */
    @Override
    public Document getData(DocAndView docAndView) throws Exception {
        // The copy keeps the caller's document unchanged. Unlike execute, no error code is derived
        // here and the keys do not depend on the app.
        Document doc = new Document();
        doc.putAll(docAndView.getDoc());
        doc.put(ViewUtil.getResultMsgId(),docAndView.getTip());
        doc.put("state",false);
        String errcode = DocumentUtil.getString(doc, "state");
        if(StringUtils.isBlank(errcode)) {
        	doc.put("state",500);
        }
        return doc;
    }
}
