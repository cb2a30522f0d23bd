/*
 * Connects objects built by the platform container with Spring.
 * processInjectionBasedOnCurrentContext fills their @Autowired and @Value members from the running
 * application context. checkSpringAnnotation tells the platform which fields to leave for that
 * step. Calls made before the context exists are logged and skipped, so those objects receive no
 * Spring values.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.lang.reflect.Field;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

/**
 * 让平台容器创建的Java Bean也能使用spring的@Autowired、@Value注解,从spring容器注入对象和配置值
 */
public class SpringBootBeanAutowiringSupport {

	/**
	 * 按spring容器的注解(@Autowired、@Value)给对象注入属性,spring容器还未启动时不处理
	 * 
	 * @param target 平台容器中的Java Bean对象
	 */
	public static void processInjectionBasedOnCurrentContext(Object target) {
		ApplicationContext context = SpringbootUtil.getApplicationContext();
		if (context == null) {
			LogUtil.debug("spring容器还未初始化,跳过spring注解的注入:" + target.getClass().getName());
			return;
		}
		// A new post-processor on each call, bound to the context's bean factory, resolves
		// dependencies and placeholders for an object the factory did not create.
		AutowiredAnnotationBeanPostProcessor bpp = new AutowiredAnnotationBeanPostProcessor();
		bpp.setBeanFactory(context.getAutowireCapableBeanFactory());
		bpp.processInjection(target);
	}

	/**
	 * 属性是否使用了spring的注入注解(@Autowired、@Value),这类属性由spring注入,平台容器不再处理
	 * 
	 * @param obj 属性所在的对象
	 * @param field 属性
	 * @return
	 */
	public static boolean checkSpringAnnotation(Object obj, Field field) {
		// Only the field's own annotations decide the result; annotated setter methods are not
		// considered.
		return field.getAnnotation(Autowired.class) != null || field.getAnnotation(Value.class) != null;
	}
}
