package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.context.AppContext;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * 类功能描述: org.bson.Document 的常用操作工具类
 * 包括 JavaBean 与 Document 的互相转换、json 与 Document 的互相转换、按类型读取字段值、文档主键的处理等
 *
 * 约定: bean 的每个实例字段(含父类字段, 不含 static 字段与 @NoStore 注解的字段)对应 Document 中同名的 key
 */
public class DocumentUtil {

	/**
	 * MongoUtil.setNotSaveDefaultFieldValues 放入文档中的标记, 有该标记时不设置创建者/修改者等核心字段
	 */
	private static final String NO_CORE_DEFAULT_VALUE_FLAG = "P_NOCOREDEFAULTVALUE";

	/**
	 * Document 输出为 json 时统一使用的格式(relaxed: 数字直接输出, ObjectId/日期使用 $oid/$date)
	 */
	private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	/**
	 * 类与其全部可转换字段的缓存, 避免每次转换都反射遍历类层次(ClassValue 不会阻止热加载的类被卸载)
	 */
	private static final ClassValue<List<Field>> CLASS_FIELDS_CACHE = new ClassValue<List<Field>>() {
		@Override
		protected List<Field> computeValue(Class<?> clazz) {
			return listBeanFields(clazz);
		}
	};

	// ---------------------------------------------------------------------------------------------
	// bean <-> Document
	// ---------------------------------------------------------------------------------------------

	/**
	 * 把 JavaBean 转换为 Document, 值为 null 的字段也会以 null 值保留在文档中
	 * @param obj	JavaBean 对象
	 * @return	转换后的 Document, obj 为 null 时返回 null
	 */
	public static Document bean2Doc(Object obj) {
		return bean2Doc(obj, true);
	}

	/**
	 * 把 JavaBean 转换为 Document
	 * @param obj	JavaBean 对象
	 * @param serializeNull	true-值为 null 的字段保留为 null 值; false-值为 null 的字段不放入文档(用于只更新有值的字段)
	 * @return	转换后的 Document, obj 为 null 时返回 null
	 */
	public static Document bean2Doc(Object obj, boolean serializeNull) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Document) {
			return (Document) obj;
		}
		if (obj instanceof Map) {
			return (Document) toDocValue(obj, serializeNull);
		}
		Document doc = new Document();
		for (Field field : getBeanFields(obj.getClass())) {
			Object value;
			try {
				value = field.get(obj);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (value == null) {
				if (serializeNull) {
					doc.put(field.getName(), null);
				}
				continue;
			}
			doc.put(field.getName(), toDocValue(value, serializeNull));
		}
		return doc;
	}

	/**
	 * 把 JavaBean 列表转换为 Document 列表
	 * @param beans	JavaBean 列表
	 * @return	Document 列表, beans 为 null 时返回空列表
	 */
	public static List<Document> beans2Docs(List<?> beans) {
		List<Document> docs = new ArrayList<Document>();
		if (beans == null) {
			return docs;
		}
		for (Object bean : beans) {
			docs.add(bean2Doc(bean));
		}
		return docs;
	}

	/**
	 * 把 Document 转换为指定类的 JavaBean 对象
	 * @param doc	文档
	 * @param clazz	JavaBean 的类, 必须有无参构造函数
	 * @return	新建并填充好的对象, doc 为 null 时返回 null
	 * @throws Exception	无法实例化 clazz 时抛出
	 */
	public static <T> T doc2Bean(Document doc, Class<T> clazz) throws Exception {
		if (doc == null) {
			return null;
		}
		T obj = clazz.getDeclaredConstructor().newInstance();
		doc2Bean(doc, (Object) obj);
		return obj;
	}

	/**
	 * 把 Document 中的值填充到已存在的 JavaBean 对象中(如把请求参数填充到方法参数对象中)
	 * 文档中的 key 与字段名相同时赋值, 找不到时再忽略大小写匹配; 文档中没有的字段保持原值不变
	 * 值的类型与字段类型不同时会进行转换, 如 "12" 转为 int, "true"/"1" 转为 boolean, 内嵌文档转为内嵌 bean
	 * @param doc	文档
	 * @param obj	要填充的对象
	 * @return	传入的 obj
	 */
	public static Object doc2Bean(Document doc, Object obj) {
		if (doc == null || obj == null) {
			return obj;
		}
		Map<String, String> lowerCaseKeys = null;
		for (Field field : getBeanFields(obj.getClass())) {
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			String fieldName = field.getName();
			String key = fieldName;
			if (!doc.containsKey(key)) {
				//字段名找不到时忽略大小写再找一次(如关系数据库返回的列名为大写)
				if (lowerCaseKeys == null) {
					lowerCaseKeys = new LinkedHashMap<String, String>();
					for (String docKey : doc.keySet()) {
						lowerCaseKeys.put(docKey.toLowerCase(), docKey);
					}
				}
				key = lowerCaseKeys.get(fieldName.toLowerCase());
				if (key == null) {
					continue;
				}
			}
			Object value = doc.get(key);
			try {
				if (value == null) {
					if (!field.getType().isPrimitive()) {
						field.set(obj, null);
					}
					continue;
				}
				Object fieldValue = convertValue(value, field.getType(), field.getGenericType());
				if (fieldValue != null) {
					field.set(obj, fieldValue);
				}
			} catch (Exception e) {
				LogUtil.debug("DocumentUtil.doc2Bean:字段" + obj.getClass().getName() + "." + fieldName + "赋值失败(" + e.getMessage() + ")");
			}
		}
		return obj;
	}

	/**
	 * 把 Document 列表转换为指定类的 JavaBean 列表
	 * @param docs	文档列表
	 * @param clazz	JavaBean 的类
	 * @return	JavaBean 列表, docs 为 null 时返回空列表
	 * @throws Exception	无法实例化 clazz 时抛出
	 */
	public static <T> List<T> docs2Beans(List<Document> docs, Class<T> clazz) throws Exception {
		List<T> beans = new ArrayList<T>();
		if (docs == null) {
			return beans;
		}
		for (Document doc : docs) {
			beans.add(doc2Bean(doc, clazz));
		}
		return beans;
	}

	// ---------------------------------------------------------------------------------------------
	// json <-> Document
	// ---------------------------------------------------------------------------------------------

	/**
	 * 把 json 字符串转换为 Document
	 * @param json	json 对象字符串, 如 {"a":1}
	 * @return	Document, json 为空时返回空文档
	 */
	public static Document json2doc(String json) {
		return JsonUtil.json2doc(json);
	}

	/**
	 * 把 json 数组字符串转换为 Document 列表
	 * @param jsonArray	json 数组字符串, 如 [{"a":1},{"a":2}]
	 * @return	Document 列表, jsonArray 为空时返回空列表
	 */
	@SuppressWarnings("unchecked")
	public static List<Document> jsonArray2docs(String jsonArray) {
		List<Document> docs = new ArrayList<Document>();
		if (StringUtils.isBlank(jsonArray)) {
			return docs;
		}
		Object rows = Document.parse("{\"rows\":" + jsonArray + "}").get("rows");
		if (rows instanceof Document) {
			docs.add((Document) rows);
		} else if (rows instanceof List) {
			for (Object row : (List<Object>) rows) {
				if (row instanceof Document) {
					docs.add((Document) row);
				}
			}
		}
		return docs;
	}

	/**
	 * 把 Document 列表转换为 json 数组字符串
	 * @param docs	文档列表
	 * @return	json 数组字符串, docs 为 null 时返回 []
	 */
	public static String docs2Json(List<Document> docs) {
		if (docs == null) {
			return "[]";
		}
		return toJsonValue(docs);
	}

	// ---------------------------------------------------------------------------------------------
	// 读取字段值
	// ---------------------------------------------------------------------------------------------

	/**
	 * 以字符串方式读取字段值, 非字符串类型会转换为字符串(日期为 yyyy-MM-dd HH:mm:ss, 文档和列表为 json)
	 * @param doc	文档
	 * @param key	字段名
	 * @return	字段值, 字段不存在或为 null 时返回空字符串, 不会返回 null
	 */
	public static String getString(Document doc, String key) {
		if (doc == null || key == null) {
			return "";
		}
		return value2String(doc.get(key));
	}

	/**
	 * 以字符串方式读取字段值
	 * @param doc	文档
	 * @param key	字段名
	 * @param defaultValue	字段值为空时返回的默认值
	 * @return	字段值, 为空时返回 defaultValue
	 */
	public static String getString(Document doc, String key, String defaultValue) {
		String value = getString(doc, key);
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * 忽略 key 的大小写读取字段的字符串值
	 * @param doc	文档
	 * @param key	字段名(不区分大小写)
	 * @return	字段值, 找不到时返回空字符串
	 */
	public static String getStringIgnoreCase(Document doc, String key) {
		if (doc == null || key == null) {
			return "";
		}
		if (doc.containsKey(key)) {
			return getString(doc, key);
		}
		for (String docKey : doc.keySet()) {
			if (docKey.equalsIgnoreCase(key)) {
				return getString(doc, docKey);
			}
		}
		return "";
	}

	/**
	 * 忽略大小写依次按多个 key 读取字段值, 返回第一个不为空的值
	 * @param doc	文档
	 * @param keys	字段名, 多个用逗号分隔
	 * @return	第一个不为空的字段值, 都为空时返回空字符串
	 */
	public static String getStringByKeysIgnoreCase(Document doc, String keys) {
		if (keys == null) {
			return "";
		}
		for (String key : StringUtils.split(keys, ",")) {
			String value = getStringIgnoreCase(doc, key.trim());
			if (StringUtils.isNotBlank(value)) {
				return value;
			}
		}
		return "";
	}

	/**
	 * 以整数方式读取字段值, 数字类型直接取整数值, 字符串会被转换(小数部分被截掉)
	 * @param doc	文档
	 * @param key	字段名
	 * @return	字段值, 字段不存在或为空时返回 0
	 */
	public static int getInteger(Document doc, String key) {
		if (doc == null) {
			return 0;
		}
		Object value = doc.get(key);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		String str = value.toString().trim();
		if (str.length() == 0) {
			return 0;
		}
		return new BigDecimal(str).intValue();
	}

	/**
	 * 以 double 方式读取字段值, 字符串会被转换
	 * @param doc	文档
	 * @param key	字段名
	 * @return	字段值, 字段不存在或为空时返回 0
	 */
	public static double getDouble(Document doc, String key) {
		if (doc == null) {
			return 0;
		}
		Object value = doc.get(key);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String str = value.toString().trim();
		if (str.length() == 0) {
			return 0;
		}
		return Double.parseDouble(str);
	}

	/**
	 * 把文档的所有 key 转换为大写(用于与关系数据库的列名匹配)
	 * @param doc	文档
	 * @return	新的文档, 原文档不变
	 */
	public static Document documentFieldsToUpperCase(Document doc) {
		Document upperDoc = new Document();
		for (Map.Entry<String, Object> entry : doc.entrySet()) {
			upperDoc.put(entry.getKey().toUpperCase(), entry.getValue());
		}
		return upperDoc;
	}

	// ---------------------------------------------------------------------------------------------
	// 文档主键
	// ---------------------------------------------------------------------------------------------

	/**
	 * 生成一个新的文档唯一id(24位16进制字符串)
	 */
	public static String getNewDocumentId() {
		return new ObjectId().toHexString();
	}

	/**
	 * 获取文档的唯一id: 优先取 id 字段, id 为空时取 mongo 的 _id
	 * @param doc	文档
	 * @return	唯一id, 都没有时返回空字符串
	 */
	public static String getDocumentId(Document doc) {
		if (doc == null) {
			return "";
		}
		String id = getString(doc, "id");
		if (StringUtils.isNotBlank(id)) {
			return id;
		}
		return getDocumentObjectId(doc);
	}

	/**
	 * 获取 mongo 的 _id 字段值的字符串形式(ObjectId 为16进制字符串)
	 * @param doc	文档
	 * @return	_id 字符串, 没有时返回空字符串
	 */
	public static String getDocumentObjectId(Document doc) {
		if (doc == null) {
			return "";
		}
		Object objectId = doc.get("_id");
		if (objectId == null) {
			return "";
		}
		if (objectId instanceof ObjectId) {
			return ((ObjectId) objectId).toHexString();
		}
		return objectId.toString();
	}

	/**
	 * 删除文档的 id 字段
	 */
	public static void removeDocumentId(Document doc) {
		if (doc != null) {
			doc.remove("id");
		}
	}

	/**
	 * 删除文档的 mongo _id 字段
	 */
	public static void removeDocumentObjectId(Document doc) {
		if (doc != null) {
			doc.remove("_id");
		}
	}

	/**
	 * 保存文档前设置核心字段的默认值
	 * 新增时: creator、creatorName、createTime 为空时设置为当前用户和当前时间
	 * 新增和修改时: editor、editorName、editTime 设置为当前用户和当前时间
	 * 文档中有 MongoUtil.setNotSaveDefaultFieldValues 设置的标记时, 只删除该标记, 不设置任何字段
	 * @param doc	文档
	 * @param isNewDoc	true-新增文档 false-修改文档
	 */
	public static void setDocCoreDefaultValue(Document doc, boolean isNewDoc) {
		if (doc == null) {
			return;
		}
		if (doc.containsKey(NO_CORE_DEFAULT_VALUE_FLAG)) {
			doc.remove(NO_CORE_DEFAULT_VALUE_FLAG);
			return;
		}
		String userId = AppContext.getUserId();
		String userName = AppContext.getUserName();
		String now = DateTimeUtil.getNow();
		if (isNewDoc) {
			if (StringUtils.isBlank(getString(doc, "creator"))) {
				doc.put("creator", userId);
				doc.put("creatorName", userName);
			}
			if (StringUtils.isBlank(getString(doc, "createTime"))) {
				doc.put("createTime", now);
			}
		}
		doc.put("editor", userId);
		doc.put("editorName", userName);
		doc.put("editTime", now);
	}

	// ---------------------------------------------------------------------------------------------
	// 路径与变量
	// ---------------------------------------------------------------------------------------------

	/**
	 * 按路径读取文档中的数据行列表
	 * @param doc	文档
	 * @param jsonPath	以点分隔的路径, 如 data.rows(可带 $. 前缀)
	 * @return	路径上的文档列表; 路径上是单个文档时返回只含该文档的列表; 找不到时返回空列表
	 */
	public static List<Document> readDocumentsByJsonPathValue(Document doc, String jsonPath) {
		List<Document> docs = new ArrayList<Document>();
		Object value = getPathValue(doc, jsonPath);
		if (value instanceof Document) {
			docs.add((Document) value);
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				if (item instanceof Document) {
					docs.add((Document) item);
				}
			}
		}
		return docs;
	}

	/**
	 * 把文档列表设置到文档的指定路径上, 路径上缺少的中间节点会自动创建
	 * 路径上原来是单个文档且 docs 只有一个时, 保持为单个文档
	 * @param doc	文档
	 * @param jsonPath	以点分隔的路径, 如 data.rows(可带 $. 前缀)
	 * @param docs	要设置的文档列表
	 */
	public static void setPathValue(Document doc, String jsonPath, List<Document> docs) {
		String[] keys = splitPath(jsonPath);
		if (doc == null || keys.length == 0) {
			return;
		}
		Document parentDoc = doc;
		for (int i = 0; i < keys.length - 1; i++) {
			Object subValue = parentDoc.get(keys[i]);
			if (!(subValue instanceof Document)) {
				subValue = new Document();
				parentDoc.put(keys[i], subValue);
			}
			parentDoc = (Document) subValue;
		}
		String lastKey = keys[keys.length - 1];
		if (parentDoc.get(lastKey) instanceof Document && docs != null && docs.size() == 1) {
			parentDoc.put(lastKey, docs.get(0));
		} else {
			parentDoc.put(lastKey, docs);
		}
	}

	/**
	 * 用文档中的字段值替换字符串中的 ${字段名} 变量, 文档中没有的字段替换为空字符串
	 * 如: select * from t where id='${id}' 中的 ${id} 替换为 doc 中 id 的值
	 * @param str	含变量的字符串
	 * @param doc	变量值所在的文档
	 * @return	替换后的字符串
	 */
	public static String replaceParams(String str, Document doc) {
		if (str == null || !str.contains("${")) {
			return str;
		}
		StringBuilder result = new StringBuilder(str.length());
		int pos = 0;
		int spos = str.indexOf("${");
		while (spos != -1) {
			int epos = str.indexOf("}", spos + 2);
			if (epos == -1) {
				break;
			}
			String fieldId = str.substring(spos + 2, epos);
			result.append(str, pos, spos);
			result.append(getString(doc, fieldId));
			pos = epos + 1;
			spos = str.indexOf("${", pos);
		}
		result.append(str.substring(pos));
		return result.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// 内部方法
	// ---------------------------------------------------------------------------------------------

	/**
	 * 返回类(含父类)中参与转换的字段: 非 static、非合成字段, 且没有 @NoStore 注解; 子类字段覆盖父类同名字段
	 */
	private static List<Field> getBeanFields(Class<?> clazz) {
		return CLASS_FIELDS_CACHE.get(clazz);
	}

	private static List<Field> listBeanFields(Class<?> clazz) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		Map<String, Field> fieldMap = new LinkedHashMap<String, Field>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || field.isSynthetic() || field.isAnnotationPresent(NoStore.class)) {
					continue;
				}
				try {
					field.setAccessible(true);
				} catch (RuntimeException e) {
					continue;
				}
				fieldMap.remove(field.getName());
				fieldMap.put(field.getName(), field);
			}
		}
		return new ArrayList<Field>(fieldMap.values());
	}

	/**
	 * 把 bean 的字段值转换为可以存入 Document 的值: 集合转为 List, Map 转为 Document, 内嵌 bean 转为 Document
	 */
	private static Object toDocValue(Object value, boolean serializeNull) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Date || value instanceof ObjectId || value instanceof Document
				|| value instanceof byte[]) {
			return value;
		}
		if (value instanceof Character || value instanceof Enum) {
			return value.toString();
		}
		if (value instanceof Map) {
			Document doc = new Document();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getValue() == null && !serializeNull) {
					continue;
				}
				doc.put(String.valueOf(entry.getKey()), toDocValue(entry.getValue(), serializeNull));
			}
			return doc;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				list.add(toDocValue(item, serializeNull));
			}
			return list;
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				list.add(toDocValue(Array.get(value, i), serializeNull));
			}
			return list;
		}
		String className = value.getClass().getName();
		if (className.startsWith("java.") || className.startsWith("javax.")) {
			return value.toString();
		}
		return bean2Doc(value, serializeNull);
	}

	/**
	 * 把文档中的值转换为字段类型的值, 无法转换时返回 null(字段保持原值)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convertValue(Object value, Class<?> type, Type genericType) throws Exception {
		if (type == String.class) {
			return value2String(value);
		}
		if (type == int.class || type == Integer.class) {
			return number(value) == null ? null : number(value).intValue();
		}
		if (type == long.class || type == Long.class) {
			return number(value) == null ? null : number(value).longValue();
		}
		if (type == double.class || type == Double.class) {
			return number(value) == null ? null : number(value).doubleValue();
		}
		if (type == float.class || type == Float.class) {
			return number(value) == null ? null : number(value).floatValue();
		}
		if (type == short.class || type == Short.class) {
			return number(value) == null ? null : number(value).shortValue();
		}
		if (type == byte.class || type == Byte.class) {
			return number(value) == null ? null : number(value).byteValue();
		}
		if (type == BigDecimal.class) {
			return number(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			String str = value.toString().trim();
			return str.equalsIgnoreCase("true") || str.equals("1");
		}
		if (type == Date.class) {
			if (value instanceof Date) {
				return value;
			}
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			String str = value.toString().trim();
			return str.length() == 0 ? null : DateTimeUtil.string2Date(str);
		}
		if (type == Document.class) {
			if (value instanceof Document) {
				return value;
			}
			if (value instanceof Map) {
				return new Document((Map<String, Object>) value);
			}
			String str = value.toString().trim();
			return str.startsWith("{") ? Document.parse(str) : null;
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value.toString());
		}
		if (List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type) || type == Collection.class) {
			Collection<?> items;
			if (value instanceof Collection) {
				items = (Collection<?>) value;
			} else if (value.toString().trim().startsWith("[")) {
				items = (List<Object>) Document.parse("{\"rows\":" + value.toString().trim() + "}").get("rows");
			} else {
				return null;
			}
			Class<?> itemClass = Object.class;
			Type itemType = Object.class;
			if (genericType instanceof ParameterizedType) {
				itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
				if (itemType instanceof Class) {
					itemClass = (Class<?>) itemType;
				} else if (itemType instanceof ParameterizedType) {
					itemClass = (Class<?>) ((ParameterizedType) itemType).getRawType();
				}
			}
			Collection<Object> result = Set.class.isAssignableFrom(type) ? new HashSet<Object>() : new ArrayList<Object>();
			for (Object item : items) {
				if (item == null || itemClass == Object.class || itemClass.isInstance(item)) {
					result.add(item);
				} else {
					result.add(convertValue(item, itemClass, itemType));
				}
			}
			if (type.isInstance(result)) {
				return result;
			}
			return null;
		}
		if (type.isInstance(value)) {
			return value;
		}
		if (Map.class.isAssignableFrom(type)) {
			if (!(value instanceof Map)) {
				return null;
			}
			Map map = type.isInterface() ? new LinkedHashMap() : (Map) type.getDeclaredConstructor().newInstance();
			map.putAll((Map) value);
			return map;
		}
		if (value instanceof Document && !type.isPrimitive() && !type.isInterface() && !type.getName().startsWith("java.")) {
			//内嵌文档转为内嵌bean
			return doc2Bean((Document) value, type);
		}
		return null;
	}

	/**
	 * 把值转为数字, 空字符串返回 null
	 */
	private static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String str = value.toString().trim();
		if (str.length() == 0) {
			return null;
		}
		return new BigDecimal(str);
	}

	/**
	 * 把任意值转为字符串, null 为空字符串
	 */
	private static String value2String(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Date) {
			return DateTimeUtil.formatDateTime((Date) value, "yyyy-MM-dd HH:mm:ss");
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof ObjectId) {
			return ((ObjectId) value).toHexString();
		}
		if (value instanceof Document) {
			return ((Document) value).toJson(JSON_SETTINGS);
		}
		if (value instanceof List) {
			return toJsonValue(value);
		}
		return value.toString();
	}

	/**
	 * 把列表等非文档的值输出为 json(借助一个临时文档输出后截取值的部分)
	 */
	private static String toJsonValue(Object value) {
		String json = new Document("v", value).toJson(JSON_SETTINGS);
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
	}

	/**
	 * 按路径取值
	 */
	private static Object getPathValue(Document doc, String jsonPath) {
		String[] keys = splitPath(jsonPath);
		if (doc == null || keys.length == 0) {
			return null;
		}
		Object value = doc;
		for (String key : keys) {
			if (!(value instanceof Document)) {
				return null;
			}
			value = ((Document) value).get(key);
		}
		return value;
	}

	/**
	 * 把 data.rows 或 $.data.rows 形式的路径分解为 key 数组
	 */
	private static String[] splitPath(String jsonPath) {
		if (StringUtils.isBlank(jsonPath)) {
			return new String[0];
		}
		String path = jsonPath.trim();
		if (path.startsWith("$")) {
			path = path.substring(1);
		}
		return StringUtils.split(path, ".");
	}
}
