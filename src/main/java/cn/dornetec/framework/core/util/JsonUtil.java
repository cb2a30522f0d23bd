package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.json.XML;

/**
 * JSON转换工具类
 * Java Bean 与 json 之间使用 fastjson 转换; Document 与 json 之间使用 bson 的 Document.parse/toJson,
 * 这样 ObjectId、日期等类型写出后可以原样读回(导出/导入数据、jsonBody 存储都依赖这一点)。
 */
public class JsonUtil {

	/**
	 * Document输出json的设置: RELAXED 模式下 long、double 直接输出为数字, ObjectId 输出为 {"$oid":..},
	 * 日期输出为 {"$date":..}; BigDecimal (关系数据库的 DECIMAL/NUMERIC 列) 输出为数字而不是 {"$numberDecimal":..}
	 */
	private static final JsonWriterSettings DOC_JSON_SETTINGS = JsonWriterSettings.builder()
			.outputMode(JsonMode.RELAXED)
			.decimal128Converter((value, writer) -> writer.writeNumber(value.bigDecimalValue().toPlainString()))
			.build();

	/**
	 * 解析json数组时包装成一个文档的key
	 */
	private static final String ARRAY_KEY = "docs";

	/**
	 * 把Java Bean转为json字符串
	 *
	 * @param obj Java Bean
	 * @return json字符串
	 */
	public static String bean2Json(Object obj) {
		return JSON.toJSONString(obj);
	}

	/**
	 * 把Java Bean转为json字符串
	 *
	 * @param obj           Java Bean
	 * @param serializeNull 是否输出值为null的属性
	 * @return json字符串
	 */
	public static String bean2Json(Object obj, boolean serializeNull) {
		return JSON.toJSONString(obj, getGenerateFeatures(serializeNull));
	}

	/**
	 * 把Java Bean列表转为json数组字符串
	 *
	 * @param objs Java Bean列表
	 * @return json数组字符串
	 */
	public static String beans2Json(List<?> objs) {
		return JSON.toJSONString(objs);
	}

	/**
	 * 把Java Bean列表转为json数组字符串
	 *
	 * @param objs          Java Bean列表
	 * @param serializeNull 是否输出值为null的属性
	 * @return json数组字符串
	 */
	public static String beans2Json(List<?> objs, boolean serializeNull) {
		return bean2Json(objs, serializeNull);
	}

	/**
	 * 用类的无参构造函数创建一个实例, 并转为json字符串(包括值为null的属性), 作为参数的示例
	 *
	 * @param cls Java类
	 * @return json字符串
	 * @throws Exception 类没有可用的无参构造函数时
	 */
	public static String class2Json(Class<?> cls) throws Exception {
		Object obj = cls.getDeclaredConstructor().newInstance();
		return bean2Json(obj, true);
	}

	/**
	 * 把json字符串转为Java Bean
	 *
	 * @param jsonStr json字符串
	 * @param clazz   Java Bean的类
	 * @return Java Bean
	 */
	public static <T> T json2Bean(String jsonStr, Class<T> clazz) {
		return JSON.parseObject(jsonStr, clazz);
	}

	/**
	 * 把json数组字符串转为Java Bean列表
	 *
	 * @param jsonStr json数组字符串
	 * @param clazz   数组元素的类
	 * @return Java Bean列表
	 */
	public static <T> List<T> jsonArray2BeanArray(String jsonStr, Class<T> clazz) {
		return JSON.parseArray(jsonStr, clazz);
	}

	/**
	 * 把json数组字符串转为Java Bean列表
	 *
	 * @param jsonStr    json数组字符串
	 * @param arrayClazz 数组的类, 例如 P_RdbSqlConfigEntry[].class
	 * @return Java Bean列表
	 */
	public static <T> List<T> jsonArray2Beans(String jsonStr, Class<T[]> arrayClazz) {
		T[] beans = JSON.parseObject(jsonStr, arrayClazz);
		return new ArrayList<T>(Arrays.asList(beans));
	}

	/**
	 * 把Document转为json字符串(包括值为null的字段)
	 *
	 * @param doc 文档
	 * @return json字符串
	 */
	public static String doc2Json(Document doc) {
		return doc.toJson(DOC_JSON_SETTINGS);
	}

	/**
	 * 把Document转为json字符串
	 *
	 * @param doc           文档
	 * @param serializeNull 是否输出值为null的字段, 为false时各层文档中值为null的字段都不输出
	 * @return json字符串
	 */
	public static String doc2Json(Document doc, boolean serializeNull) {
		if (serializeNull) {
			return doc2Json(doc);
		}
		return doc2Json(removeNullFields(doc));
	}

	/**
	 * 把Document列表转为json数组字符串(包括值为null的字段)
	 *
	 * @param docs 文档列表
	 * @return json数组字符串
	 */
	public static String docs2Json(List<Document> docs) {
		return docs2Json(docs, true);
	}

	/**
	 * 把Document列表转为json数组字符串
	 *
	 * @param docs          文档列表
	 * @param serializeNull 是否输出值为null的字段
	 * @return json数组字符串
	 */
	public static String docs2Json(List<Document> docs, boolean serializeNull) {
		StringBuilder jsonStr = new StringBuilder("[");
		for (Document doc : docs) {
			if (jsonStr.length() > 1) {
				jsonStr.append(",");
			}
			jsonStr.append(doc2Json(doc, serializeNull));
		}
		return jsonStr.append("]").toString();
	}

	/**
	 * 把json字符串转为Document, 空字符串返回空文档
	 *
	 * @param jsonStr json字符串
	 * @return 文档
	 */
	public static Document json2doc(String jsonStr) {
		if (StringUtils.isBlank(jsonStr)) {
			return new Document();
		}
		return Document.parse(jsonStr);
	}

	/**
	 * 把json数组字符串转为Document列表, 空字符串返回空列表
	 *
	 * @param jsonStr json数组字符串, 例如 [{"a":1},{"b":2}]
	 * @return 文档列表
	 */
	@SuppressWarnings("unchecked")
	public static List<Document> jsonArray2docs(String jsonStr) {
		if (StringUtils.isBlank(jsonStr)) {
			return new ArrayList<Document>();
		}
		Document doc = Document.parse("{\"" + ARRAY_KEY + "\":" + jsonStr + "}");
		return (List<Document>) doc.get(ARRAY_KEY);
	}

	/**
	 * 把json对象字符串转为key-value的map, 值都转为字符串(对象或数组的值保留为json字符串), 空字符串返回空map
	 *
	 * @param jsonStr json字符串
	 * @return 按json中的顺序排列的map
	 */
	public static HashMap<String, String> json2map(String jsonStr) {
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(jsonStr)) {
			return map;
		}
		JSONObject jsonObj = JSON.parseObject(jsonStr, Feature.OrderedField);
		for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
			Object value = entry.getValue();
			map.put(entry.getKey(), value == null ? null : value.toString());
		}
		return map;
	}

	/**
	 * 把map转为json字符串
	 *
	 * @param map map
	 * @return json字符串
	 */
	public static String map2json(Map<String, ?> map) {
		return JSON.toJSONString(map);
	}

	/**
	 * 把map列表转为json数组字符串
	 *
	 * @param list map列表
	 * @return json数组字符串
	 */
	public static String list2json(List<? extends Map<String, ?>> list) {
		return JSON.toJSONString(list);
	}

	/**
	 * 把set转为json数组字符串
	 *
	 * @param set 集合
	 * @return json数组字符串
	 */
	public static String set2json(Set<?> set) {
		return JSON.toJSONString(set);
	}

	/**
	 * json转xml, 结果没有xml声明也没有统一的根元素, 例如 {"a":1,"b":2} 转为 &lt;a&gt;1&lt;/a&gt;&lt;b&gt;2&lt;/b&gt;,
	 * 调用者自行加上根元素
	 *
	 * @param jsonStr json对象字符串
	 * @return xml片段
	 */
	public static String json2xml(String jsonStr) {
		return XML.toString(new org.json.JSONObject(jsonStr));
	}

	/**
	 * xml转json
	 *
	 * @param xmlStr xml字符串
	 * @return json字符串
	 */
	public static String xml2json(String xmlStr) {
		return XmlUtil.XmlToJson(xmlStr);
	}

	/**
	 * 生成Bean转json的特性: 不受全局默认特性影响, 只由serializeNull决定是否输出null值
	 */
	private static int getGenerateFeatures(boolean serializeNull) {
		int features = JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.WriteMapNullValue.getMask();
		if (serializeNull) {
			features |= SerializerFeature.WriteMapNullValue.getMask();
		}
		return features;
	}

	/**
	 * 复制文档并去掉各层中值为null的字段, 原文档不变
	 */
	private static Document removeNullFields(Map<String, ?> map) {
		Document newDoc = new Document();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				newDoc.put(entry.getKey(), removeNullValue(value));
			}
		}
		return newDoc;
	}

	/**
	 * 对文档或列表中的文档去掉值为null的字段, 其他值原样返回
	 */
	@SuppressWarnings("unchecked")
	private static Object removeNullValue(Object value) {
		if (value instanceof Map) {
			return removeNullFields((Map<String, ?>) value);
		}
		if (value instanceof List) {
			List<Object> newList = new ArrayList<Object>();
			for (Object item : (List<Object>) value) {
				newList.add(item == null ? null : removeNullValue(item));
			}
			return newList;
		}
		return value;
	}
}
