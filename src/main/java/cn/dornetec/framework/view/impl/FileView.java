/*
 * Streams a file from disk to the client as a download. execute does nothing if the response is
 * already committed; otherwise it sets the content type, a URL-encoded attachment name and the
 * content length, then copies the file in 4 KB chunks. Any failure is logged and rethrown as a new
 * Exception naming the path, and both streams are closed in every case. getData returns null.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.view.base.DocAndView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 文件下载视图
 */
@BeanConfig(appId = "core", beanId = "FileView", beanName = "文件下载视图", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class FileView implements IBaseView {

	public FileView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		// Once the response is committed its headers can no longer be changed, so the view returns
		// without writing.
		boolean isCommitted = ServletContext.getResponse().isCommitted();
		if(isCommitted) {
			return "";
		}
		String contentType = "application/x-msdownload";
		String downloadfilename = docAndView.getFileName();
        // UTF-8 URL encoding turns a name like "报表 1.xls" into percent escapes, with + for the
        // space, so the quoted header value stays ASCII.
        downloadfilename = URLEncoder.encode(downloadfilename,"utf-8");
        String filePath = docAndView.getFilePath();
        if(StringUtils.isBlank(docAndView.getContentType())) {
        	ServletContext.setContentType(contentType);
        }else {
        	ServletContext.setContentType(docAndView.getContentType());
        }
        
        if(StringUtils.isNotBlank(downloadfilename)) {
        	ServletContext.responseAddHeader("Content-Disposition", "attachment; filename=\"" + downloadfilename + "\"");	
        }
        InputStream inStream = null;
        ServletOutputStream servletOS = null;
        try {
		    // The stored path is URL-decoded before use. A missing file produces no body and no
		    // error, only the headers already set.
		    File file = new File(URLDecoder.decode(filePath));
		    if(file.exists()) {
				int fileLength = (int) file.length();
				ServletContext.setResponseContentLength(fileLength);
				// A zero-length file sends Content-Length 0 without opening either stream.
				if (fileLength != 0) {
					inStream = new FileInputStream(file);
					byte[] buf = new byte[4096];
					servletOS = ServletContext.getResponseOutputStream();
					int readLength;
					while (((readLength = inStream.read(buf)) != -1)) {
						servletOS.write(buf, 0, readLength);
					}
				}
		    }
		} catch (Exception e) {
			ExceptionUtil.log(e);
			// The original exception is logged but replaced, so callers see only the message with
			// the path.
			throw new Exception("Can not outputStream by "+filePath);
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
