/*
 * Records one running service instance: its address, service name, the application ids it runs, a
 * weight, and runtime figures such as access counts, thread counts and response times. Unlike the
 * other entries it extends nothing and carries no table annotations. equals and update work as a
 * pair over the same seven fields: serverIP, serverPort, serviceBaseUrl, weight, serviceName,
 * serverId and runAppIds. equals tells whether another entry differs in any of them. update copies
 * them across together with id and lastUpdateTime, leaving the receiving object's runtime figures
 * as they were.
 */
package cn.dornetec.framework.config.model;

public class P_ServiceNameEntry {
    private String id;
    private String serverId;//唯一的标识每个服务器
    private String serverIP;
    private String serverPort;
    private String serviceBaseUrl;
    private String serviceName;//应用名称
    private String runAppIds;
    private String lastUpdateTime;
    private long accessTotalCount;
    private int weight;//权重配置
    private int activeThreadCount;//活动线程数
    private String serverClusterFlag;//是否启动集群
    /**
     * exceptionNum and avgResponseTime are held as Strings, so any arithmetic on them needs
     * parsing first.
     */
    private String exceptionNum;//当前服务出现异常次数
    private String startTime;
    private String avgResponseTime;//平均响应时间
    /**
     * extProps starts as an empty string rather than null; the other reference fields start null.
     */
    private String extProps="";
    private String lastUpdateCacheTime;

    /**
     * Builds one string from this entry's seven compared fields and another from the argument's,
     * in the same order, and returns true when the two strings match; id, lastUpdateTime and all
     * runtime figures are ignored. A null field appends as "null", so two entries whose serverPort
     * is null on both sides still match. A null argument throws NullPointerException at the first
     * field read. Being an overload with a P_ServiceNameEntry parameter, it is chosen only when
     * the argument's static type is P_ServiceNameEntry.
     */
    public boolean equals(P_ServiceNameEntry serviceNameEntry){
        StringBuilder oldProps=new StringBuilder();
        oldProps.append(serverIP);
        oldProps.append(serverPort);
        oldProps.append(serviceBaseUrl);
        oldProps.append(weight);
        oldProps.append(serviceName);
        oldProps.append(serverId);
        oldProps.append(runAppIds);
        StringBuilder newProps=new StringBuilder();
        newProps.append(serviceNameEntry.serverIP);
        newProps.append(serviceNameEntry.serverPort);
        newProps.append(serviceNameEntry.serviceBaseUrl);
        newProps.append(serviceNameEntry.weight);
        newProps.append(serviceNameEntry.serviceName);
        newProps.append(serviceNameEntry.serverId);
        newProps.append(serviceNameEntry.runAppIds);
        if(oldProps.toString().equals(newProps.toString())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Copies from the argument the seven fields that equals compares, plus lastUpdateTime and id.
     * accessTotalCount, activeThreadCount, serverClusterFlag, exceptionNum, startTime,
     * avgResponseTime, extProps and lastUpdateCacheTime keep this object's values. Afterwards
     * equals(argument) returns true, since every compared field now holds the argument's reference
     * or value.
     */
    public void update(P_ServiceNameEntry serviceNameEntry){
        this.serverIP=serviceNameEntry.serverIP;
        this.serverPort=serviceNameEntry.serverPort;
        this.serviceBaseUrl=serviceNameEntry.serviceBaseUrl;
        this.weight=serviceNameEntry.weight;
        this.serviceName=serviceNameEntry.serviceName;
        this.serverId=serviceNameEntry.serverId;
        this.runAppIds=serviceNameEntry.runAppIds;
        this.lastUpdateTime=serviceNameEntry.getLastUpdateTime();
        this.id=serviceNameEntry.getId();
    }

    public String getExtProps() {
        return extProps;
    }

    public void setExtProps(String extProps) {
        this.extProps = extProps;
    }

    public String getAvgResponseTime() {
        return avgResponseTime;
    }

    public void setAvgResponseTime(String avgResponseTime) {
        this.avgResponseTime = avgResponseTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServiceBaseUrl() {
        return serviceBaseUrl;
    }

    public void setServiceBaseUrl(String serviceBaseUrl) {
        this.serviceBaseUrl = serviceBaseUrl;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRunAppIds() {
        return runAppIds;
    }

    public void setRunAppIds(String runAppIds) {
        this.runAppIds = runAppIds;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getAccessTotalCount() {
        return accessTotalCount;
    }

    public void setAccessTotalCount(long accessTotalCount) {
        this.accessTotalCount = accessTotalCount;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getActiveThreadCount() {
        return activeThreadCount;
    }

    public void setActiveThreadCount(int activeThreadCount) {
        this.activeThreadCount = activeThreadCount;
    }

    public String getServerClusterFlag() {
        return serverClusterFlag;
    }

    public void setServerClusterFlag(String serverClusterFlag) {
        this.serverClusterFlag = serverClusterFlag;
    }

    public String getExceptionNum() {
        return exceptionNum;
    }

    public void setExceptionNum(String exceptionNum) {
        this.exceptionNum = exceptionNum;
    }

    public String getLastUpdateCacheTime() {
        return lastUpdateCacheTime;
    }

    public void setLastUpdateCacheTime(String lastUpdateCacheTime) {
        this.lastUpdateCacheTime = lastUpdateCacheTime;
    }

}
