/*
 * Holds a snapshot of one cluster server's status: its identity and address, whether it is
 * clustered or master, its weight, and usage figures for CPU, memory and JVM heap. It is mapped to
 * table P_ClusterServerStatusRecord in PUBLICDB. The class is a plain bean with no logic, and
 * several fields start with defaults, so a freshly built record reads as a non-master server with
 * weight 10 and usage strings of "0".
 */
package cn.dornetec.framework.cluster.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;

/**
 * 
 * 功能：记录集群服务器运行状态数据
 */

@DBName(name = "PUBLICDB")
@Table(name = "P_ClusterServerStatusRecord")
public class P_ClusterServerStatusRecordEntry {
	private String serverId;
	private String serverIP;
	private String serviceBaseUrl; //当前服务器PC服务器Service基础服务URL
	/**
	 * Kept as a String rather than a boolean, so callers compare it as text; it starts as null
	 * until set.
	 */
	private String currentServerClusterFlag ; //是否是集群应用
	private String currentServerRunAppId;//运行的APPID
	private String currentServerPort;//运行的端口号
	private String currentServiceName;//当前服务器名称
	private String serverSerialNum;//服务器编号,如：A01,B01
	/**
	 * A textual flag defaulting to "false", so checks must compare strings, for example
	 * "true".equals(getMasterServerFlag()).
	 */
	private String masterServerFlag = "false";//是否是主服务器
	/**
	 * Starts at 10 for any record whose weight is never set.
	 */
	private int serverWeight =10; //当前服务器权重因子 ，数字越大  权重越高
	/**
	 * Defaults to an empty string rather than null, so reading it before it is set gives "".
	 */
	private String runApplicationId =""; //当前服务器运用的应用ID
	/**
	 * The usage percentages are kept as strings defaulting to "0", separate from the numeric
	 * systemCpuUsage and memory fields below; nothing here converts between the two forms.
	 */
	private String memoryUsage = "0" ; //当前内存使用率
	private String cpuUsage = "0" ; //当前CPU使用率
	/**
	 * Default "0"; the class only stores this value and does not compute it from memoryUsage.
	 */
	private String lastMemoryUsage="0"; //最近两次内存
	@NoStore
	private String memoryUsageDateTime = "0";//采集时间
	/**
	 * The numeric usage fields default to 0 when unset; their units are not fixed by this class
	 * and depend on the caller.
	 */
	private int  systemCpuUsage; //系统CPU使用率
	private long systemMemoryTotal; //系统总内存大小
	private long systemMemoryUse; //系统内存使用大小
	private long jvmHeapMemoryTotal; //JVM堆内存大小
	private long jvmHeapMemoryUse ;  //JVM堆内存使用大小
	private String osName ; //操作系统名称
	/**
	 * A free-form string; its date format is chosen by whoever sets it.
	 */
	private String createTime ;//登记时间

	
	
	public String getMemoryUsageDateTime() {
		return memoryUsageDateTime;
	}

	public void setMemoryUsageDateTime(String memoryUsageDateTime) {
		this.memoryUsageDateTime = memoryUsageDateTime;
	}

	public String getLastMemoryUsage() {
		return lastMemoryUsage;
	}

	public void setLastMemoryUsage(String lastMemoryUsage) {
		this.lastMemoryUsage = lastMemoryUsage;
	}

	public String getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(String memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public String getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(String cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public String getRunApplicationId() {
		return runApplicationId;
	}

	public void setRunApplicationId(String runApplicationId) {
		this.runApplicationId = runApplicationId;
	}

	public int getServerWeight() {
		return serverWeight;
	}

	public void setServerWeight(int serverWeight) {
		this.serverWeight = serverWeight;
	}

	public String getMasterServerFlag() {
		return masterServerFlag;
	}

	public void setMasterServerFlag(String masterServerFlag) {
		this.masterServerFlag = masterServerFlag;
	}

	public String getServiceBaseUrl() {
		return serviceBaseUrl;
	}

	public void setServiceBaseUrl(String serviceBaseUrl) {
		this.serviceBaseUrl = serviceBaseUrl;
	}

	public String getServerSerialNum() {
		return serverSerialNum;
	}

	public void setServerSerialNum(String serverSerialNum) {
		this.serverSerialNum = serverSerialNum;
	}

	public String getCurrentServiceName() {
		return currentServiceName;
	}

	public void setCurrentServiceName(String currentServiceName) {
		this.currentServiceName = currentServiceName;
	}

	public String getCurrentServerPort() {
		return currentServerPort;
	}

	public void setCurrentServerPort(String currentServerPort) {
		this.currentServerPort = currentServerPort;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getCurrentServerRunAppId() {
		return currentServerRunAppId;
	}

	public void setCurrentServerRunAppId(String currentServerRunAppId) {
		this.currentServerRunAppId = currentServerRunAppId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getCurrentServerClusterFlag() {
		return currentServerClusterFlag;
	}

	public void setCurrentServerClusterFlag(String currentServerClusterFlag) {
		this.currentServerClusterFlag = currentServerClusterFlag;
	}
	
	public int getSystemCpuUsage() {
		return systemCpuUsage;
	}

	public void setSystemCpuUsage(int systemCpuUsage) {
		this.systemCpuUsage = systemCpuUsage;
	}

	public long getSystemMemoryTotal() {
		return systemMemoryTotal;
	}

	public void setSystemMemoryTotal(long systemMemoryTotal) {
		this.systemMemoryTotal = systemMemoryTotal;
	}

	public long getSystemMemoryUse() {
		return systemMemoryUse;
	}

	public void setSystemMemoryUse(long systemMemoryUse) {
		this.systemMemoryUse = systemMemoryUse;
	}

	public long getJvmHeapMemoryTotal() {
		return jvmHeapMemoryTotal;
	}

	public void setJvmHeapMemoryTotal(long jvmHeapMemoryTotal) {
		this.jvmHeapMemoryTotal = jvmHeapMemoryTotal;
	}

	public long getJvmHeapMemoryUse() {
		return jvmHeapMemoryUse;
	}

	public void setJvmHeapMemoryUse(long jvmHeapMemoryUse) {
		this.jvmHeapMemoryUse = jvmHeapMemoryUse;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}


	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	
	
}
