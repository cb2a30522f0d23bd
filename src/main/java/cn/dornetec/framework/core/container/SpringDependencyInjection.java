package cn.dornetec.framework.core.container;

import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 动态设置Java Bean来自spring容器或某些Java bean的注入值
 *
 * <pre>
 *   1、从spring容器注入的对象，就按spring容器的标准一样写注解
 *   2、从AppContext容器注入的对象，就按AppContext的方式写注解
 * </pre>
 *
 */
public class SpringDependencyInjection {

	/**
	 * 检查字段的spring注解并注入
	 * 
	 * @param obj
	 * @param field
	 * @return 已按spring注解注入时返回true
	 */
	public static boolean checkSpringAnnotation(Object obj, Field field) {
		// spring 的依赖注入 @Autowired
		boolean autowiredFlag = springAutowiredAnnotation(obj, field);
		// @Autowired wins. A field that gets a bean here never gets an @Value value.
		if (autowiredFlag) { // spring 的注入结束
			return true;
		}

		// spring 的 @Value 注入，从spring环境中读取属性值
		boolean valueFlag = springValueAnnotation(obj, field);
		if (valueFlag) { // spring 的注入结束
			return true;
		}
		return false;
	}

	/**
	 * spring Autowired注解检查,有注解就注入
	 * 
	 * @param obj
	 * @param field
	 * @return
	 */
	private static boolean springAutowiredAnnotation(Object obj, Field field) {
		boolean isSpringAutowired = false;
		Autowired autowired = field.getAnnotation(Autowired.class);
		if (autowired != null) {
			Object refObj = null;
			String fieldType = field.getGenericType().toString();
			int spos = fieldType.lastIndexOf(".");
			String fieldClassType = fieldType.substring(spos + 1, fieldType.length());
			String startChar = fieldClassType.substring(0, 1).toLowerCase();
			// The bean id is the simple type name with its first letter lower-cased, e.g.
			// "interface cn.dornetec.demo.api.GidService" gives "gidService".
			String beanId = startChar + fieldClassType.substring(1, fieldClassType.length());
			try {

				if (SpringbootUtil.getApplicationContext().containsBean(beanId)) {// 判断spring容器是否存在此Java Bean	
					refObj = SpringbootUtil.getBean(beanId);				
				}	
				else { // 按类型名称从spring容器获取
					// getTypeName() has no "class " or "interface " prefix.
					refObj = SpringbootUtil.getBean(field.getGenericType().getTypeName());
				}
				if (refObj != null) { // spring 容器中找到啦
					isSpringAutowired = true;
					BeanUtil.setFieldValue(obj, field.getName(), refObj);
				} else {
					LogUtil.debug("Can't find the object in spring container by class " + fieldType);
				}
			} catch (Exception e) {
				ExceptionUtil.log(e);
			}
		}
		return isSpringAutowired;
	}

	/**
	 * spring Value注解检查,有注解就注入
	 * 
	 * @param obj
	 * @param field
	 * @return
	 */
	private static boolean springValueAnnotation(Object obj, Field field) {
		boolean isSpringAutowired = false;
		Value propsValue = field.getAnnotation(Value.class);
		// @Value(value = "${appContext.siteName}") ${key} appContext.siteName
		if (propsValue != null) {
			String valueStr = "";
			String key = propsValue.value();
			// A value without braces, such as @Value("abc"), is set as it is.
			// "${appContext.siteName:abc}" gives key "appContext.siteName" and default "abc". Only
			// the first colon splits.
			int spos = key.indexOf("{");
			int epos = key.indexOf("}");
			if (spos == -1 || epos < spos) {
				valueStr = key;
			} else {
				key = key.substring(spos + 1, epos); // 取出{}之间的内容
				String defaultValue = "";
				if (key.indexOf(":") != -1) {
					spos = key.indexOf(":");
					defaultValue = key.substring(spos + 1, key.length()); // 得到默认值
					key = key.substring(0, spos); // appContext.siteName:defaultvalue
				}
				// A blank default counts as none, so "${key:}" reads the property without a default.
				if (StringUtils.isNotBlank(defaultValue)) { // 有默认值
					valueStr = SpringbootUtil.getApplicationContext().getEnvironment().getProperty(key, defaultValue);
				} else {
					valueStr = SpringbootUtil.getApplicationContext().getEnvironment().getProperty(key);
				}
			}
			try {
				BeanUtil.setFieldValue(obj, field.getName(), valueStr);
			} catch (Exception e) {
				ExceptionUtil.log(e);
			}
			// True even when setting the field failed, so the field counts as handled.
			isSpringAutowired = true;
		}
		return isSpringAutowired;
	}

}
