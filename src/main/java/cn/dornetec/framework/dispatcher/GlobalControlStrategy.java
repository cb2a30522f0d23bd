/*
 * Serves requests that skip the normal service flow. Paths starting with "/admin" get the admin
 * index page as HTML, read from disk or built from a platform template. Paths starting with
 * "/res/" get a file view under the attachment root, with a content type chosen by the file
 * extension. Any other path returns null, as does a "/res/" path that resolves outside the res
 * directory.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 全局请求分发策略类,比如有些请求path不经过RestCloud的请求流程,直接返回浏览器格式内容
 * 用于管理端页面及资源的强制路由分发
 */
public class GlobalControlStrategy {
	public static DocAndView requestInit(String requestUrl) throws Exception {
		DocAndView dv=null;
		//管理端路由重定向,实际管理端WEB资源访问
		if (requestUrl.startsWith("/admin")) {
			String adminIndexFilePath=ConfigUtil.getConfig("AdminIndexPageHtmlFile");
			if(StringUtils.isBlank(adminIndexFilePath)) {
				String basePath=AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.ROOTPATH);
				// Keeps "res" from being doubled: a base of "/data/res" gives
				// "/data/res/client/index.html", and a base of "/data" gives the same file.
				if(basePath.endsWith("/res")) {
					adminIndexFilePath=basePath+"/client/index.html";
				}else {
					adminIndexFilePath=basePath+"/res/client/index.html";
				}
			}
			File file = FileUtils.getFile(adminIndexFilePath);
			String htmlStr="";
			// When the file is missing, the template branch runs; an existing but empty file is
			// still served as it is.
			if(file.exists()) {
				htmlStr= FileUtils.readFileToString(file, "utf-8");
			}else {
				// With no index file on disk, the built-in template is filled in instead.
				// "{AppPath}" falls back to "/dornetec" when the project name is blank, but
				// "{ProjectName}" gets the raw value.
				htmlStr=ConfigUtil.getPlatformTemplateCode("AdminIndexPageHtml");
				String currentServerHost=ServerContext.getCurrentServerHost();
				String projectName=SpringbootUtil.getWebappsProjectName();
				String appPath=projectName;
				if(StringUtils.isBlank(appPath)) {
					appPath="/dornetec";
				}
				htmlStr=htmlStr.replace("{RestServiceUrl}", currentServerHost)
				.replace("{ProjectName}", projectName)
				.replace("{AppPath}", appPath);
			}
			// The admin page is built only for "/admin" URLs; a URL that matches neither prefix
			// leaves dv null.
			dv=ViewUtil.getHtmlView(htmlStr);
		}else if(requestUrl.startsWith("/res/")) {
			//管理端资源定位访问
			String resFilePath=AttachmentUtil.getAttachmentBaseDir("RootPath");
			String fullResFilePath=resFilePath+requestUrl;
			// Canonical forms resolve ".." segments and links before the containment check.
			// Path.startsWith compares whole name elements, so "/data/resx" is not taken as inside
			// "/data/res".
			File resDir=new File(resFilePath+"/res").getCanonicalFile();
			File resFile=new File(fullResFilePath).getCanonicalFile();
			if(!resFile.toPath().startsWith(resDir.toPath())) {
				// A path that escapes the res directory is answered like an unmatched URL, with
				// null.
				return null;
			}
			dv=ViewUtil.getFileView(StringUtils.EMPTY, fullResFilePath);
			if(requestUrl.endsWith(".css")){
				dv.setContentType("text/css;charset=UTF-8");
			}else if(requestUrl.endsWith(".js")){
				dv.setContentType("application/javascript;charset=UTF-8");
			}else if(requestUrl.endsWith(".html")||requestUrl.endsWith(".htm")){
				dv.setContentType("text/html;charset=UTF-8");
			}else if(requestUrl.endsWith(".png")||requestUrl.endsWith(".gif")||requestUrl.endsWith(".jpg")||requestUrl.endsWith(".jpeg")||requestUrl.endsWith(".icon")||requestUrl.endsWith(".ico")||requestUrl.endsWith(".svg")||requestUrl.endsWith(".bmp")){
				// The image subtype is copied from the extension, except that ".svg" gives
				// "image/svg+xml"; e.g. ".jpg" gives "image/jpg".
				String imagetype=StringUtils.substringAfterLast(requestUrl, ".");
				if("svg".equals(imagetype)) {
					imagetype="svg+xml";
				}
				dv.setContentType("image/"+imagetype+";charset=UTF-8");
			}else{
				// Any extension not listed above falls back to a download content type.
				dv.setContentType("application/x-msdownload");
			}
		}
		return dv;
	}
}
