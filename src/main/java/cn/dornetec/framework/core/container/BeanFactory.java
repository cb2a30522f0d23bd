/*
 * Static lookups that resolve bean configs through BeanContainer and hand back container beans.
 * The getBean variants log any exception and return null, so null covers both an unknown bean and
 * a failed creation, while the existence checks pass exceptions through. Class-path lookup and
 * removal consult BeanCacheUtil first and fall back to scanning every bean config.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Java Bean的获取类
 * 
 *
 */
public class BeanFactory {

	/**
	 * 根据beanid来取得对应的java bean对像
	 * 
	 * @param beanid
	 * @return
	 */
	public static Object getBean(String beanid) {
		Object obj = null;
		try {
			obj = BeanContainer.getBean(beanid);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}
		return obj;
	}

	/**
	 * 根据class来取得java bean对像
	 * 
	 * <pre>
	 * {@code 根据类型得到Bean对象  
	 * T t = BeanFactory.getBean(Integer.class);
	 * }
	 * </pre>
	 * 
	 * @param clazz
	 *            类class对象，例如：TestUtil.class
	 * @return 返回T泛型
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<?> clazz) {
		Object obj = null;
		try {
			// With no config for the class the container is never asked for a bean, and null is
			// returned.
			P_BeanConfigEntry beanObj = BeanContainer.getBeanConfig(clazz);
			if (beanObj == null) {
				return null;
			}
			obj = BeanContainer.getBean(beanObj);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}
		// The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where
		// the caller assigns the result.
		return (T) obj;
	}

	/**
	 * 根据classPath来取得java bean对像
	 * 
	 * @param classPath
	 * @return
	 */
	public static Object getBeanByClassPath(String classPath) {
		Object obj = null;
		try {
			P_BeanConfigEntry beanObj = BeanContainer.getBeanConfigByClassPath(classPath);
			if (beanObj == null) {
				return null;
			}
			obj = BeanContainer.getBean(beanObj);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}
		return obj;
	}

	/**
	 * 根据beanid判断对应的容器中是否存在
	 * 
	 * @param beanId
	 * @return
	 */
	public static boolean isExistsBean(String beanId) throws Exception {
		// Unlike getBean, exceptions from the container reach the caller.
		return BeanContainer.isExistsBean(beanId);
	}

	/**
	 * 根据classPath判断对应的容器中是否存在
	 * 
	 * @param classPath
	 * @return
	 */
	public static boolean isExistsBeanByClassPath(String classPath) throws Exception {
		return BeanContainer.isExistsBeanByClassPath(classPath);
	}

	/**
	 * 根据classPath判断在缓存或全部bean配置中是否存在
	 * 
	 * @param classPath
	 * @return
	 */
	public static boolean findBeanByClassPath(String classPath) throws Exception {
		P_BeanConfigEntry beanConfigObj = BeanCacheUtil.getBeanConfigFromCache(classPath);
		if (beanConfigObj != null) {
			return true;
		}
		// Linear scan over all configs comparing the exact, case-sensitive class path; null
		// entries are skipped.
		HashMap<String, P_BeanConfigEntry> allBeansConfig = BeanContainer.getAllBeansConfig();
		Iterator<String> iterator = allBeansConfig.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			beanConfigObj = allBeansConfig.get(key);
			if (beanConfigObj == null) {
				continue;
			}
			if (beanConfigObj.getClassPath().equals(classPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据classPath从缓存中移除此对像
	 * 
	 * @param classPath
	 * @throws Exception
	 */
	public static void romoveBeanByClassPath(String classPath) throws Exception {
		P_BeanConfigEntry beanConfigObj = BeanCacheUtil.getBeanConfigFromCache(classPath);
		if (beanConfigObj != null) {
			// A cached config is removed under both its bean id and its class path, and the full
			// scan is skipped.
			BeanCacheUtil.remove(beanConfigObj.getBeanId());
			BeanCacheUtil.remove(classPath);
			return;
		}
		HashMap<String, P_BeanConfigEntry> allBeansConfig = BeanContainer.getAllBeansConfig();
		Set<String> keys = allBeansConfig.keySet();
		// Every config with a matching class path is cleared from the cache, not just the first;
		// this loop only removes cache entries.
		for (String key : keys) {
			beanConfigObj = allBeansConfig.get(key);
			if (beanConfigObj == null) {
				continue;
			}
			if (beanConfigObj.getClassPath().equals(classPath)) {
				BeanCacheUtil.remove(beanConfigObj.getBeanId());
				BeanCacheUtil.remove(classPath);
			}
		}
	}

}
