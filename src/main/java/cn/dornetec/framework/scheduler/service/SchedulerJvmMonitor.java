/*
 * Takes one scheduled sample of host physical memory and one of JVM thread counts, and stores each
 * as its own row through the sampling DAO. samplingJvmInfo runs the memory sample first and the
 * thread sample second. Each sample builds a fresh entry tagged with a type ("RAM" or "THREAD"),
 * the current server id and a minute-resolution timestamp, so one run yields two rows under the
 * same minute. The DAO field is not assigned in this class and must be injected before
 * samplingJvmInfo is called.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.scheduler.dao.IJvmMonitorSamplingDataDao;
import cn.dornetec.framework.scheduler.model.P_JvmMonitorSamplingEntry;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

/**
 * 定时任务Bean，id为：SchedulerJvmMonitor
 */
@BeanConfig(appId = "core", beanId = "SchedulerJvmMonitor", beanName = "JVM监控定时采样内存及线程数据", beanType = "Scheduler", autowired = true, singleton = true, hotMode = true)
public class SchedulerJvmMonitor {

    /**
     * Target of both saves; it stays null unless the container injects it.
     */
    private IJvmMonitorSamplingDataDao jvmMonitorSamplingDataDao;

    /**
     * 定时采样Jvm信息
     *
     * @throws Exception
     */
    public void samplingJvmInfo() throws Exception {
        // An exception from the memory sample propagates out, so the thread sample is skipped for
        // that run.
        this.samplingRam();

        this.samplingThread();
    }

    private void samplingRam() throws Exception {
        // Divisor from bytes to whole megabytes; integer division truncates, e.g. 1,572,864 bytes
        // becomes 1.
        long MB = 1024 * 1024;

        OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();

        long totalPhysicalMemory = JvmMonitor.getLongFromOperatingSystem(system, "getTotalPhysicalMemorySize");
        long freePhysicalMemory = JvmMonitor.getLongFromOperatingSystem(system, "getFreePhysicalMemorySize");
        long buf;
        // Used memory is taken as total minus free in bytes before conversion, so its MB value can
        // differ by one from total MB minus free MB, e.g. 3.4 MB total and 1.6 MB free gives used
        // 1 but 3 minus 1 is 2.
        buf = totalPhysicalMemory - freePhysicalMemory;

        // 保存收集数据到数据库
        P_JvmMonitorSamplingEntry jvmMonitorSamplingEntry = new P_JvmMonitorSamplingEntry();
        jvmMonitorSamplingEntry.setType("RAM");
        jvmMonitorSamplingEntry.setServerId(ServerContext.getCurrentServerId());
        jvmMonitorSamplingEntry.setTotalPhysicalMemory(totalPhysicalMemory / MB);
        jvmMonitorSamplingEntry.setUsedPhysicalMemorySize(buf / MB);
        jvmMonitorSamplingEntry.setFreePhysicalMemory(freePhysicalMemory / MB);
        jvmMonitorSamplingEntry.setMinuteTime(DateTimeUtil.getNow("yyyy-MM-dd HH:mm"));

        jvmMonitorSamplingDataDao.save(jvmMonitorSamplingEntry);
    }

    private void samplingThread() throws Exception {
        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        P_JvmMonitorSamplingEntry jvmMonitorSamplingEntry = new P_JvmMonitorSamplingEntry();
        jvmMonitorSamplingEntry.setType("THREAD");
        jvmMonitorSamplingEntry.setServerId(ServerContext.getCurrentServerId());
        // Live thread count, daemon thread count and the peak reported by the thread MXBean at
        // this moment.
        jvmMonitorSamplingEntry.setThreadCount(thread.getThreadCount());
        jvmMonitorSamplingEntry.setDaemonThread(thread.getDaemonThreadCount());
        jvmMonitorSamplingEntry.setPeakThreadCount(thread.getPeakThreadCount());
        jvmMonitorSamplingEntry.setMinuteTime(DateTimeUtil.getNow("yyyy-MM-dd HH:mm"));

        jvmMonitorSamplingDataDao.save(jvmMonitorSamplingEntry);
    }
}
