/*
 * Outputs ready-made HTML, taken from a template looked up by id or, when no id is given, from the
 * HtmlBody entry of the result document. execute returns it or prints it along with the copied
 * response headers. getData wraps the same text in a Document under ResponseBody.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 纯Html代码输出视图
 */
@BeanConfig(appId = "core", beanId = "HtmlView", beanName = "纯HTML代码输出视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class HtmlView implements IBaseView {

	public HtmlView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		//设置返回类型
		ServletContext.setContentType("text/html;charset=utf-8");
		//获取运行结果数据对象
		String htmlBody = "";
		// A non-blank template id takes precedence over any HtmlBody in the document.
		String templateId = docAndView.getTemplateViewId();
		if(StringUtils.isNotBlank(templateId)) {
			htmlBody = ViewUtil.getTemplateBody(templateId);
		}else {
			htmlBody = docAndView.getDoc().getString("HtmlBody");
		}
		// In string mode the content type is already set, but headers are not copied and nothing
		// is printed.
		if(docAndView.getReturnString()) {
			return htmlBody;
		}
        //将response header转发到客户端
		for(String key:docAndView.getResponseHeader().keySet()) {
			String headerValue = docAndView.getResponseHeader().get(key);
			// setHeader replaces any existing value with the same name.
			AppContext.getResponse().setHeader(key, headerValue);
		}
		// A missing HtmlBody prints a fixed error text rather than failing, while getData stores
		// the null as it is.
		if(htmlBody==null) {
			PrintUtil.p("错误:要输出的html代码为空null!");
		}else {
			PrintUtil.p(htmlBody);	
		}	
	    return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		Document doc = new Document();
		String htmlBody = "";
		String templateId = docAndView.getTemplateViewId();
		if(StringUtils.isNotBlank(templateId)) {
			htmlBody = ViewUtil.getTemplateBody(templateId);
		}else {
			htmlBody = docAndView.getDoc().getString("HtmlBody");
		}
		doc.put("ResponseBody", htmlBody);
		return doc;
	}

}
