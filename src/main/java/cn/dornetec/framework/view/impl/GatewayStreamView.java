/*
 * Relays a proxied upstream response to the client and keeps a text copy of it. execute copies
 * headers and content type, buffers the whole upstream stream in memory and writes those bytes to
 * the servlet output. For JSON or text types it also decodes the bytes, gunzipping first when
 * Content-Encoding is gzip, and stores the text in the DocAndView under ResponseBody. getData
 * returns null.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.view.base.DocAndView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 网关代理流式转发视图
 */
@BeanConfig(appId = "core", beanId = "GatewayStreamView", beanName = "路由流式转发视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class GatewayStreamView implements IBaseView {

	public GatewayStreamView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		String contentType = "application/json;charset=utf-8";
		
		// If the response is already committed nothing is written, and the ResponseBody stored
		// earlier is returned instead.
		boolean isCommitted = ServletContext.getResponse().isCommitted();
		if(isCommitted) {
			return DocumentUtil.getString(docAndView.getDoc(), "ResponseBody");
		}
		//将response header转发到客户端
		for(String key:docAndView.getResponseHeader().keySet()) {
			String value = docAndView.getResponseHeader().get(key);
			// Headers whose value is chunked are skipped because the body is sent from one fully
			// buffered array; the others are added, not replaced.
			if(!value.equalsIgnoreCase("chunked"))
				ServletContext.responseAddHeader(key, value);
		}
		if(StringUtils.isNotBlank(docAndView.getContentType())) {
        	contentType = docAndView.getContentType();
        }
		ServletContext.setContentType(contentType);
        InputStream inStream = docAndView.getStream();
        ServletOutputStream servletOS = null;
        try {
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         	byte[] buff = new byte[100];
         	int rc = 0;
         	// The whole upstream body is read into memory before anything is written, so memory
         	// use grows with the response size.
         	while ((rc = inStream.read(buff, 0, 100)) > 0) {
                 byteArrayOutputStream.write(buff, 0, rc);
         	}
         	byte[] responseByte = byteArrayOutputStream.toByteArray();
         	servletOS = ServletContext.getResponseOutputStream();
         	servletOS.write(responseByte);
         	//只有是json和text的返回内容才处理ResponseBody
         	if(contentType.indexOf("/json")==-1&&contentType.indexOf("text/")==-1) {
         		// Non-text types stop here after the bytes are sent. For example image/png
         		// contains neither /json nor text/ and leaves ResponseBody unset, while
         		// application/json;charset=utf-8 goes on.
         		return "";
         	}
            String responseBody ="";
            //判断是否为gzip压缩数据
		    String contentEncoding = docAndView.getResponseHeader().get("Content-Encoding");
		    // Only the exact lowercase value gzip triggers decompression. The bytes already sent
		    // to the client stay compressed; only the stored copy is inflated.
		    if(contentEncoding!=null&&contentEncoding.equals("gzip")) {
		        ByteArrayOutputStream out = new ByteArrayOutputStream();  
		        ByteArrayInputStream in = new ByteArrayInputStream(responseByte);
		        GZIPInputStream ungzip = new GZIPInputStream(in);
		        byte[] buffer = new byte[256];  
		        int n;  
		        while ((n = ungzip.read(buffer)) >= 0) {  
		            out.write(buffer, 0, n);  
		        }      
		        responseBody =new String(out.toByteArray());  
		    }else {
		    	// The bytes are decoded with the platform default charset, whatever charset the
		    	// content type names.
		    	responseBody = new String(responseByte);
		    }
		    docAndView.put("ResponseBody", responseBody);
		    return "";
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
			if (servletOS != null) {
				servletOS.flush();
				servletOS.close();
			}
		}
	}
	

	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		return null;
	}
}
