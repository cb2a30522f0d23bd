package cn.dornetec.framework.core.util;

/**
 * 平台后台日志工具。
 * 本工程不含授权(SN)数据的解析,logTempalteSN保持为空
 */
public class LogBackUtil {

	/**
	 * 当前保存的SN内容,由LogUtil.showInfo设置
	 */
	public static String logTempalteSN = null;

	/**
	 * 获取SN对应的日志内容。本工程不解析SN,始终返回null
	 * 
	 * @param sn
	 * @return
	 */
	public static String getLogBody(String sn) {
		return null;
	}

	/**
	 * 写入一条平台信息日志
	 * 
	 * @param msg
	 */
	public static void logInfo(String msg) {
		LogUtil.info(msg);
	}
}
