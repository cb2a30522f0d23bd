/*
 * Reports an error as JSON. execute sets the content type, optionally stamps the message, a false
 * state, a numeric code and the trace id onto the result document, then either returns the JSON or
 * prints it. getData builds a separate copy with the message and state for callers that need a
 * Document instead of output.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 默认出错视图：将错误信息封装成json格式数据后通过response返回到客户端
 */
@BeanConfig(appId = "core", beanId = "ErrorView", beanName = "默认出错视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class ErrorView implements IBaseView {

	public ErrorView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		// A blank content type falls back to UTF-8 JSON, and the type is set even when the JSON is
		// only returned as a string.
		if(StringUtils.isBlank(docAndView.getContentType())) {
			ServletContext.setContentType("application/json;charset=utf-8");
		}else {
			ServletContext.setContentType(docAndView.getContentType());
		}
		//获取所有的错误提示信息
		String tip = docAndView.getTip();
		if(StringUtils.isBlank(tip)) {
			tip="no error message";
		}
		// The document is changed in place, so the caller's DocAndView sees the added fields
		// afterwards.
		Document doc = docAndView.getDoc();
		if(docAndView.getAddSystemMessage()) {
			doc.put(ViewUtil.getResultMsgId(), tip);
			doc.put("state", false);
			int httpErrorCode = docAndView.getResponseCode();
			int jsonErrorCode = DocumentUtil.getInteger(doc, ViewUtil.getResultCodeId());
			// The JSON code falls back to 500 only when it reads 0: a document with code 404 keeps
			// 404, while code 0 reports 500. The HTTP status comes separately from
			// getResponseCode.
			if(jsonErrorCode==0) {
				jsonErrorCode=500;
			}
			AppContext.getResponse().setStatus(httpErrorCode);
			doc.put(ViewUtil.getResultCodeId(), jsonErrorCode);
			doc.put("traceId", AppContext.getTraceId());
		}
        //将错误信息封装成json格式数据返回
		String jsonStr = doc.toJson();
		if(docAndView.getReturnString()) {
			return jsonStr;
		}
		PrintUtil.p(jsonStr);
		return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		Document doc = new Document();
		// The entries are copied into a new Document, so the view's own document is left
		// unchanged.
		doc.putAll(docAndView.getDoc());
		doc.put(ViewUtil.getResultMsgId(), docAndView.getTip());
		doc.put("state", false);
		String errcode = DocumentUtil.getString(doc, "state");
		if(StringUtils.isBlank(errcode)) {
			doc.put("state", 500);
		}
		return doc;
	}

}
