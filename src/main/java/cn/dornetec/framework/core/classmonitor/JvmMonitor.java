/*
 * Gathers JVM and operating system metrics from the java.lang.management beans into BSON
 * Documents, and runs a rate-limited forced garbage collection. getJvmInfo builds one Document
 * from seven private collectors, and each collector queries its bean again on every call. Byte
 * counts are turned into whole megabytes by integer division with MB and get an "M" suffix.
 * SystemGCForCurrentServer keeps the static lastgcTime between calls and reads the heap percentage
 * from getCurrentMemoryUseRate. Physical and swap figures are read by reflection through
 * getLongFromOperatingSystem, and only when isSunOsMBean accepts the bean's class name.
 */
package cn.dornetec.framework.core.classmonitor;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class JvmMonitor {
	/**
	 * Holds the DateTimeUtil.getNow() value from the last check. It is compared as text against a
	 * "yyyy-MM-dd HH:mm:ss" time, and the empty value means no check has happened yet.
	 */
	static String lastgcTime="";
	/**
	 * Equals 1048576 bytes, so 536870912 bytes divided by MB gives 512.
	 */
	static final long MB = 1024 * 1024;

	// 如果当前内存使用率过高，执行系统gc并向当前服务器发送gc请求（最多每2分钟一次）
	public static void SystemGCForCurrentServer() {
		try {
			// The moment 120 seconds before now marks the edge of the two-minute window.
			Date prvDate = DateTimeUtil.addDateTime(DateTimeUtil.getNow(), Calendar.SECOND, -2 * 60);
			// The check runs when no earlier check exists, or when the time two minutes ago is
			// later than lastgcTime. With a last check at 10:00:00, a call at 10:01:30 compares
			// 09:59:30 and is skipped. A call at 10:02:30 compares 10:00:30 and proceeds.
			if (StringUtils.isBlank(lastgcTime)
					|| DateTimeUtil.startTimeGreaterEndTime(
							DateTimeUtil.formatDateTime(prvDate, "yyyy-MM-dd HH:mm:ss"), lastgcTime)) {
				// The timestamp is set before usage is measured, so a check that finds low usage
				// still starts a new two-minute window.
				lastgcTime = DateTimeUtil.getNow();
				long currentMemoryUseRate = getCurrentMemoryUseRate();
				// The threshold comes from systemgc.maxmemory and defaults to 40. The test is
				// strictly greater, so exactly 40% does not trigger. A non-numeric setting throws
				// NumberFormatException, which the outer catch handles.
				if (currentMemoryUseRate > Integer.parseInt(ConfigUtil.getConfig("systemgc.maxmemory", "40"))) {
					System.gc();
					// String.valueOf turns a null host into the text "null" rather than throwing.
					String systemgcUrl = new StringBuilder(String.valueOf(ServerContext.getCurrentServerHost()))
							.append("/rest/discovery/monitor/system/gc").toString();
					LogUtil.info("当前内存使用率为" + currentMemoryUseRate + "%,偿试强制执行内存回收操作:" + systemgcUrl);
					// The request is asynchronous, so this method returns without waiting for it.
					// The callback only logs failures and closes successful responses.
					RestClient.getInstance().addToken(true).setAsync(true).setUrl(systemgcUrl)
							.setCallBack(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									LogUtil.info("内存回收命令发送失败URL:" + call.request().url());
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									// Closing the response releases the okhttp response body and
									// its connection.
									if (response != null)
										response.close();
								}
							}).get();
				}
			}
		} catch (Exception e) {
			// Every exception is printed here and the method returns normally, so callers never
			// see a failure.
			e.printStackTrace();
		}

	}

	/**
	 * JVM java虚拟机监控信息
	 * 
	 * @return JVM java虚拟机监控信息
	 */
	public static Document getJvmInfo() {
		// Keys are stored in insertion order, which fixes the section order of the output.
		Document jvmdoc = new Document();
		jvmdoc.put("SystemInfo", getOperatingSystemInfo());
		jvmdoc.put("CompilationInfo", getCompilationInfo());
		jvmdoc.put("ClassLoadingInfo", getClassLoadingInfo());
		jvmdoc.put("RuntimeInfo", getRuntimeInfo());
		jvmdoc.put("MemoryInfo", getMemoryInfo());
		jvmdoc.put("MemoryPoolInfo", getMemoryPoolInfo());
		jvmdoc.put("ThreadInfo", getThreadInfo());
		return jvmdoc;
	}

	/**
	 * 获取操作系统信息
	 * 
	 * @return 操作系统描述信息
	 */
	private static Document getOperatingSystemInfo() {
		Document doc = new Document();
		OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
		doc.put("操作系统名称", system.getName());
		doc.put("系统版本", system.getVersion());
		doc.put("操作系统可用内核数", system.getAvailableProcessors());
		// When the class name does not match, the physical and swap keys are left out completely.
		if (isSunOsMBean(system)) {

			long totalPhysicalMemory = getLongFromOperatingSystem(system, "getTotalPhysicalMemorySize");
			long freePhysicalMemory = getLongFromOperatingSystem(system, "getFreePhysicalMemorySize");
			// Used memory is derived from the two readings, for example 16384M total minus 4096M
			// free gives 12288M used.
			long usedPhysicalMemorySize = totalPhysicalMemory - freePhysicalMemory;
			doc.put("总物理内存(M)", totalPhysicalMemory / MB + "M");
			doc.put("已用物理内存(M)", usedPhysicalMemorySize / MB + "M");
			doc.put("剩余物理内存(M)", freePhysicalMemory / MB + "M");

			long totalSwapSpaceSize = getLongFromOperatingSystem(system, "getTotalSwapSpaceSize");
			long freeSwapSpaceSize = getLongFromOperatingSystem(system, "getFreeSwapSpaceSize");
			long usedSwapSpaceSize = totalSwapSpaceSize - freeSwapSpaceSize;
			doc.put("总交换空间(M)", totalSwapSpaceSize / MB + "M");
			doc.put("已用交换空间(M)", usedSwapSpaceSize / MB + "M");
			doc.put("剩余交换空间(M)", freeSwapSpaceSize / MB + "M");
		}
		return doc;
	}

	public static long getLongFromOperatingSystem(OperatingSystemMXBean operatingSystem, String methodName) {
		try {
			// Looks up a public no-argument method by name on the bean's runtime class, because
			// these getters are not declared on the OperatingSystemMXBean interface.
			Method method = operatingSystem.getClass().getMethod(methodName, (Class<?>[]) null);
			// Without this, calling a public method through a non-public implementing class can
			// fail with IllegalAccessException.
			method.setAccessible(true);
			// The result is cast to Long and unboxed, so the named method must return a long
			// value.
			return (Long) method.invoke(operatingSystem, (Object[]) null);
		} catch (InvocationTargetException e) {
			// Errors and RuntimeExceptions thrown by the invoked method are rethrown unchanged.
			// Checked causes are wrapped in IllegalStateException, and an unknown method name
			// becomes IllegalArgumentException.
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 获取编译程序信息
	 * 
	 * @return 编译程序信息
	 */
	private static Document getCompilationInfo() {
		Document doc = new Document();
		CompilationMXBean compilation = ManagementFactory.getCompilationMXBean();
		doc.put("编译器名称", compilation.getName());
		// The total is added only when the JVM supports compilation time monitoring, otherwise the
		// key is missing.
		if (compilation.isCompilationTimeMonitoringSupported()) {
			doc.put("总编译时间", compilation.getTotalCompilationTime() + "秒");
		}
		return doc;
	}

	/**
	 * 获取类加载相关信息
	 * 
	 * @return 类加载相关信息
	 */
	private static Document getClassLoadingInfo() {
		Document doc = new Document();
		ClassLoadingMXBean classLoad = ManagementFactory.getClassLoadingMXBean();
		doc.put("已加载类总数", classLoad.getTotalLoadedClassCount());
		doc.put("已加载当前类", classLoad.getLoadedClassCount());
		doc.put("已卸载类总数", classLoad.getUnloadedClassCount());
		return doc;
	}

	/**
	 * 获取运行时参数信息
	 * 
	 * @return 运行时参数信息
	 */
	private static Document getRuntimeInfo() {
		Document doc = new Document();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// Keeps the text before the first "@", or the whole name if it contains no "@".
		doc.put("进程PID", runtime.getName().split("@")[0]);
		doc.put("JVM版本", runtime.getSpecVersion());
		doc.put("JVM启动时间(毫秒)", runtime.getStartTime());
		doc.put("JVM正常运行时间(毫秒)", runtime.getUptime());
		doc.put("JVM名称", runtime.getVmName());
		List<String> args = runtime.getInputArguments();
		if (args != null && !args.isEmpty()) {
			// Every argument is followed by a comma, so ["-Xmx1g","-Xms512m"] becomes
			// "-Xmx1g,-Xms512m,". The key is left out when there are no arguments.
			String argsValue = "";
			for (String arg : args) {
				argsValue = argsValue + arg + ",";
			}
			doc.put("JVM配置参数", argsValue);
		}
		return doc;
	}

	/**
	 * 获取堆内存相关信息
	 * 
	 * @return 堆内存相关信息
	 */
	private static Document getMemoryInfo() {
		Document doc = new Document();
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		MemoryUsage headMemory = memory.getHeapMemoryUsage();
		doc.put("Head堆内存初始(M)", headMemory.getInit() / MB + "M");
		doc.put("Head堆内存最大上限(M)", headMemory.getMax() / MB + "M");
		doc.put("Head堆内存当前已使用的内存(M)", headMemory.getUsed() / MB + "M");
		doc.put("Head堆内存已提交申请的内存(M)", headMemory.getCommitted() / MB + "M");
		// Integer percentage: 300M used of a 1000M maximum gives 30%.
		doc.put("Head堆内存当前使用率", headMemory.getUsed() * 100 / headMemory.getMax() + "%");
		MemoryUsage nonheadMemory = memory.getNonHeapMemoryUsage();
		doc.put("NonHead非堆内存初始(M)", nonheadMemory.getInit() / MB + "M");
		doc.put("NonHead非堆内存最大上限(M)", nonheadMemory.getMax() / MB + "M");
		doc.put("NonHead非堆内存当前已使用(M)", nonheadMemory.getUsed() / MB + "M");
		doc.put("NonHead非堆内存提交申请的内存(M)", nonheadMemory.getCommitted() / MB + "M");
		// A non-positive maximum means the limit is undefined, so the text "未定义" is stored instead
		// of dividing.
		doc.put("NonHead非堆内存当前使用率", nonheadMemory.getMax() > 0
				? nonheadMemory.getUsed() * 100 / nonheadMemory.getMax() + "%" : "未定义");
		return doc;
	}

	/**
	 * 获取当前内存使用率
	 * 
	 * @return 获取当前内存使用率
	 */
	public static long getCurrentMemoryUseRate() {
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		MemoryUsage headMemory = memory.getHeapMemoryUsage();
		// Uses the same heap formula as getMemoryInfo and feeds the threshold test in
		// SystemGCForCurrentServer.
		return headMemory.getUsed() * 100 / headMemory.getMax();
	}

	/**
	 * 获取内存池信息
	 * 
	 * @return 内存池信息
	 */
	private static List<Document> getMemoryPoolInfo() {
		final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		List<Document> docs = new ArrayList<Document>();
		// With no pools, the empty list is returned.
		if (pools != null && !pools.isEmpty()) {
			for (MemoryPoolMXBean pool : pools) {
				Document mdoc = new Document();
				mdoc.put("内存区名称", pool.getName());
				mdoc.put("所属内存管理者", Arrays.deepToString(pool.getMemoryManagerNames()));
				mdoc.put("所属内存管理器名称", pool.getObjectName().toString());
				// getUsage is called again for each key, so the figures in one entry can come from
				// slightly different moments.
				mdoc.put("内存最大(上限)(M)", pool.getUsage().getMax() / MB + "M");
				mdoc.put("已用内存大小(M)", pool.getUsage().getUsed() / MB + "M");
				mdoc.put("已提交申请的内存(M)", pool.getUsage().getCommitted() / MB + "M");
				// Same guard as the non-heap rate, for pools that have no defined maximum.
				mdoc.put("当前已使用率", pool.getUsage().getMax() > 0
						? pool.getUsage().getUsed() * 100 / pool.getUsage().getMax() + "%" : "未定义");
				docs.add(mdoc);
			}
			return docs;
		}
		return docs;
	}

	/**
	 * 获取活动线程数
	 * 
	 * @return 活动线程数
	 */
	public static int getActiveThreadCount() {
		// 线程数监控管理器
		final ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		// 当前活动的线程总数（包括守护线程和非守护线程）
		return thread.getThreadCount();
	}

	/**
	 * 获取线程信息
	 * 
	 * @return 线程信息
	 */
	private static Document getThreadInfo() {
		Document doc = new Document();
		final ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		// 当前活动的线程总数（包括守护线程和非守护线程）
		doc.put("当前活动的线程总数", thread.getThreadCount());
		// 该JVM已经创建且当前仍处于活动状态的线程总数的峰值
		doc.put("线程活动峰值", thread.getPeakThreadCount());
		// 返回自从JVM开启或重置峰值以后一共启动过的线程总数（被创建并执行过的线程总数）
		doc.put("线程总数(被创建并执行过的线程总数)", thread.getTotalStartedThreadCount());
		// 当前仍活动的守护线程总数
		doc.put("当前仍活动的守护线程(daemonThread)总数", thread.getDaemonThreadCount());
		// 返回正在死锁的线程id列表
		long[] deadlockedIds = thread.findDeadlockedThreads();
		List<Document> deadDocs = new ArrayList<Document>();
		// findDeadlockedThreads returns null when no thread is deadlocked, which leaves
		// DeadThreads as an empty list.
		if (deadlockedIds != null && deadlockedIds.length > 0) {
			// 获取死锁线程的详细信息
			ThreadInfo[] deadlockInfos = thread.getThreadInfo(deadlockedIds);
			for (ThreadInfo deadlockInfo : deadlockInfos) { // 遍历对应线程ID的信息
				Document deadDoc = new Document();
				deadDoc.put("threadName", deadlockInfo.getThreadName());
				deadDoc.put("threadState", deadlockInfo.getThreadState().toString());
				deadDoc.put("blockedTime", deadlockInfo.getBlockedTime());
				deadDoc.put("waitedTime", deadlockInfo.getWaitedTime());
				deadDoc.put("stackTrace", Arrays.toString(deadlockInfo.getStackTrace()));
				deadDocs.add(deadDoc);
			}
		}
		doc.put("DeadThreads", deadDocs);
		List<Document> currentDocs = new ArrayList<Document>();
		// The ids are a snapshot, so threads may end before their details are read.
		long[] threadIds = thread.getAllThreadIds(); // 获取所有线程id
		if (threadIds != null && threadIds.length > 0) {
			ThreadInfo[] threadInfos = thread.getThreadInfo(threadIds);
			for (ThreadInfo threadInfo : threadInfos) { // 遍历对应线程ID的信息
				// 线程在获取id后已结束时为null
				if (threadInfo == null) {
					continue;
				}
				Document threadDoc = new Document();
				String threadName = threadInfo.getThreadName();
				threadDoc.put("threadName", threadName);
				threadDoc.put("threadState", threadInfo.getThreadState().toString());
				threadDoc.put("threadId", threadInfo.getThreadId());
				currentDocs.add(threadDoc);
			}
		}
		doc.put("ActiveThreads", currentDocs);
		return doc;
	}

	/**
	 * 判断是否是sun os
	 * 
	 * @param operatingSystem 操作系统MXBean
	 * @return true or false
	 */
	private static boolean isSunOsMBean(OperatingSystemMXBean operatingSystem) {
		// Only these two exact class names are accepted. Subclasses or beans from other vendors do
		// not match.
		final String className = operatingSystem.getClass().getName();
		return "com.sun.management.OperatingSystem".equals(className)
				|| "com.sun.management.UnixOperatingSystem".equals(className);
	}
}
