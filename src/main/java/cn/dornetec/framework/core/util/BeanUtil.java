package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.KeyId;
import cn.dornetec.framework.core.annotation.model.Table;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Java Bean 反射工具类: 读取模型注解、属性与方法, 读写属性值, 调用方法
 */
public class BeanUtil {

	/**
	 * 基本数据类型: 原始类型、包装类型、字符串、数值与日期
	 */
	private static final Set<Class<?>> BASE_DATA_TYPES = new HashSet<Class<?>>(Arrays.asList(
			String.class, Integer.class, Long.class, Short.class, Byte.class, Double.class, Float.class,
			Boolean.class, Character.class, BigDecimal.class, BigInteger.class, Date.class));

	/**
	 * 获取类及其所有父类(不含Object)中声明的非静态属性, 子类的属性在前
	 *
	 * @param clazz Java类
	 * @return 属性列表
	 */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * 获取对象的类及其所有父类(不含Object)中声明的方法
	 *
	 * @param obj Java对象
	 * @return 方法列表
	 */
	public static List<Method> getAllMethods(Object obj) {
		return getAllMethods(obj.getClass());
	}

	/**
	 * 获取类及其所有父类(不含Object)中声明的方法(包括非public的), 子类的方法在前;
	 * 被子类覆盖的父类方法以及编译器生成的桥接方法不重复列出
	 *
	 * @param clazz Java类
	 * @return 方法列表
	 */
	public static List<Method> getAllMethods(Class<?> clazz) {
		List<Method> methods = new ArrayList<Method>();
		Set<String> signatures = new HashSet<String>();
		for (Class<?> cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.isBridge() || method.isSynthetic()) {
					continue;
				}
				String signature = method.getName() + Arrays.toString(method.getParameterTypes());
				if (signatures.add(signature)) {
					methods.add(method);
				}
			}
		}
		return methods;
	}

	/**
	 * 在方法列表中查找属性对应的方法, 例如属性 userName 与前缀 get 对应 getUserName (不区分大小写)
	 *
	 * @param methods   方法列表
	 * @param fieldName 属性名称
	 * @param prefix    方法前缀, 如 get、set
	 * @return 找到的方法, 没有时返回null
	 */
	public static Method hasFieldMethod(List<Method> methods, String fieldName, String prefix) {
		String methodName = prefix + fieldName;
		for (Method method : methods) {
			if (method.getName().equalsIgnoreCase(methodName)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * 判断是否是基本数据类型(原始类型、包装类型、String、BigDecimal、BigInteger、Date)
	 *
	 * @param clazz Java类
	 * @return 是基本数据类型时返回true
	 */
	public static boolean isBaseDataType(Class<?> clazz) {
		return clazz.isPrimitive() || BASE_DATA_TYPES.contains(clazz);
	}

	/**
	 * 获取模型类上 @DBName 注解指定的数据库名称
	 *
	 * @param clazz 模型类
	 * @return 数据库名称, 没有注解时返回null
	 */
	public static String getBeanDbName(Class<?> clazz) {
		DBName dbName = clazz.getAnnotation(DBName.class);
		return dbName == null ? null : dbName.name();
	}

	/**
	 * 获取模型类上 @Table 注解指定的表名
	 *
	 * @param clazz 模型类
	 * @return 表名, 没有注解时返回null
	 */
	public static String getBeanTableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		return table == null ? null : table.name();
	}

	/**
	 * 获取模型类中以 @KeyId 注解标记的主键属性名称
	 *
	 * @param clazz 模型类
	 * @return 主键属性名称, 没有属性带此注解时返回"id"
	 */
	public static String getBeanKeyId(Class<?> clazz) {
		for (Field field : getAllFields(clazz)) {
			if (field.getAnnotation(KeyId.class) != null) {
				return field.getName();
			}
		}
		return "id";
	}

	/**
	 * 通过get方法读取Java Bean的属性值
	 *
	 * @param obj       Java Bean
	 * @param fieldName 属性名称
	 * @return 属性值
	 * @throws Exception 属性没有get方法或读取出错时
	 */
	public static Object getPropertyValue(Object obj, String fieldName) throws Exception {
		return PropertyUtils.getProperty(obj, fieldName);
	}

	/**
	 * 通过set方法设置Java Bean的属性值
	 *
	 * @param obj        Java Bean
	 * @param fieldName  属性名称
	 * @param fieldValue 属性值
	 * @throws Exception 属性没有set方法或设置出错时
	 */
	public static void setPropertyValue(Object obj, String fieldName, Object fieldValue) throws Exception {
		PropertyUtils.setProperty(obj, fieldName, fieldValue);
	}

	/**
	 * 直接设置对象的属性值(属性可以是私有的, 也可以在父类中声明), 不经过set方法;
	 * 值为字符串而属性不是字符串类型时(如 @Value 注入的配置值), 先转换为属性的类型
	 *
	 * @param obj        Java对象
	 * @param fieldName  属性名称
	 * @param fieldValue 属性值
	 * @throws Exception 属性不存在或设置出错时
	 */
	public static void setFieldValue(Object obj, String fieldName, Object fieldValue) throws Exception {
		Field field = getField(obj.getClass(), fieldName);
		if (field == null) {
			throw new NoSuchFieldException(obj.getClass().getName() + "." + fieldName);
		}
		Object value = fieldValue;
		if (value instanceof String && field.getType() != String.class) {
			value = ConvertUtils.convert((String) value, field.getType());
		}
		field.setAccessible(true);
		field.set(obj, value);
	}

	/**
	 * 调用对象的public方法, 按参数的类型匹配方法(基本类型与包装类型可以互相匹配)
	 *
	 * @param obj        Java对象
	 * @param methodName 方法名称
	 * @param params     方法参数
	 * @return 方法的返回值
	 */
	public static Object invokeMethod(Object obj, String methodName, Object[] params)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return MethodUtils.invokeMethod(obj, methodName, params);
	}

	/**
	 * 在类及其父类中查找属性
	 */
	private static Field getField(Class<?> clazz, String fieldName) {
		for (Class<?> cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.getName().equals(fieldName)) {
					return field;
				}
			}
		}
		return null;
	}
}
