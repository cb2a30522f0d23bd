package cn.dornetec.framework.core.container;

import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;

/**
 * Bean反射工具类
 * 
 *
 */
public class BeanEngine {

	/**
	 * 调用Java Bean，根据beanid来调用Java Bean的方法
	 * 
	 * <pre>
	 * {@code
	 * BeanEngine.call(CpConstants.DBBeanId, "queryForObject", new Object[] { 1, 2, "Abc" });
	 * }
	 * </pre>
	 * 
	 * @param beanid
	 *            Java Bean的beanid
	 * @param methodName
	 *            方法名称
	 * @param params
	 *            方法的参数
	 * @return
	 * @throws Exception
	 */
	public static Object call(String beanid, String methodName, Object... params) throws Exception {
		// BeanFactory.getBean returns null when the lookup fails, so a missing bean ends in the
		// null-object exception of call(Object, ...).
		return call(BeanFactory.getBean(beanid), methodName, params);
	}

	/**
	 * 调用Java Bean，以class的简单类名作为beanid来调用Java Bean的方法
	 * 
	 * <pre>
	 * {@code
	 * BeanEngine.call(DBCoreService.class, "queryForObject", new Object[] { 1, 2, "Abc" });
	 * }
	 * </pre>
	 * 
	 * @param clazz
	 *            Java Bean的class类
	 * @param methodName
	 *            方法名称
	 * @param params
	 *            方法的参数
	 * @return
	 * @throws Exception
	 */
	public static Object call(Class<?> clazz, String methodName, Object... params) throws Exception {
		// The bean id is the simple class name as written, e.g. DBCoreService.class looks up
		// "DBCoreService", with no change of letter case.
		return call(BeanFactory.getBean(clazz.getSimpleName()), methodName, params);
	}

	/**
	 * 调用java bean对象的方法
	 * 
	 * @param obj
	 *            java bean对象
	 * @param methodName
	 *            类方法名称
	 * @param params
	 *            类方法的参数
	 * @return
	 */
	public static Object invokeMethod(Object obj, String methodName, Object... params) throws Exception {
		// obj is typed Object here, so this resolves to call(Object, ...) and not the beanid
		// overload, even when obj is a String.
		return call(obj, methodName, params);
	}

	/**
	 * 调用java bean的某个方法
	 * 
	 * @param beanobj
	 *            java bean对象
	 * @param methodName
	 *            类方法名称
	 * @param params
	 *            类方法的参数
	 * @return
	 */
	public static Object call(Object beanobj, String methodName, Object... params) throws Exception {
		// Checked first so the messages below can call beanobj.getClass().
		if (beanobj == null) {
			String msg = "BeanEngine.call() " + methodName + " the java bean object is null!";
			throw new Exception(msg);
		}
		// Each branch logs a hint and rethrows the same exception, so callers see the original
		// type. The specific catches must stay before the final catch of Exception.
		try {
			return BeanUtil.invokeMethod(beanobj, methodName, params);
		} catch (SecurityException e) {
			String msg = beanobj.getClass().getName() + "." + methodName + "() Method SecurityException";
			LogUtil.info("错误提示:" + msg);
			throw e;
		} catch (NoSuchMethodException e) {
			String paramsStr = "";
			// params is null when a caller passes null itself in place of the arguments.
			if (params != null) {
				paramsStr = StringUtils.join(params, ",");
			}
			String msg = beanobj.getClass().getName() + "." + methodName + "(" + paramsStr + ")方法不存在或方法是私有的,执行方法的参数为:"
					+ params;
			LogUtil.info("错误提示:" + msg);
			throw e;
		} catch (IllegalArgumentException e) {
			String paramsStr = "";
			if (params != null) {
				paramsStr = StringUtils.join(params, ",");
			}
			String msg = beanobj.getClass().getName() + "." + methodName + "(" + paramsStr + ") Method IllegalArgumentException";
			LogUtil.info("错误提示:" + msg);
			throw e;
		} catch (IllegalAccessException e) {
			String msg = beanobj.getClass().getName() + "." + methodName + "()方法访问异常,方法必须是public!";
			LogUtil.info("错误提示:" + msg);
			throw e;
		} catch (InvocationTargetException e) {
			String msg = beanobj.getClass().getName() + "." + methodName + "()方法执行出现异常!";
			LogUtil.info("错误提示:" + msg);
			throw e;
		} catch (Exception e) {
			String paramsStr = "";
			if (params != null) {
				paramsStr = StringUtils.join(params, ",");
			}
			String msg = "InvokeMethod Error:" + beanobj.getClass().getName() + "." + methodName + "(" + paramsStr
					+ ")，method name error or the arguments error!";
			LogUtil.info("错误提示:" + msg);
			throw e;
		}
	}

	/**
	 * 得到java bean的属性值
	 * 
	 * @param obj
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Object getPropertyValue(Object obj, String fieldName) throws Exception {
		return BeanUtil.getPropertyValue(obj, fieldName);
	}

	/**
	 * 设置java bean对某个属性的值
	 * 
	 * @param obj
	 *            java bean 对像
	 * @param fieldName
	 *            java bean对像的属性名称
	 * @param fieldValue
	 *            java bean 设置的值
	 * @throws Exception
	 */
	public static void setPropertyValue(Object obj, String fieldName, Object fieldValue) throws Exception {
		BeanUtil.setPropertyValue(obj, fieldName, fieldValue);
	}

}
