/*
 * Injects dependencies into the fields of a bean object. The public entry first applies Spring
 * annotations through SpringBootBeanAutowiringSupport. Then, holding the BeanContainer class lock,
 * it records the bean id in a shared static map and walks the fields. Each field is skipped when
 * marked @NotAutowired or handled by Spring; otherwise it is resolved to a bean config by
 * @IocBeanId beanId, then clazz, then the field's declared type, and the container bean is set
 * into it. A resolved id still in the map is rejected as a mutual dependency.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.IocBeanId;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * 动态设置Java Bean来自spring容器或AppContext容器的对象
 *
 * <pre>
 * 1、从spring容器注入的对象，就按spring容器的标准一样写注解
 * 2、从AppContext容器注入的对象，就按AppContext的方式写注解
 * </pre>
 *
 */
public class BeanDependencyInjection {

	/**
	 * Bean ids whose injection pass is under way, stored as both key and value; checked before
	 * each injected reference so a reference back to one of them is rejected.
	 */
	private static ConcurrentMap<String, String> hadAutowiredBeanIds = new ConcurrentHashMap<String, String>();

	/**
	 * Lower-cased simple type names never looked up in the container, matched against the text
	 * after the last dot of the field's generic type, so "class java.lang.String" gives "string"
	 * and "java.lang.Class<T>" gives "class<t>".
	 */
	private static List<String> classTypeList = new ArrayList();

	static {
		classTypeList.add("string");
		classTypeList.add("int");
		classTypeList.add("integer");
		classTypeList.add("float");
		classTypeList.add("double");
		classTypeList.add("boolean");
		classTypeList.add("class<t>");
		classTypeList.add("mongoclient");
	}

	/**
	 * 根据bean配置扫描Java Bean成员属性的注解，并注入依赖的Java Bean对象
	 * 
	 * @param obj
	 *            Java Bean对象或controller对象
	 * @param beanCfgObj
	 *            指定bean的配置
	 * @throws Exception
	 */
	public static void setBeanDIConfigByBeanId(Object obj, P_BeanConfigEntry beanCfgObj) throws Exception {
		// spring注解 @Autowired  @Value
		SpringBootBeanAutowiringSupport.processInjectionBasedOnCurrentContext(obj); 
		// rest-cloud注解
		// 先取BeanContainer.regBean的锁, 两把锁总按同一顺序获取, 否则注入与实例化交叉等待会死锁
		synchronized (BeanContainer.class) {
			// The static synchronized callee also takes the BeanDependencyInjection class lock, so
			// passes run one at a time; the Spring pass above runs outside both locks.
			dorneTecBeanDIConfigByBeanId(obj, beanCfgObj);
		}
	}

	/**
	 * 为保证相互依赖不会导致汇循环，所以方法只能串行执行
	 * 
	 * @param obj
	 * @param beanCfgObj
	 * @throws Exception
	 */
	private static synchronized void dorneTecBeanDIConfigByBeanId(Object obj, P_BeanConfigEntry beanCfgObj) throws Exception {
		// Read before the try so the finally block can clear the id on every path, including a
		// thrown exception.
		String beanId = beanCfgObj.getBeanId();
		try {
			if (!beanCfgObj.getAutowired()) { // 此类java bean不参与依赖注入
				return;
			}
			// When the id is already present the bean is left as it is.
			if (!hadAutowiredBeanIds.containsKey(beanId)) { // 此bean当前未在注入过程中
				hadAutowiredBeanIds.put(beanId, beanId);
				autowiredIOC(obj, beanCfgObj);
			}
		} catch (Exception e) {
			// The original exception is only logged; callers get a plain Exception naming the
			// class path, including for a mutual-dependency failure.
			ExceptionUtil.log(e);
			throw new Exception(beanCfgObj.getClassPath() + "依赖注入时出错");
		} finally {
			hadAutowiredBeanIds.remove(beanId);
		}
	}

	/**
	 * 依赖注入
	 * 
	 * @param obj
	 * @param beanCfgObj
	 * @throws Exception
	 */
	private static void autowiredIOC(Object obj, P_BeanConfigEntry beanCfgObj) throws Exception {
		// An exception on any field ends the walk, leaving later fields uninjected.
		List<Field> fields = BeanUtil.getAllFields(obj.getClass());
		for (Field field : fields) {
			if (field.getAnnotation(NotAutowired.class) != null) {// 注解是忽略注入将跳过此注入
				continue;
			}
			// spring容器注解的注入：@Autowired  @Value
			boolean springAnnotationFlag = SpringBootBeanAutowiringSupport.checkSpringAnnotation(obj, field);
			if (springAnnotationFlag) { // spring 的注入结束
				continue;
			}

			P_BeanConfigEntry refBeanConfigObj = null;
			// ioc注解判断 优先级 beanId>clazz>class类型或接口类型
			IocBeanId iocBeanIdAnnotation = field.getAnnotation(IocBeanId.class);
			if (iocBeanIdAnnotation != null) {
				String iocBeanId = iocBeanIdAnnotation.beanId();
				// Any casing of "NO" opts the field out.
				if (iocBeanId.equalsIgnoreCase("NO")) { // 注解忽略注入
					continue;
				}
				// With neither beanId nor clazz set, refBeanConfigObj stays null and the field is
				// left untouched.
				if (StringUtils.isBlank(iocBeanId)) { // 继续找clazz的是否存在，是否能正常得到clazz
					Class<?> clazz = iocBeanIdAnnotation.clazz();
					if (clazz != IocBeanId.class) { // 注解指定了clazz
						refBeanConfigObj = BeanContainer.getBeanConfig(clazz); // 找bean配置
						// A missing config is only logged; the field keeps its value.
						if (refBeanConfigObj == null) {
							LogUtil.info("错误:根据@IocBean注解的clazz=>Class=" + clazz.getName() + "在容器未找到Java Bean对像!");
						}
					}
				} else { // 使用注解beanId，容器中找
					refBeanConfigObj = BeanContainer.getBeanConfig(iocBeanId);
					if (refBeanConfigObj == null) {
						LogUtil.info("错误:根据@IocBean注解的beanId=" + iocBeanId + "在容器未找到Java Bean对像!");
					}
				}
			} else { // 不是注解的属性，那么可能是class或接口将要注入对象
				field.setAccessible(true);
				String fieldType = field.getGenericType().toString();
				int spos = fieldType.lastIndexOf(".");
				// "interface cn.dornetec.demo.api.GidService" gives "GidService"; a primitive such
				// as "int" has no dot, so lastIndexOf returns -1 and the whole string is kept.
				String fieldClassType = fieldType.substring(spos + 1, fieldType.length());
				// Skips the listed types and any type string starting with java.util or interface java.util, e.g.
				// "java.util.List<java.lang.String>" or "interface java.util.List".
				if (classTypeList.contains(fieldClassType.toLowerCase()) || fieldType.startsWith("java.util")
						|| fieldType.startsWith("interface java.util")) {
					// 不予理会 ，skip掉
				} else { // 判断是否是接口
					// 例如: interface cn.dornetec.demo.api.GidService
					spos = fieldType.indexOf(" ");
					// Text after the first space, e.g. "interface
					// cn.dornetec.demo.api.GidService" gives "cn.dornetec.demo.api.GidService".
					String classPath = fieldType.substring(spos + 1, fieldType.length());
					if (fieldType.toLowerCase().startsWith("interface")) {
						refBeanConfigObj = BeanContainer.getBeanConfigByInterfacePath(classPath);
						// For an interface with no config, a field already holding a value is kept
						// and only a null field aborts this bean's injection.
						if (refBeanConfigObj == null) {
							Object fieldValue = field.get(obj);
							if (fieldValue == null) {
								LogUtil.info("beanCfgObj=======" + beanCfgObj.toJson());
								LogUtil.info("错误:根据Interface=" + fieldType + "在容器未找到Java Bean对像!");
								throw new Exception("错误:根据Interface=" + fieldType + "在容器未找到Java Bean对像!");
							}
						}
					} else { // 不是接口，很可能是class
						refBeanConfigObj = BeanContainer.getBeanConfigByClassPath(classPath);
						// Unlike the interface case, a class with no config is only logged even
						// when the field is null.
						if (refBeanConfigObj == null) {
							Object fieldValue = field.get(obj);
							if (fieldValue == null) {
								LogUtil.info("错误:根据Class=" + fieldType + "在容器未找到Java Bean对像!");
							}
						}
					}
				}
			}
			// 将找到的对像，注入
			if (refBeanConfigObj != null) {
				// A referenced id still in the map means that bean's pass has not finished, so the
				// pair is treated as mutually dependent.
				if (hadAutowiredBeanIds.containsKey(refBeanConfigObj.getBeanId())) {
					throw new Exception(
							"错误:beanId=" + beanCfgObj.getBeanId() + "=>依赖=>" + refBeanConfigObj.getBeanId() + "他们之间是相互依赖关系!");
				}
				// A null bean from the container leaves the field untouched.
				Object refObj = BeanContainer.getBean(refBeanConfigObj);
				if (refObj != null) {
					try {
						BeanUtil.setFieldValue(obj, field.getName(), refObj);
					} catch (Exception e) {
						ExceptionUtil.log(e);
						throw new Exception(obj.getClass().getName() + "的属性" + field.getName() + "注入对像("
								+ refObj.getClass().getName() + ")时出错,请确认是否继承了一个接口!");
					}
					if (AppContext.getDebug()) {
						LogUtil.info(
								"BeanDependencyInjection.autowiredIOC()依赖注入(" + obj.getClass().getName() + "注入" + refObj + ")");
					}
				}
			}
		}
	}

	/**
	 * Returns the live map, so changes made through it affect the in-progress check.
	 */
	public static ConcurrentMap<String, String> getHadAutowiredBeanIds() {
		return hadAutowiredBeanIds;
	}

}
