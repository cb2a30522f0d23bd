/*
 * Renders a FreeMarker template looked up by id through ViewUtil. execute and getData build the
 * same model and run the same rendering. execute then returns or prints the HTML, while getData
 * wraps it in a Document under ResponseBody. A blank template id produces a fixed placeholder text
 * instead of rendering.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * FreeMarker模板视图
 */
@BeanConfig(appId = "core", beanId = "FreeMarkerView", beanName = "FreeMarker模板解析视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class FreeMarkerView implements IBaseView {

	public FreeMarkerView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		//设置返回类型
		if(StringUtils.isBlank(docAndView.getContentType())) {
			ServletContext.setContentType("text/html;charset=utf-8");
		}else {
			ServletContext.setContentType(docAndView.getContentType());
		}
		//获取运行结果数据对象
		String htmlBody = "";
		String templateId = docAndView.getTemplateViewId();
		if(StringUtils.isNotBlank(templateId)) {
			String tempStr = ViewUtil.getTemplateBody(templateId);
			// The template is built from the raw text with no name and no Configuration, so it is
			// parsed again on every call.
			Template t = new Template(null, new StringReader(tempStr),null);
			//根据FreeMarker模板引擎规范需要构造一个渲染模板上下文数据对象
			Map<String,Object> map = new HashMap<String, Object>();
			// The model exposes the whole DocAndView as DocAndView and the request context as
			// RequestDoc. Result-document entries are added last, so a result key with either of
			// those names overrides them.
			map.put("DocAndView", docAndView);
			map.put("RequestDoc", AppContext.getContextDocument());
			map.putAll(docAndView.getDoc());
			StringWriter writer = new StringWriter();
			//执行FreeMarker模板引擎解析输出
		    t.process(map, writer);
		    htmlBody = writer.toString();
		}else {
			htmlBody = "templateId为空!";
		}	    
		if(docAndView.getReturnString()) {
			return htmlBody;
		}
	    // The content type was set above even in string mode; the body is written only here,
	    // through PrintUtil.
	    PrintUtil.p(htmlBody);
	    return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		Document doc = new Document();
		String htmlBody = "";
		// getData repeats the rendering of execute but never touches the response, so it only
		// produces data.
		String templateId = docAndView.getTemplateViewId();
		if(StringUtils.isNotBlank(templateId)) {
			String tempStr = ViewUtil.getTemplateBody(templateId);
			Template t = new Template(null, new StringReader(tempStr),null);
			//根据FreeMarker模板引擎规范需要构造一个渲染模板上下文数据对象
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("DocAndView", docAndView);
			map.put("RequestDoc", AppContext.getContextDocument());
			map.putAll(docAndView.getDoc());
			StringWriter writer = new StringWriter();
			//执行FreeMarker模板引擎解析输出
		    t.process(map, writer);
		    htmlBody = writer.toString();
		}else {
			htmlBody = "templateId为空!";
		}	    
		doc.put("ResponseBody", htmlBody);
		return doc;
	}

}
