/*
 * Renders Velocity templates to HTML. Each instance builds its own engine in the constructor.
 * execute and getData fill a context with the DocAndView, the request document and each top-level
 * entry of the result document. They then evaluate the template body fetched by the template view
 * id. execute returns or prints the text, while getData wraps it under "ResponseBody".
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.config.SpringbootWebMvcConfig;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;

/**
 * Velocity模板解析视图
 */
@BeanConfig(appId="core"
,beanId="VelocityView",beanName="Velocity模板解析视图",beanType="View",autowired=false,singleton=true,hotMode=true)
public class VelocityView implements IBaseView {

    private VelocityEngine ve = null;
    
    /**
     * Setup errors are logged and not rethrown, so the bean is still created even when engine
     * initialization fails.
     */
    public VelocityView() throws Exception{
    	if(ve==null){
	    	try{
		    	/*  first, initialize an engine with properties */
		        ve = new VelocityEngine();
		        Properties properties = new Properties();
		        // The configured template path is turned to forward slashes and logged. The engine
		        // itself is initialized with empty properties.
		        String filePath=ConfigUtil.getConfig("ViewTemplateLoadFilePath");
		        if(StringUtils.isNotBlank(filePath)){filePath=filePath.replace("\\","/");}
		        LogUtil.info("信息:Velocity模板文件路径配置值为:"+filePath);	
				ve.init(properties);    	
	    	}catch(Exception e){
	    		LogUtil.info("初始化VelocityEngine时出错,如果提示没有权限请以管理员的身份启动tomcat="+e.getMessage());
	    	}
    	}
    }
    
    /**
     * 生成表示网页页面的字符串
     *
     * @param docAndView DocAndView实例变量
     * @return 模板渲染后的字符串
     */
    @Override
    public String execute(DocAndView docAndView) throws Exception {
        // The content type is fixed to HTML, whatever content type the DocAndView holds.
        ServletContext.setContentType("text/html;charset=utf-8");

        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();
        context.put("DocAndView",docAndView);
        context.put("RequestDoc",AppContext.getContextDocument());
        context.put("Request", AppContext.getRequest());
        context.put("Response", AppContext.getResponse());
        context.put("AppRootPath", SpringbootWebMvcConfig.getRootPath()); //取得应用的物理位置
        //将业务输出数据放置到自定义属性中，通过field取值
        for(String key:docAndView.getDoc().keySet()){context.put(key,docAndView.getDoc().get(key));}

        //加载整个网页的模板文件
        String templateId = docAndView.getTemplateViewId();
        String tempStr ;
        if(StringUtils.isNotBlank(templateId)) {
            tempStr = ViewUtil.getTemplateBody(templateId);
            // Template text is fetched through ViewUtil and evaluated directly, with an empty log
            // tag.
            ve.evaluate(context, writer, "", tempStr);
        }else{
            // A blank template id yields this message text in place of rendered output, and it is
            // returned or printed like normal output.
            writer.append("Can not find template by " + templateId + " or template content is empty");
        }
        if(docAndView.getReturnString()){return writer.toString();}
        PrintUtil.p(writer.toString());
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
        // Rendering here matches execute, but without Request, Response and AppRootPath in the
        // context, and with no content type or output.
        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();
        context.put("DocAndView",docAndView);
        context.put("RequestDoc",AppContext.getContextDocument());
        //将业务输出数据放置到自定义属性中，通过field取值
        for(String key:docAndView.getDoc().keySet()){context.put(key,docAndView.getDoc().get(key));}

        //加载整个网页的模板文件
        String templateId = docAndView.getTemplateViewId();
        String tempStr ;
        if(StringUtils.isNotBlank(templateId)) {
            tempStr = ViewUtil.getTemplateBody(templateId);
            ve.evaluate(context, writer, "", tempStr);
        }else{
            writer.append("Can not find template by " + templateId + " or template content is empty");
        }
        Document doc = new Document();
        doc.put("ResponseBody",writer.toString());
        return doc;
    }
}
