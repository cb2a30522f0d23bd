/*
 * Registers the servlet pieces the platform needs with the embedded container: a filter, a
 * listener and one catch-all servlet that forwards every request to ActionDispatcher. Creating
 * that servlet bean also stores the context path in a static field, which other code reads through
 * getRootPath.
 */
package cn.dornetec.springboot.config;

import cn.dornetec.framework.core.context.TomcatListener;
import cn.dornetec.framework.dispatcher.ActionDispatcher;
import cn.dornetec.framework.filters.ServiceFilter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Web配置: 注册跨域过滤器、容器监听器, 并把所有HTTP请求交给平台的ActionDispatcher处理
 *
 */
@Configuration
public class SpringbootWebMvcConfig {
	/**
	 * Holds "/" until actionDispatcherServlet runs, then holds the context path with a trailing
	 * slash.
	 */
	private static String rootPath = "/";

	/**
	 * 应用的根路径(context path), 根路径部署时为"/"
	 */
	public static String getRootPath() {
		return rootPath;
	}

	@Bean
	public FilterRegistrationBean<ServiceFilter> serviceFilter() {
		FilterRegistrationBean<ServiceFilter> bean = new FilterRegistrationBean<ServiceFilter>(new ServiceFilter());
		bean.addUrlPatterns("/*");
		return bean;
	}

	@Bean
	public ServletListenerRegistrationBean<TomcatListener> tomcatListener() {
		return new ServletListenerRegistrationBean<TomcatListener>(new TomcatListener());
	}

	@Bean
	public ServletRegistrationBean<HttpServlet> actionDispatcherServlet(ServletContext servletContext) {
		// A root deployment has an empty context path, giving "/"; a context path of /app gives
		// "/app/".
		rootPath = servletContext.getContextPath() + "/";
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// A new dispatcher is created for each request, so no dispatcher state carries
				// over from one request to the next.
				new ActionDispatcher().execute(request, response, false, "", "", null);
			}
		};
		return new ServletRegistrationBean<HttpServlet>(servlet, "/*");
	}
}
