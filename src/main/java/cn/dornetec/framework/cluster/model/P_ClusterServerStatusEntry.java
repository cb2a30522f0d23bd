/*
 * Maps one server's live status row in the P_ClusterServerStatus table of SYSDB. It holds identity
 * and address, the cluster and app the server runs, the master flag, weight, memory usage history,
 * and system and JVM resource figures. Where a fresh entry needs a usable value, the fields carry
 * defaults: master flag "false", weight 10, and both memory usage strings "0". Other numbers start
 * at 0 and other strings at null. Only getters and setters, with no validation.
 */
package cn.dornetec.framework.cluster.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 集群服务器当前运行状态, 每个服务器一条记录
 * 服务器定时更新本记录(editTime为最后更新时间), 同时把快照保存到P_ClusterServerStatusRecordEntry中
 */
@DBName(name="SYSDB")
@Table(name="P_ClusterServerStatus")
public class P_ClusterServerStatusEntry extends BaseEntry {
	/**
	 * 属性说明: 服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: 服务器ip
	 */
	private String serverIP;
	/**
	 * 属性说明: 当前服务器Service基础服务URL
	 */
	private String serviceBaseUrl;
	/**
	 * 属性说明: 集群标识
	 */
	private String currentServerClusterFlag;
	/**
	 * 属性说明: 运行的APPID
	 */
	private String currentServerRunAppId;
	/**
	 * 属性说明: 运行的端口号
	 */
	private String currentServerPort;
	/**
	 * 属性说明: 当前服务器名称
	 */
	private String currentServiceName;
	/**
	 * 属性说明: 服务器编号,如:A01,B01
	 */
	private String serverSerialNum;
	/**
	 * 属性说明: 是否是主服务器,"true"或"false"
	 */
	private String masterServerFlag = "false";
	/**
	 * 属性说明: 当前服务器权重因子,数字越大权重越高
	 */
	private int serverWeight = 10;
	/**
	 * 属性说明: 最近的内存使用率记录,以逗号分隔
	 */
	private String memoryUsage = "0";
	/**
	 * 属性说明: 最近一次的内存使用率
	 */
	private String lastMemoryUsage = "0";
	/**
	 * 属性说明: 系统CPU使用率
	 */
	private int systemCpuUsage;
	/**
	 * 属性说明: 系统总内存大小
	 */
	private long systemMemoryTotal;
	/**
	 * 属性说明: 系统内存使用大小
	 */
	private long systemMemoryUse;
	/**
	 * 属性说明: JVM堆内存大小
	 */
	private long jvmHeapMemoryTotal;
	/**
	 * 属性说明: JVM堆内存使用大小
	 */
	private long jvmHeapMemoryUse;
	/**
	 * 属性说明: 操作系统名称
	 */
	private String osName;

	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getServerIP() {
		return serverIP;
	}
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public String getServiceBaseUrl() {
		return serviceBaseUrl;
	}
	public void setServiceBaseUrl(String serviceBaseUrl) {
		this.serviceBaseUrl = serviceBaseUrl;
	}
	public String getCurrentServerClusterFlag() {
		return currentServerClusterFlag;
	}
	public void setCurrentServerClusterFlag(String currentServerClusterFlag) {
		this.currentServerClusterFlag = currentServerClusterFlag;
	}
	public String getCurrentServerRunAppId() {
		return currentServerRunAppId;
	}
	public void setCurrentServerRunAppId(String currentServerRunAppId) {
		this.currentServerRunAppId = currentServerRunAppId;
	}
	/**
	 * The port is a String, so code that compares ports numerically or computes with them must
	 * parse it first.
	 */
	public String getCurrentServerPort() {
		return currentServerPort;
	}
	public void setCurrentServerPort(String currentServerPort) {
		this.currentServerPort = currentServerPort;
	}
	public String getCurrentServiceName() {
		return currentServiceName;
	}
	public void setCurrentServiceName(String currentServiceName) {
		this.currentServiceName = currentServiceName;
	}
	public String getServerSerialNum() {
		return serverSerialNum;
	}
	public void setServerSerialNum(String serverSerialNum) {
		this.serverSerialNum = serverSerialNum;
	}
	/**
	 * The flag is text, not a boolean. The default is "false" and a master is marked "true", so
	 * checks need equals on the text; setting null replaces the default.
	 */
	public String getMasterServerFlag() {
		return masterServerFlag;
	}
	public void setMasterServerFlag(String masterServerFlag) {
		this.masterServerFlag = masterServerFlag;
	}
	/**
	 * A new entry starts at 10, and a higher number means more weight. Zero or negative weights
	 * are accepted without any check.
	 */
	public int getServerWeight() {
		return serverWeight;
	}
	public void setServerWeight(int serverWeight) {
		this.serverWeight = serverWeight;
	}
	/**
	 * memoryUsage keeps several recent readings as comma-separated text, e.g. "35,40,42", while
	 * lastMemoryUsage keeps only the newest one. This class does not keep the two in step, so code
	 * that updates one must also update the other.
	 */
	public String getMemoryUsage() {
		return memoryUsage;
	}
	public void setMemoryUsage(String memoryUsage) {
		this.memoryUsage = memoryUsage;
	}
	public String getLastMemoryUsage() {
		return lastMemoryUsage;
	}
	public void setLastMemoryUsage(String lastMemoryUsage) {
		this.lastMemoryUsage = lastMemoryUsage;
	}
	/**
	 * Stored as an int, so a fractional reading must be turned into a whole number before it is
	 * set.
	 */
	public int getSystemCpuUsage() {
		return systemCpuUsage;
	}
	public void setSystemCpuUsage(int systemCpuUsage) {
		this.systemCpuUsage = systemCpuUsage;
	}
	/**
	 * The memory fields are long, so values above Integer.MAX_VALUE (2147483647) fit; this class
	 * fixes no unit.
	 */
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
	/**
	 * JVM heap figures are kept apart from system memory. On a fresh entry both totals are 0, so
	 * any ratio computed from them must guard against dividing by zero.
	 */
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
	/**
	 * Free text taken as given; nothing here normalises operating system names.
	 */
	public String getOsName() {
		return osName;
	}
	public void setOsName(String osName) {
		this.osName = osName;
	}
}
