/*
 * Converts YAML text to a JSON string by loading it with SnakeYAML into maps, lists and scalars
 * and serialising the result with fastjson.
 */
package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * YAML工具类
 */
public class YamlUtil {

	/**
	 * yaml转json, 例如OpenAPI(Swagger)的yaml文档; 数字类型的key(如响应码 200)输出为字符串
	 *
	 * @param yamlStr yaml字符串
	 * @return json字符串
	 */
	public static String yaml2json(String yamlStr) {
		// SafeConstructor只构造基本类型、Map与List, 不会按yaml中的标签创建任意Java对象
		Yaml yaml = new Yaml(new SafeConstructor());
		// An empty document loads as null, which fastjson writes as the text null.
		Object obj = yaml.load(yamlStr);
		return JSON.toJSONString(obj, SerializerFeature.WriteNonStringKeyAsString);
	}
}
