/*
 * Static helpers that act on the request and response held by AppContext, so callers need not pass
 * servlet objects around. Each helper fetches the current object through getRequest or
 * getResponse. When none is set, it skips the action or returns a fallback: null for the writer
 * and stream getters, an empty string for the string getters. The response helpers only have
 * something to work on once a response has been stored, for instance through setResponse.
 * getCookie differs from the rest by reading a request passed in by the caller.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.ConfigUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 
 * <b>功能说明：</b>  Servlet API内容容器<br>
 */
public class ServletContext {

	/**
	 * 设置响应 内容类型
	 * 
	 * @param contentType
	 */
	public static void setContentType(String contentType) {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			res.setContentType(contentType);
		}
	}

	/**
	 * 添加响应的Header
	 * 
	 * @param header
	 * @param headerContent
	 */
	public static void responseAddHeader(String header, String headerContent) {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			res.addHeader(header, headerContent);
		}
	}

	/**
	 * 重置响应
	 */
	public static void responseReset() {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			// Per the servlet API, reset clears buffered body, status and headers, and throws
			// IllegalStateException if the response is already committed.
			res.reset();
		}
	}

	/**
	 * 获取响应的Writer流
	 * 
	 * @return
	 * @throws IOException
	 */
	public static Writer getResponseWriter() throws IOException {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			return res.getWriter();
		}
		// Null rather than an exception when no response is bound, so callers must check before
		// writing.
		return null;
	}

	/**
	 * 重定向
	 * 
	 * @param url
	 * @throws IOException
	 */
	public static void redirect(String url) throws IOException {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			res.sendRedirect(url);
		}
	}

	/**
	 * 前端转向
	 * @param url
	 * @throws IOException
	 */
	public static void forward(String url) throws IOException,ServletException {
		HttpServletRequest req = ServletContext.getRequest();
		if (req != null) {
			// Forwards using the stored response; with no request bound the call is silently
			// skipped.
			req.getRequestDispatcher(url).forward(req, ServletContext.getResponse());
		}
	}

	/**
	 * 设置响应内容长度
	 * 
	 * @param length
	 */
	public static void setResponseContentLength(int length) {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			res.setContentLength(length);
		}
	}

	/**
	 * 获取响应的输出流
	 * 
	 * @return
	 * @throws IOException
	 */
	public static ServletOutputStream getResponseOutputStream()
			throws IOException {
		HttpServletResponse res = ServletContext.getResponse();
		if (res != null) {
			return res.getOutputStream();
		}
		return null;
	}

	public static HttpServletResponse getResponse() {
		return AppContext.getResponse();
	}

	public static void setResponse(HttpServletResponse response) {
		AppContext.setResponse(response);
	}

	/**
	 * Kept private; outside code reaches request data only through the getters below.
	 */
	private static HttpServletRequest getRequest() {
		return AppContext.getRequest();
	}

	public static String getQueryString(){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			return req.getQueryString();
		}
		// Empty string when no request is bound, while a bound request returns null for a URL
		// without a query, so callers may see either.
		return "";
	}
	public static String getRequestURL(){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			return req.getRequestURL().toString();
		}
		return "";
	}
	
	public static String getRequestMethod(){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			return req.getMethod();
		}
		return "";
	}
	public static void setSession(String key,Object obj){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			// getSession() creates a session when none exists, so storing a value can start one.
			req.getSession().setAttribute(key, obj);
		}
	}
	public static String getSession(String key){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			// The attribute is cast to String, so only string values should be read back through
			// this method.
			return (String)req.getSession().getAttribute(key);
		}
		return "";
	}
	
	/**
	 * Returns the value of the first cookie whose name equals key, or an empty string when there
	 * are no cookies or none matches; request must be non-null.
	 */
	public static  String getCookie(HttpServletRequest request,String key){
		String cookieValue = "";
		Cookie[] cookie = request.getCookies();
		if(cookie != null){
			 for(int i=0; i<cookie.length; i++) {
				 if(cookie[i].getName().equals(key)){
					 cookieValue =cookie[i].getValue() ;
					 break;
				 }
					
		     }
		}
		return cookieValue;
    }
	
	public static String getContextPath(){
		HttpServletRequest req = ServletContext.getRequest();
		if(req != null){
			return req.getContextPath();
		}
		return "";
	}
	
	/**
	 * 获取客户端真是IP地址
	 * @return
	 */
	public static String getRemoteAddr(){
		if(ServletContext.getRequest()!=null){
			String ipFieldName = ConfigUtil.getConfig("request.remoteaddr.field");
			// When the request.remoteaddr.field config names a header, for example one set by a
			// proxy, the address comes from that header, and a missing header gives null;
			// otherwise the socket peer address is used.
			if(StringUtils.isBlank(ipFieldName)) return ServletContext.getRequest().getRemoteAddr();
			else return ServletContext.getRequest().getHeader(ipFieldName);
		}
		return "";
	}
	
	/**
	 * 获取当前请求完整的URL
	 * @return
	 */
	public static String getRequestFullUrl() {
		// Built from getRequestURI, so unlike getRequestURL it has no scheme, host or port; e.g.
		// URI /app/list with query page=2 gives /app/list?page=2.
		HttpServletRequest request = getRequest();
		if(request == null) return "";
		String queryString = request.getQueryString();
		String url = request.getRequestURI();
		if(queryString != null) url = url+("?")+queryString;
		return url;
	}
}
