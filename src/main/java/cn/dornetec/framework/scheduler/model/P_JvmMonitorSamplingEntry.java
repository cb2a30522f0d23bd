/*
 * Holds one sample of a server's memory or thread figures for one minute, mapped by its
 * annotations to P_JvmMonitorSampling in LOGDB over the logClient connection. One class carries
 * both kinds of sample. In a given row, only the fields for its type are filled, and the rest keep
 * the Java default of 0. Accessors store and return numbers as given, with no unit conversion.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: JVM监控的采样数据, 每分钟采样一次
 * type为RAM时记录物理内存(MB), 为THREAD时记录线程数
 */
@DBConn(value="logClient")
@DBName(name="LOGDB")
@Table(name="P_JvmMonitorSampling")
public class P_JvmMonitorSamplingEntry extends BaseEntry {
	/**
	 * 属性说明: 采样类型,RAM或THREAD
	 */
	private String type;
	/**
	 * 属性说明: 服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 采样时间yyyy-MM-dd HH:mm
	 */
	private String minuteTime;
	/**
	 * 属性说明: 物理内存总量(MB)
	 */
	private long totalPhysicalMemory;
	/**
	 * 属性说明: 已使用的物理内存(MB)
	 */
	private long usedPhysicalMemorySize;
	/**
	 * 属性说明: 空闲的物理内存(MB)
	 */
	private long freePhysicalMemory;
	/**
	 * 属性说明: 线程数
	 */
	private int threadCount;
	/**
	 * 属性说明: 守护线程数
	 */
	private int daemonThread;
	/**
	 * 属性说明: 线程数峰值
	 */
	private int peakThreadCount;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	/**
	 * minuteTime is text in a fixed-width, zero-padded pattern, so string order matches time
	 * order. Rows can therefore be ranged by comparing strings, but any other format written here
	 * would break that ordering.
	 */
	public String getMinuteTime() {
		return minuteTime;
	}
	public void setMinuteTime(String minuteTime) {
		this.minuteTime = minuteTime;
	}
	/**
	 * The memory figures are longs in MB, and the setters do no conversion. A byte count must be
	 * divided first: for example, 8589934592 bytes / 1048576 = 8192.
	 */
	public long getTotalPhysicalMemory() {
		return totalPhysicalMemory;
	}
	public void setTotalPhysicalMemory(long totalPhysicalMemory) {
		this.totalPhysicalMemory = totalPhysicalMemory;
	}
	public long getUsedPhysicalMemorySize() {
		return usedPhysicalMemorySize;
	}
	public void setUsedPhysicalMemorySize(long usedPhysicalMemorySize) {
		this.usedPhysicalMemorySize = usedPhysicalMemorySize;
	}
	public long getFreePhysicalMemory() {
		return freePhysicalMemory;
	}
	public void setFreePhysicalMemory(long freePhysicalMemory) {
		this.freePhysicalMemory = freePhysicalMemory;
	}
	/**
	 * The thread counts are plain ints. Nothing here keeps daemonThread at or below threadCount,
	 * or peakThreadCount at or above it.
	 */
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public int getDaemonThread() {
		return daemonThread;
	}
	public void setDaemonThread(int daemonThread) {
		this.daemonThread = daemonThread;
	}
	public int getPeakThreadCount() {
		return peakThreadCount;
	}
	public void setPeakThreadCount(int peakThreadCount) {
		this.peakThreadCount = peakThreadCount;
	}
}
