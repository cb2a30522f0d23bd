/*
 * Writes a response body that an earlier forwarding step stored in the result document back to the
 * client, or returns it when the caller wants a string. execute copies the forwarded headers and
 * content type onto the servlet response before writing the body. getData turns the same body into
 * a Document for callers that want structured data.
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
 * API注册转发专用视图：将请求转发得到的响应报文直接输出到客户端
 */
@BeanConfig(appId = "core", beanId = "APIRedirectView", beanName = "API注册转发专用视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class APIRedirectView implements IBaseView {

	public APIRedirectView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		String responseBody = docAndView.getDoc().getString(ViewUtil.getResultResponseBodyId());
		// In string mode the response is not touched at all: headers, content type and body are
		// left to the caller.
		if(docAndView.getReturnString()) {
			return responseBody;
		}
		//将response header转发到客户端
		boolean ischunked = false;
		if(docAndView.getResponseHeader()!=null) {
			for(String key:docAndView.getResponseHeader().keySet()) {
				String headerValue = docAndView.getResponseHeader().get(key);
				// A header whose value is chunked, in any case, makes the body go through
				// PrintUtil instead of the raw writer.
				if(headerValue.equalsIgnoreCase("chunked")) {
					ischunked = true;
				}
				// Every header except Content-Length is copied, and setHeader replaces any value
				// already set under the same name.
				if(!key.equalsIgnoreCase("Content-Length")) {
					ServletContext.getResponse().setHeader(key, headerValue);
				}
			}
		}
		// A content type of "*" is treated like a blank one and leaves the response's current type
		// in place.
		if(StringUtils.isNotBlank(docAndView.getContentType())&&!docAndView.getContentType().equals("*")) {
			ServletContext.setContentType(docAndView.getContentType());
		}
		
		String protocol = AppContext.getRequest().getProtocol();
		// HTTP/1.0 has no chunked transfer coding, so a 1.0 client always gets the plain writer
		// path.
		if(protocol.equalsIgnoreCase("HTTP/1.0")) {
			ischunked = false;
		}
		if(ischunked) {
			PrintUtil.p(responseBody);
		}else {
			ServletContext.getResponse().getWriter().print(responseBody);
		}
		return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		Document doc = new Document();
		String responseBody = docAndView.getDoc().getString(ViewUtil.getResultResponseBodyId());
		//将json格式的页面内容转换成doc并合并到doc结果集中
		if(StringUtils.isNotBlank(responseBody)) {
			// Only a trimmed body wrapped in braces is parsed as JSON. Any other non-blank body
			// copies the whole source document instead, and a blank body yields an empty Document.
			if(responseBody.trim().startsWith("{")&&responseBody.trim().endsWith("}")) {
				doc = DocumentUtil.json2doc(responseBody);
			}else {
				doc.putAll(docAndView.getDoc());
			}
		}
		return doc;
	}

}
