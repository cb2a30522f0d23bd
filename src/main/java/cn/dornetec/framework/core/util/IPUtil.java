/*
 * Checks a client IP against an allow list. An empty list allows everyone, and a missing IP falls
 * back to the current request's remote address. Each list entry is tried in turn as "*", as an
 * exact string, or as a dot-segment pattern.
 */
package cn.dornetec.framework.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * IP访问控制工具类
 */
public class IPUtil {

	/**
	 * 检测IP是否在允许的IP清单中
	 * <pre>
	 * 清单中多个IP用逗号、分号或换行分隔,每一项可以是:
	 * 完整IP,如 192.168.1.10
	 * 带*通配符的IP,如 192.168.1.* 或 *(全部允许)
	 * </pre>
	 * 
	 * @param allowIps 允许的IP清单,为空时不限制
	 * @param ip 要检测的IP,为空时取当前请求的客户端IP
	 * @return true-允许访问 false-不允许
	 */
	public static boolean checkIpStrategy(String allowIps, String ip) {
		if (StringUtils.isBlank(allowIps)) {
			return true;
		}
		if (StringUtils.isBlank(ip)) {
			ip = RequestUtil.getRemoteAddr();
		}
		// If no address can be found, access is denied rather than allowed.
		if (StringUtils.isBlank(ip)) {
			return false;
		}
		ip = ip.trim();
		// Each character is a separator and empty tokens are dropped, so "a,,b" gives two entries.
		String[] ipArray = StringUtils.split(allowIps, ",;\r\n");
		for (String allowIp : ipArray) {
			allowIp = allowIp.trim();
			if (allowIp.length() == 0) {
				continue;
			}
			if (allowIp.equals("*") || allowIp.equals(ip)) {
				return true;
			}
			if (allowIp.contains("*") && matchWildcard(allowIp, ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按段匹配带*的IP,如 192.168.*.* 匹配 192.168.3.20
	 */
	private static boolean matchWildcard(String allowIp, String ip) {
		String[] allowParts = StringUtils.split(allowIp, ".");
		String[] ipParts = StringUtils.split(ip, ".");
		// Segment counts must match, so "192.168.*" does not match 192.168.1.5. A "*" stands only
		// for one whole segment, so "19*" never matches "192".
		if (allowParts.length != ipParts.length) {
			return false;
		}
		for (int i = 0; i < allowParts.length; i++) {
			if (!allowParts[i].equals("*") && !allowParts[i].equals(ipParts[i])) {
				return false;
			}
		}
		return true;
	}
}
