/*
 * Keeps the Spring context in a static field once Spring creates this component. Code outside
 * Spring can then look up beans and read the servlet context path.
 */
package cn.dornetec.springboot.init;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * 保存Spring上下文, 供平台代码获取Spring Bean与环境配置
 *
 */
@Component
public class SpringbootUtil implements ApplicationContextAware {
	/**
	 * Null until Spring calls setApplicationContext; before that, both getBean methods throw
	 * NullPointerException.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		SpringbootUtil.applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	public static <T> T getBean(Class<T> clazz) {
		return applicationContext.getBean(clazz);
	}

	/**
	 * 应用在Servlet容器中的项目名(context path), 根路径部署时为空
	 */
	public static String getWebappsProjectName() {
		// Outside a web context, or when there is no servlet context, the result is the empty
		// string. Unlike SpringbootWebMvcConfig.getRootPath, no slash is appended.
		if (applicationContext instanceof WebApplicationContext) {
			ServletContext servletContext = ((WebApplicationContext) applicationContext).getServletContext();
			if (servletContext != null) {
				return servletContext.getContextPath();
			}
		}
		return "";
	}
}
