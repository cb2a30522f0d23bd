/*
 * Sends a caller-supplied input stream to the client as a file download. execute resets the
 * response, sets the content type and headers, then copies the stream to the servlet output in 4
 * KB chunks. It closes both streams whether or not the copy succeeds. getData returns null because
 * there is no data to expose.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.view.base.DocAndView;

import java.io.InputStream;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 流式文件下载视图
 */
@BeanConfig(appId = "core", beanId = "FileStreamView", beanName = "文件流下载视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class FileStreamView implements IBaseView {

	public FileStreamView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		// The reset comes first so that anything already buffered, including headers, is
		// discarded; it must run before every header call below.
		ServletContext.responseReset();
		String contentType = "application/x-msdownload";
		String downloadfilename = docAndView.getFileName();
        if(StringUtils.isBlank(docAndView.getContentType())) {
        	ServletContext.setContentType(contentType);
        }else {
        	ServletContext.setContentType(docAndView.getContentType());
        }
        
        // Image types get no attachment header. For other types the file name's GBK bytes are read
        // as ISO-8859-1 to build the quoted filename value.
        if(!StringUtils.defaultString(docAndView.getContentType()).startsWith("image/")) {
        	ServletContext.responseAddHeader("Content-Disposition", "attachment; filename=\"" + new String(downloadfilename.getBytes("GBK"), "ISO8859_1") + "\"");
        }
        // Extra headers are added, not set, so a name that is already present gets a second value.
        for(String key:docAndView.getResponseHeader().keySet()) {
			ServletContext.responseAddHeader(key, docAndView.getResponseHeader().get(key));
		}
        InputStream inStream = docAndView.getStream();
        ServletOutputStream servletOS = null;
        try {        	
		    byte[] buf = new byte[4096];
			servletOS = ServletContext.getResponseOutputStream();
			int readLength;
			while (((readLength = inStream.read(buf)) != -1)) {
				servletOS.write(buf, 0, readLength);
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			// The exception is logged and rethrown unchanged, so the caller still sees the
			// original failure.
			throw e;
		} finally {
			if (inStream != null)
				inStream.close();
			if (servletOS != null) {
				servletOS.flush();
				servletOS.close();
			}
		}
        return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		return null;
	}

}
