/*
 * Feeds the one-hour memory and thread charts from stored JVM sampling rows for the current
 * server. Both endpoints follow the same path: fetch the samples tagged RAM or THREAD, collect one
 * value per minute key in a LinkedHashMap, then split that map into parallel date and data lists
 * plus two summary figures. The order in which the DAO returns the samples becomes the chart's
 * order.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.scheduler.dao.IJvmMonitorSamplingDataDao;
import cn.dornetec.framework.scheduler.model.P_JvmMonitorSamplingEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bson.Document;

/**
 * @Description:<p><b>内存及线程使用情况监控API</b> </p>
 */
@BeanConfig(appId = "core", beanId = "RamAndThreadMonitorRest", beanName = "内存及线程使用情况监控API",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true
)
@RestConfig(url = "/rest/core/monitor/charts")
public class RamAndThreadMonitorRest {

    /**
     * Not assigned in this class; it must be set before either endpoint is called.
     */
    private IJvmMonitorSamplingDataDao jvmMonitorSamplingDataDao;

    @RestConfig(configName = "最近一小时内存使用统计",
            method = "GET", url = "/ram"
    )
    public DocAndView ramTotal() throws Exception {
        long totalRam = 0,freePhysicalMemory=0;
        LinkedHashMap<String, Long> values = new LinkedHashMap<>();
        // Passes the type tag RAM, the current server id and 60 to the DAO, and keeps the rows in
        // the order they are returned.
        List<P_JvmMonitorSamplingEntry> samplingEntrys=jvmMonitorSamplingDataDao.listByHourAndTopNum("RAM",ServerContext.getCurrentServerId(), 60);
        for (P_JvmMonitorSamplingEntry samplingEntry:samplingEntrys){
            // totalRam takes the first non-zero total seen, while freePhysicalMemory is
            // overwritten on each pass and ends as the last sample's value; with no samples both
            // stay 0.
            if (totalRam==0){
                totalRam=samplingEntry.getTotalPhysicalMemory();
            }
            freePhysicalMemory=samplingEntry.getFreePhysicalMemory();
            // A repeated minute key overwrites the earlier value but keeps its first position,
            // because LinkedHashMap preserves insertion order.
            values.put(samplingEntry.getMinuteTime(),samplingEntry.getUsedPhysicalMemorySize());
        }

        List<String> datesArray=new ArrayList<>();
        List<Long> valuesArray=new ArrayList<>();
        for (String key:values.keySet()){
            // Drops the first 11 characters of the minute key, so a key shaped like yyyy-MM-dd
            // HH:mm becomes HH:mm; a key shorter than 11 characters makes substring throw.
            datesArray.add(key.substring(11,key.length()));
            valuesArray.add(values.get(key));
        }
        Document returnDoc=new Document();
        returnDoc.put("date",datesArray);
        returnDoc.put("data",valuesArray);
        returnDoc.put("totalRam",totalRam);
        returnDoc.put("freePhysicalMemory",freePhysicalMemory);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "最近一小时线程使用统计",
            method = "GET", url = "/thread"
    )
    public DocAndView threadTotal() throws Exception {
        long daemonThread =0;
        int peakThreadCount=0;
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        List<P_JvmMonitorSamplingEntry> samplingEntrys=jvmMonitorSamplingDataDao.listByHourAndTopNum("THREAD",ServerContext.getCurrentServerId(), 60);
        for (P_JvmMonitorSamplingEntry samplingEntry:samplingEntrys){
            // Same pattern as ramTotal: daemonThread is the first non-zero value, peakThreadCount
            // is the last sample's value, and the per-minute thread count goes into the chart.
            if (daemonThread==0){
                daemonThread=samplingEntry.getDaemonThread();
            }
            peakThreadCount=samplingEntry.getPeakThreadCount();
            values.put(samplingEntry.getMinuteTime(),samplingEntry.getThreadCount());
        }
        List<String> datesArray=new ArrayList<>();
        List<Integer> valuesArray=new ArrayList<>();
        for (String key:values.keySet()){
            datesArray.add(key.substring(11,key.length()));
            valuesArray.add(values.get(key));
        }
        Document returnDoc=new Document();
        returnDoc.put("date",datesArray);
        returnDoc.put("data",valuesArray);
        returnDoc.put("daemonThread",daemonThread);
        returnDoc.put("peakThreadCount",peakThreadCount);
        return ViewUtil.getJsonView(returnDoc);
    }
}
