/*
 * Turns a throwable into its full stack-trace text and writes it to the platform log with an
 * "Exception::" prefix. When the current thread already has an AppContext context, the throwable's
 * short toString is also added to that context's exception log. debug only forwards to log while
 * AppContext debug mode is on.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常处理工具类:异常堆栈写入平台日志,并记入当前请求线程的异常日志(APIAccessAndExceptionLog保存访问日志时读取)
 */
public class ExceptionUtil {

	/**
	 * 记录异常的堆栈信息
	 * 
	 * @param e
	 */
	public static void log(Throwable e) {
		if (e == null) {
			return;
		}
		String msg = exception2String(e);
		LogUtil.info("Exception::" + msg);
		// 只记入已有的线程上下文(请求线程),不为后台线程新建上下文
		if (AppContext.getThreadLocalContext().get() != null) {
			AppContext.addExceptionLog(e.toString());
		}
	}

	/**
	 * 调试模式下才记录异常的堆栈信息
	 * 
	 * @param e
	 */
	public static void debug(Throwable e) {
		if (AppContext.getDebug()) {
			log(e);
		}
	}

	/**
	 * 获取异常的完整堆栈字符串
	 * 
	 * @param e
	 * @return
	 */
	public static String exception2String(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace also prints any "Caused by" chains. The flush pushes buffered text into
		// the StringWriter before it is read.
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
