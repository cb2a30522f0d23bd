package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 平台通用工具类:md5、base64、url编码、随机数、字符串拆分、流读取、参数类型转换、服务器标识及平台数据安装检测
 */
public class CommonUtil {

	/**
	 * 判断平台数据是否已安装时统计的集合,初始化数据包中必定包含应用配置数据
	 */
	private static final String INITDATA_FLAG_TABLE = "P_ApplicationConfig";

	/**
	 * 平台数据安装后不会再变回未安装,所以只缓存true值;false值每次都重新检测,
	 * 这样启动时导入数据包后(ServletInitApplication.init)可以立即得到true
	 */
	private static volatile boolean systemInitDataFlag = false;

	/**
	 * 当前服务器标识,首次获取时计算后缓存
	 */
	private static String systemUUID = null;

	/**
	 * 字符串的md5值(utf-8编码),返回32位小写16进制字符串,用户密码以此值存储与比较
	 * 
	 * @param str
	 * @return
	 */
	public static String md5(String str) {
		return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 字符串按utf-8进行base64编码
	 * 
	 * @param str
	 * @return
	 */
	public static String enBase64(String str) {
		if (str == null) {
			return "";
		}
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * base64解码为utf-8字符串,同时接受标准与url安全两种字符集,忽略非base64字符
	 * (如jwt token中的"."),所以可以直接解出token头部的内容
	 * 
	 * @param str
	 * @return
	 */
	public static String unBase64(String str) {
		if (StringUtils.isBlank(str)) {
			return "";
		}
		byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(str);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * 按utf-8进行url编码,null值原样返回
	 * 
	 * @param str
	 * @return
	 */
	public static String encodeUtf8(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ExceptionUtil.log(e);
			return str;
		}
	}

	/**
	 * 按RFC3986进行百分号编码(空格为%20,*为%2A,~不编码),用于阿里云等接口的签名
	 * 
	 * @param str
	 * @return
	 */
	public static String percentEncode(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			ExceptionUtil.log(e);
			return str;
		}
	}

	/**
	 * 获取min(包含)到max(不包含)之间的随机整数,max不大于min时返回min
	 * 如:getRandom(0,list.size())可直接作为list的下标
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public static int getRandom(int min, int max) {
		if (max <= min) {
			return min;
		}
		return ThreadLocalRandom.current().nextInt(min, max);
	}

	/**
	 * 按逗号拆分字符串为列表
	 * 
	 * @param str
	 * @return
	 */
	public static List<String> splitAsList(String str) {
		return splitAsList(str, ",");
	}

	/**
	 * 按指定分隔符拆分字符串为列表,每项去除前后空格,空项不加入;空字符串返回空列表。
	 * 返回的是新的ArrayList,调用方可以修改
	 * 
	 * @param str
	 * @param separator
	 * @return
	 */
	public static List<String> splitAsList(String str, String separator) {
		List<String> list = new ArrayList<String>();
		if (StringUtils.isBlank(str)) {
			return list;
		}
		for (String item : StringUtils.splitByWholeSeparator(str, separator)) {
			item = item.trim();
			if (item.length() > 0) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 按逗号拆分字符串为不重复的集合(保持原有顺序)
	 * 
	 * @param str
	 * @return
	 */
	public static Set<String> splitAsSet(String str) {
		return new LinkedHashSet<String>(splitAsList(str, ","));
	}

	/**
	 * 两个列表是否有相同的成员
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static boolean hasCommonMembers(List<String> list1, List<String> list2) {
		if (list1 == null || list2 == null) {
			return false;
		}
		return !Collections.disjoint(list1, list2);
	}

	/**
	 * 读取输入流的全部字节
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static byte[] inputStream2byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		return out.toByteArray();
	}

	/**
	 * 按指定字符集读取输入流为字符串,读取后关闭输入流
	 * 
	 * @param in
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static String streamToString(InputStream in, String charset) throws IOException {
		try {
			return IOUtils.toString(in, charset);
		} finally {
			in.close();
		}
	}

	/**
	 * 把字符串转换为指定类型(类的简单名称,如int、Integer、String)的值,用于给Java方法的基本类型参数传值。
	 * 空值时基本类型返回默认值(0、false),包装类型返回null,String原样返回
	 * 
	 * @param objectType
	 * @param value
	 * @return
	 */
	public static Object getValueByObjectType(String objectType, String value) {
		boolean blank = StringUtils.isBlank(value);
		switch (objectType) {
		case "String":
			return value;
		case "int":
			return blank ? 0 : Integer.parseInt(value.trim());
		case "Integer":
			return blank ? null : Integer.valueOf(value.trim());
		case "long":
			return blank ? 0L : Long.parseLong(value.trim());
		case "Long":
			return blank ? null : Long.valueOf(value.trim());
		case "double":
			return blank ? 0D : Double.parseDouble(value.trim());
		case "Double":
			return blank ? null : Double.valueOf(value.trim());
		case "float":
			return blank ? 0F : Float.parseFloat(value.trim());
		case "Float":
			return blank ? null : Float.valueOf(value.trim());
		case "short":
			return blank ? (short) 0 : Short.parseShort(value.trim());
		case "Short":
			return blank ? null : Short.valueOf(value.trim());
		case "byte":
			return blank ? (byte) 0 : Byte.parseByte(value.trim());
		case "Byte":
			return blank ? null : Byte.valueOf(value.trim());
		case "boolean":
			return blank ? false : Boolean.parseBoolean(value.trim());
		case "Boolean":
			return blank ? null : Boolean.valueOf(value.trim());
		case "char":
			return StringUtils.isEmpty(value) ? '\u0000' : value.charAt(0);
		case "Character":
			return StringUtils.isEmpty(value) ? null : value.charAt(0);
		case "BigDecimal":
			return blank ? null : new BigDecimal(value.trim());
		default:
			return value;
		}
	}

	/**
	 * 获取当前服务器的标识:由主机名与所有物理网卡的MAC地址计算出的md5值(大写),同一台服务器每次得到相同的值
	 * 
	 * @return
	 */
	public static synchronized String getSystemUUID() {
		if (systemUUID != null) {
			return systemUUID;
		}
		List<String> parts = new ArrayList<String>();
		try {
			parts.add(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			LogUtil.info("获取主机名时出错:" + e.getMessage());
		}
		List<String> macs = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(String.format("%02X", b));
				}
				macs.add(sb.toString());
			}
		} catch (Exception e) {
			LogUtil.info("获取网卡地址时出错:" + e.getMessage());
		}
		// 网卡枚举的顺序不固定,排序后结果才稳定
		Collections.sort(macs);
		parts.addAll(macs);
		systemUUID = md5(StringUtils.join(parts, ",")).toUpperCase();
		return systemUUID;
	}

	/**
	 * 平台数据是否已经安装:平台数据库中已有Java Bean配置数据(P_BeanConfig)即为已安装。
	 * 数据在MongoDB、Json文件或关系数据库中时都通过MongoUtil统计;检测出错(如数据库未连接)时返回false
	 * 
	 * @return
	 */
	public static boolean getSystemInitDataFlag() {
		if (systemInitDataFlag) {
			return true;
		}
		try {
			int count = MongoUtil.getCount(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), INITDATA_FLAG_TABLE));
			if (count > 0) {
				systemInitDataFlag = true;
			}
		} catch (Exception e) {
			LogUtil.info("检测平台数据是否已安装时出错:" + e.getMessage());
		}
		return systemInitDataFlag;
	}
}
