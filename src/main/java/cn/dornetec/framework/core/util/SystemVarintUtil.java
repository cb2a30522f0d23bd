/*
 * Replaces ${name} placeholders in a string. replaceStringParams scans left to right: a name
 * starting with $ is resolved by getSystemVarValue from the login context, config or a new id, and
 * any other name by getPathValue against the BSON Document, with valueToString rendering the
 * result. replaceDocumentParams adds a whole-string path lookup for strings that start with / and
 * hold no placeholder. replaceSqlParams turns on RdbUtil.formatSqlValue for each substituted
 * value. Scanning resumes after each closing brace, so substituted text is never scanned again and
 * placeholders do not nest.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.model.P_OrgPersonContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 字符串中${xxx}变量的替换工具。
 * <pre>
 * ${字段名}    取参数文档中的值,字段名可以是以.或/分隔的路径,如 ${data.id}
 * ${$系统变量} 取系统变量的值:
 *      $id            新的文档id
 *      $userId        当前登录人ID
 *      $userName      当前登录人姓名
 *      $roleCode      当前登录人的角色编码(多个用逗号分开)
 *      $deptCode      当前登录人部门编码
 *      $permissionId  当前登录人的权限编码(多个用逗号分开)
 *      $config.xxx    配置项xxx的值
 *      $xxx           其他名称取配置项xxx的值,如 ${$openapi.server}
 * </pre>
 * 参数文档中没有的变量替换为空字符串
 */
public class SystemVarintUtil {

	/**
	 * The end marker is a single brace, so the first } after ${ closes the name: ${a}b} gives the
	 * name a and leaves b} as text.
	 */
	private static final String START_CODE = "${";
	private static final String END_CODE = "}";

	/**
	 * 用文档中的值替换字符串中的变量。
	 * 字符串中没有变量而以/开头时,作为路径取文档中的值,如 /data/id;其他字符串原样返回
	 * 
	 * @param str 含变量的字符串
	 * @param doc 变量值所在的文档
	 * @return 替换后的字符串
	 */
	public static String replaceDocumentParams(String str, Document doc) {
		if (str == null) {
			return null;
		}
		// With doc {data:{id:5}}, "/data/id" returns "5". A string that has both a leading / and a
		// ${ takes the replacement path instead.
		if (!str.contains(START_CODE) && str.startsWith("/")) {
			return valueToString(getPathValue(doc, str));
		}
		// Document strings never get SQL quoting; only replaceSqlParams passes true.
		return replaceStringParams(str, doc, false);
	}

	/**
	 * 替换SQL语句中的${xxx}变量,变量值中的单引号会被转义
	 * 
	 * @param sql SQL语句
	 * @param doc 变量值所在的文档
	 * @return 替换后的SQL
	 */
	public static String replaceSqlParams(String sql, Document doc) {
		return replaceStringParams(sql, doc, true);
	}

	/**
	 * 替换字符串中的${xxx}变量
	 * 
	 * @param str 含变量的字符串
	 * @param doc 变量值所在的文档
	 * @param sqlEncode 是否把变量值作为SQL值转义(单引号转为两个单引号)
	 * @return 替换后的字符串
	 */
	public static String replaceStringParams(String str, Document doc, boolean sqlEncode) {
		// A string with no ${ is returned as the same instance, stray } included.
		if (str == null || !str.contains(START_CODE)) {
			return str;
		}
		StringBuilder result = new StringBuilder(str.length());
		int pos = 0;
		int spos = str.indexOf(START_CODE);
		while (spos != -1) {
			// The search starts after the opening marker, so "a${x}b" gives spos 1, epos 4 and the
			// name x. For "${}" the name is empty and resolves to "".
			int epos = str.indexOf(END_CODE, spos + START_CODE.length());
			// An unterminated ${ stops the loop, and the text from pos onward, that ${ included,
			// is copied unchanged by the final append.
			if (epos == -1) {
				break;
			}
			String fdName = str.substring(spos + START_CODE.length(), epos);
			String fdValue;
			if (fdName.startsWith("$")) {
				fdValue = getSystemVarValue(fdName);
			} else {
				fdValue = valueToString(getPathValue(doc, fdName));
			}
			// Quoting is applied to every substituted value, system variables included, but never
			// to the literal text around the placeholders.
			if (sqlEncode) {
				fdValue = RdbUtil.formatSqlValue(fdValue);
			}
			// This copies the literal text between the end of the previous placeholder and the
			// start of this one.
			result.append(str, pos, spos);
			result.append(fdValue);
			// The next search starts just past the brace, in the original string, not in the text
			// built so far.
			pos = epos + END_CODE.length();
			spos = str.indexOf(START_CODE, pos);
		}
		result.append(str.substring(pos));
		return result.toString();
	}

	/**
	 * 获取系统变量的值
	 */
	private static String getSystemVarValue(String fdName) {
		String value;
		// Only this prefix is matched case-sensitively; the names below use equalsIgnoreCase. So
		// $USERID matches $userId, but $Config.x falls through to the last branch and looks up the
		// key Config.x.
		if (fdName.startsWith("$config.")) {
			value = ConfigUtil.getConfig(fdName.substring("$config.".length()));
		} else if (fdName.equalsIgnoreCase("$id")) {
			// This is called once per occurrence, so two ${$id} in one string make two separate
			// calls.
			value = DocumentUtil.getNewDocumentId();
		} else if (fdName.equalsIgnoreCase("$userId")) {
			value = AppContext.getUserId();
		} else if (fdName.equalsIgnoreCase("$userName")) {
			value = AppContext.getUserName();
		} else if (fdName.equalsIgnoreCase("$roleCode")) {
			P_OrgPersonContext userContext = AppContext.getUserContext();
			// With no login context the value is "". A null from join is turned into "" by the
			// return below.
			value = userContext == null ? "" : StringUtils.join(userContext.getRolesCode(), ",");
		} else if (fdName.equalsIgnoreCase("$deptCode")) {
			P_OrgPersonContext userContext = AppContext.getUserContext();
			value = userContext == null ? "" : userContext.getDepartmentCode();
		} else if (fdName.equalsIgnoreCase("$permissionId")) {
			P_OrgPersonContext userContext = AppContext.getUserContext();
			value = userContext == null ? "" : StringUtils.join(userContext.getPermissionId(), ",");
		} else {
			// Only the leading $ is removed, e.g. $openapi.server looks up the config key
			// openapi.server.
			value = ConfigUtil.getConfig(fdName.substring(1));
		}
		// A null from any branch becomes "", so callers never get null back.
		return value == null ? "" : value;
	}

	/**
	 * 按路径取文档中的值,路径以.或/分隔,如 data.id、/data/id,路径中的数字可作为数组下标
	 */
	private static Object getPathValue(Document doc, String path) {
		if (doc == null || StringUtils.isBlank(path)) {
			return null;
		}
		// An exact key is tried first, so with {"data.id":1, data:{id:2}} the path data.id gives
		// 1.
		if (doc.containsKey(path)) {
			return doc.get(path);
		}
		Object value = doc;
		// Split treats each . and / as a separator and runs of them as one, so "/data/id" gives
		// [data, id].
		for (String key : StringUtils.split(path, "./")) {
			// A nested Document is a Map, so this branch walks embedded documents as well as plain
			// maps.
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(key);
			} else if (value instanceof List && StringUtils.isNumeric(key)) {
				List<?> list = (List<?>) value;
				int index = Integer.parseInt(key);
				// An index past the end gives null instead of an exception.
				value = index < list.size() ? list.get(index) : null;
			} else {
				return null;
			}
			// The walk stops at the first missing step, e.g. a.b.c returns null as soon as a.b is
			// absent.
			if (value == null) {
				return null;
			}
		}
		return value;
	}

	/**
	 * Turns a resolved value into the text that is inserted; null becomes "".
	 */
	private static String valueToString(Object value) {
		if (value == null) {
			return "";
		}
		// A Document is written as JSON, not in the Document{{...}} form that toString gives.
		// Other maps and lists still use toString.
		if (value instanceof Document) {
			return ((Document) value).toJson();
		}
		return value.toString();
	}
}
