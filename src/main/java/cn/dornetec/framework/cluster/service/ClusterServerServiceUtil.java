/*
 * Keeps this server's cluster status row current and manages cluster membership and the master
 * role. updateToClusterServerStatus fills the current server's entry with identity, weight, CPU
 * and memory readings. It saves that entry and a timestamped history copy only while the listed
 * rows do not exceed the allowed process count. It then deletes rows whose edit time is past the
 * overdue window, elects a master among the remaining rows with this server's cluster flag, and
 * runs cluster commands. The mutating methods are static synchronized on the class, so within one
 * JVM an update, a cleanup and a master switch never interleave.
 */
package cn.dornetec.framework.cluster.service;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.cluster.dao.IClientWeightCompute;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusRecordDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusRecordEntry;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.beans.BeanUtils;

public class ClusterServerServiceUtil {
	/**
	 * The overdue window is read once at class load and negated so it can be added to the current
	 * time. The default "45" gives -45, and a non-numeric value fails class initialization.
	 */
	private static int PRVMINTIME=-Integer.parseInt(ConfigUtil.getLocalConfig("cluster.server.overdue.time", "45"));// 超时秒数取负值，默认45秒
	/**
	 * The cast to the com.sun.management subtype exposes system CPU load and physical memory
	 * sizes, which the standard interface lacks.
	 */
	private static final OperatingSystemMXBean systemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	private static final MemoryMXBean jvmMXBean = ManagementFactory.getMemoryMXBean();
	public static IClusterServerStatusDao getServerStatusDao() {
		return BeanFactory.getBean(IClusterServerStatusDao.class);
	}
	
	public static IClusterServerStatusRecordDao getClusterServerStatusRecordDao() {
		return BeanFactory.getBean(IClusterServerStatusRecordDao.class);
	}
	
	public static P_ClusterServerStatusEntry getMasterServer() throws Exception {
		return getServerStatusDao().getClusterMasterServer(ServerContext.getCurrentServerClusterFlag());
	}
	
	public static List<P_ClusterServerStatusEntry> listClusterServer()
			throws Exception {
		return getServerStatusDao()
				.listServersByClusterFlag(
						ServerContext.getCurrentServerClusterFlag());
	}
	
	/**
	 * Every server sharing the current cluster flag is rewritten and saved one by one: the
	 * matching id gets "true" and all others get "false". A null or unknown serverId leaves every
	 * server non-master. Only the chosen server triggers a log line and a webhook notice.
	 */
	public static synchronized void changeMasterServer(String serverId) throws Exception {
		List<P_ClusterServerStatusEntry> clusterServers = getServerStatusDao().listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag());
		for (P_ClusterServerStatusEntry clusterServer : clusterServers) {
			if (clusterServer.getServerId().equals(serverId)) {
				clusterServer.setMasterServerFlag("true");
				String msg = new StringBuilder("提示:主动切换(")
						.append(clusterServer.getServerId()).append(")为主服务器!")
						.toString();
				LogUtil.info(msg);
				sendServerOfflineWaring(clusterServer,msg);
			}else{
				clusterServer.setMasterServerFlag("false");
			}
			getServerStatusDao().save(clusterServer);
		}
	}
	
	/**
	 * A missing info map or a blank serverNum both fall back to 2. A non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getMaxProcessNum() throws Exception {
		HashMap<String,String> sysinfo=SystemModulesUtil.getSystemMapInfo();
		if(sysinfo==null){
			return 2;
		}
		String serverNum=sysinfo.get("serverNum");
		if(StringUtils.isBlank(serverNum)){
			serverNum="2";//默认最多2个进程
		}
		return Integer.parseInt(serverNum);
	}

	public synchronized static Document updateToClusterServerStatus() throws Exception {
		IClientWeightCompute clientWeightCompute=BeanFactory.getBean(IClientWeightCompute.class);
		String currentServerId = ServerContext.getCurrentServerId();
		// The stored entry is reused so that fields not overwritten below, such as the memory
		// history and the last CPU reading, carry over between updates.
		P_ClusterServerStatusEntry clusterServerObj = getServerStatusDao().getByServerId(currentServerId);
		if (clusterServerObj == null) {
			clusterServerObj = new P_ClusterServerStatusEntry();
		}
		clusterServerObj.setServerId(currentServerId);
		clusterServerObj.setCurrentServerRunAppId(ServerContext.getCurrentServerRunAppId());
		clusterServerObj.setCurrentServerClusterFlag(ServerContext.getCurrentServerClusterFlag());
		clusterServerObj.setServerIP(ServerContext.getCurrentServerIP());
		clusterServerObj.setCurrentServerPort(ServerContext.getCurrentServerPort());
		clusterServerObj.setCurrentServiceName(ServerContext.getCurrentServiceName());
		clusterServerObj.setServerSerialNum(ServerContext.getCurrentServerSerialNum());
		clusterServerObj.setServiceBaseUrl(ServerContext.getCurrentServerHost());
		clusterServerObj.setServerWeight(Integer.parseInt(clientWeightCompute.getWeight()));
		String jvmMemoryUsage=clusterServerObj.getMemoryUsage();
		long currentCurrentMemoryUseRate=JvmMonitor.getCurrentMemoryUseRate();
		// Memory history is a comma-separated string. Once it holds more than 720 commas, the new
		// rate is appended and everything up to the first comma is dropped. For example, 722
		// values plus one gives 723, and trimming the first leaves 722, a rolling window.
		if(StringUtils.countMatches(jvmMemoryUsage, ",")>720) {//每5秒记录一次的话，720次是1小时
			jvmMemoryUsage=new StringBuilder(String.valueOf(jvmMemoryUsage)).append(",").append(currentCurrentMemoryUseRate).toString();
			jvmMemoryUsage=StringUtils.substringAfter(jvmMemoryUsage, ",");
		}else {
			jvmMemoryUsage=new StringBuilder(String.valueOf(jvmMemoryUsage)).append(",").append(currentCurrentMemoryUseRate).toString();
		}
		clusterServerObj.setMemoryUsage(jvmMemoryUsage);
		clusterServerObj.setLastMemoryUsage(String.valueOf(currentCurrentMemoryUseRate));
		// The load is a fraction, so 0.237 becomes 23 after truncation. Readings at or below zero,
		// which include an unavailable negative load and any load under 1%, keep the previously
		// stored value.
		int cpuUsage=(int) (systemMXBean.getSystemCpuLoad() * 100);
		clusterServerObj.setSystemCpuUsage(cpuUsage<=0?clusterServerObj.getSystemCpuUsage():cpuUsage);
		MemoryUsage headMemory = jvmMXBean.getHeapMemoryUsage();
		clusterServerObj.setSystemMemoryTotal(systemMXBean.getTotalPhysicalMemorySize());
		clusterServerObj.setSystemMemoryUse(systemMXBean.getTotalPhysicalMemorySize() - systemMXBean.getFreePhysicalMemorySize());
		clusterServerObj.setJvmHeapMemoryTotal(headMemory.getMax());
		clusterServerObj.setJvmHeapMemoryUse(headMemory.getUsed());
		clusterServerObj.setOsName(System.getProperty("os.name").toUpperCase());
		
		//先保存到历史记录里
		P_ClusterServerStatusRecordEntry clusterServerStatusInfo=new P_ClusterServerStatusRecordEntry();
		// copyProperties copies like-named properties, so the history record snapshots the status
		// just built. The create time is then stamped in yyyy-MM-dd HH:mm:ss form.
		BeanUtils.copyProperties(clusterServerObj, clusterServerStatusInfo);
		clusterServerStatusInfo.setCreateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

		// listAll spans every cluster flag and is read before this update is saved. If it already
		// holds more rows than the limit, for example three rows with a limit of 2, nothing is
		// saved and an empty Document is returned, yet cleanup and election still run.
		List<P_ClusterServerStatusEntry> allClusterServerObjs=getServerStatusDao().listAll();
		Document doc=new Document();
		int maxProcessNum=getMaxProcessNum();
		if(allClusterServerObjs.size()<=maxProcessNum){
			getClusterServerStatusRecordDao().save(clusterServerStatusInfo);
			doc=getServerStatusDao().save(clusterServerObj);
		}
		// Timeout removal runs first and prunes the same list, so an expired server cannot win the
		// election that follows.
		deleteTimeOutClusterServer(allClusterServerObjs);
		selectMasterServer(allClusterServerObjs);
		//执行集群指令
		ClusterCommandUtil.runClusterCommand();
		return doc;
	}

	private synchronized static void selectMasterServer(List<P_ClusterServerStatusEntry> allClusterServerObjs) throws Exception{
		// When masterServer is configured "true", this server claims master on every update and
		// election is skipped.
		if(ConfigUtil.getConfig("masterServer").equals("true")) {
			changeMasterServer(ServerContext.getCurrentServerId());
			return;
		}
		// Any existing master for this cluster flag ends the election here.
		if (getMasterServer() != null ) {
			return;
		}
		String currentServerId;
		int i=0;
		for (P_ClusterServerStatusEntry clusterServer : allClusterServerObjs) {
			currentServerId=clusterServer.getServerId();
			if (!clusterServer.getCurrentServerClusterFlag().equals(ServerContext.getCurrentServerClusterFlag())) {
				continue;
			}
			// The first listed server with the matching flag becomes master, so the winner depends
			// on the order listAll returns. Later matches still flagged "true" are cleared.
			if(i==0) {
				i++;
				clusterServer.setMasterServerFlag("true");
				getServerStatusDao().save(clusterServer);
				String msg = new StringBuilder("集群(").append(clusterServer.getCurrentServerClusterFlag()).append("),重新选举(")
						.append(currentServerId).append(")为主服务器!").toString();
				LogUtil.info(msg);
				sendServerOfflineWaring(clusterServer,msg);
			}else {
				if(clusterServer.getMasterServerFlag().equals("true")) {//其余节点去掉master标识
					clusterServer.setMasterServerFlag("false");
					getServerStatusDao().save(clusterServer);
				}
			}
		}
	}

	/**
	 * 删除超时的集群服务器
	 * @param allClusterServerObjs 集群服务器列表，超时的服务器会从中移除
	 */
	private synchronized static void deleteTimeOutClusterServer(List<P_ClusterServerStatusEntry> allClusterServerObjs) throws Exception {
		// The cutoff is now plus the negative window. At 10:00:45 with the default, the cutoff is
		// 10:00:00: a row edited at 09:59:59 is strictly earlier and is deleted, while one at
		// exactly 10:00:00 is kept.
		Date lastUpdateDateTime,endDateTime;
		String editTime;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateTimeUtil.getNowDate());
		calendar.add(Calendar.SECOND,PRVMINTIME);
		endDateTime=calendar.getTime();
		Iterator<P_ClusterServerStatusEntry> it = allClusterServerObjs.iterator();
		P_ClusterServerStatusEntry clusterServerItem;
		while(it.hasNext()){
			clusterServerItem=it.next();
			editTime=clusterServerItem.getEditTime();
			lastUpdateDateTime=DateTimeUtil.string2Date(editTime, "");
			if (lastUpdateDateTime.getTime() < endDateTime.getTime()) {
				String msg = new StringBuilder("集群服务器(").append(clusterServerItem.getServerId()).append(")超过").append(-PRVMINTIME).append("秒没有更新状态，被强制下线!").toString();
				LogUtil.info(msg);
				// The row is deleted by its record id and removed through the iterator, which
				// shrinks the caller's list in place without a ConcurrentModificationException.
				getServerStatusDao().deleteByIds(clusterServerItem.getId());
				it.remove();//从列表移除，后续选举不再包含该服务器
				// 触发事件：服务器下线
				sendServerOfflineWaring(clusterServerItem,msg);
			}
		}
	}
	
	private synchronized static void sendServerOfflineWaring(P_ClusterServerStatusEntry clusterServerItem,String msg){
		// With no webhook URL configured, notifications are skipped entirely.
		String eventUrl=ConfigUtil.getConfig("server.offline.waring.url");
		if(StringUtils.isBlank(eventUrl)){
			return;
		}
		StringBuilder evenBodyStr=new StringBuilder();
		//企业微信发送例子
		evenBodyStr.append("{\"msgtype\":\"text\",\n\"text\":{\n\"content\":\"服务器变动预警:\n")
		.append("服务器Id:").append(clusterServerItem.getServerId()).append("\n")
		.append("服务器IP:").append(clusterServerItem.getServerIP()).append(",端口:").append(clusterServerItem.getCurrentServerPort()).append("\n")
		.append("原因:").append(msg).append("\n")
		.append("检测时间:").append(DateTimeUtil.getNow()).append("\n")
		.append("服务器最后更新时间:").append(clusterServerItem.getEditTime()).append("\"")
		.append("}}");
		// Any posting failure is logged and swallowed so that the calling master switch or cleanup
		// loop carries on with the next server.
		try {
			RestClient restClient=RestClient.getInstance();
			String responseBody=restClient.setUrl(eventUrl).addHeaders("Content-Type", "application/json;charset=utf-8").setRequestBody(true)
					.setRequestBodyStr(evenBodyStr.toString()).addToken(false)
					.post().getResponseBody();
			LogUtil.info(new StringBuilder("服务器下线事件触发结果:").append(responseBody).toString());
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}
}
