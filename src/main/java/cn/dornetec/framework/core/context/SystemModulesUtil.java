/*
 * Reports that no system information or module list is available. Callers get null for the
 * information and an empty list for connectors, and then fall back to their own defaults.
 */
package cn.dornetec.framework.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 系统模块信息。
 * 本工程不含授权数据,没有系统信息与模块清单,调用方使用各自的默认值
 */
public class SystemModulesUtil {

	/**
	 * 获取系统信息(如serverNum)。没有授权数据,返回null,调用方使用默认值
	 * 
	 * @return
	 */
	public static HashMap<String, String> getSystemMapInfo() {
		return null;
	}

	/**
	 * 获取可用的链接器模块清单。没有授权数据,返回空列表,表示不过滤链接器应用
	 * 
	 * @return
	 */
	public static List<String> getSystemConnector() {
		// A new list is made on each call, so a caller that modifies it affects no other caller.
		return new ArrayList<String>();
	}
}
