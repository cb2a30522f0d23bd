/*
 * Answers questions about the running server instance: its address, port, host URL, identity, role
 * and which applications it may run. Most values come from local configuration. The resolved IP,
 * the port, the host and the server id are worked out once and then kept in static fields for the
 * life of the process. getCurrentServerHost builds on getCurrentServerIP and getCurrentServerPort,
 * and getCurrentServerRunAppId keys its cache lookup on getCurrentServerId.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.springboot.config.SpringbootWebMvcConfig;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.boot.autoconfigure.web.ServerProperties;

public class ServerContext {
    private static String CURRENTSERVERIP="";
    private static String CURRENTSEVERPORT="";
    private static String CURRENTSERERHOST="";

    //平台核心服务对应的应用编码
    private static List<String> COREAPPIDS= CommonUtil.splitAsList(ConfigUtil.getConfig("platform.core.appids","core,discovery,gateway,esb,apitest,org,apiportal,base,etl,market,sapconnect,mongoconn,proxy,mqbus,connector,datav"));

    //当前服务器的身份标识。
    //如果用户没有配置这个ID，那么ServerContext将根据相关信息自动生成一个ID。
    private static String CURRENTSERVERID="";

    public static String getCurrentServerIP() throws UnknownHostException {
        if(StringUtils.isNotBlank(CURRENTSERVERIP)){
            return CURRENTSERVERIP;
        }
        // A configured discovery.current.server.ip is returned on each call without being stored;
        // only the address resolved from the local host is kept in CURRENTSERVERIP.
        String ip=ConfigUtil.getLocalConfig("discovery.current.server.ip");
        //如果没有配置本地IP地址，才将网络IP作为返回值，否则将直接使用本地IP。
        if(StringUtils.isNotBlank(ip)){
            return ip;
        }
        CURRENTSERVERIP=InetAddress.getLocalHost().getHostAddress();
        return CURRENTSERVERIP;
    }

    public static String getCurrentServerClusterFlag() {
        return ConfigUtil.getLocalConfig("CurrentServerClusterFlag");
    }

    public static String getCurrentServerId(){
        if(StringUtils.isBlank(CURRENTSERVERID)) {
            String currentServerId = ConfigUtil.getLocalConfig("CurrentServerId");
            if (StringUtils.isBlank(currentServerId)) {
                currentServerId = "Server01";
            }
            //支持在#后指定ip、random或日期格式作为ID后缀
            int spos=currentServerId.indexOf("#");
            if(spos!=-1){
                String realServerId=StringUtils.substringBefore(currentServerId,"#");
                String dateFormatStr= StringUtils.substringAfter(currentServerId,"#");
                if(dateFormatStr.equalsIgnoreCase("ip")){
                    try {
                        currentServerId=realServerId+getCurrentServerIP().hashCode();
                    } catch (Exception e) {
                        // If the IP cannot be resolved, the current time formatted as HHmmss is
                        // used instead.
                        String dateTimeStr=DateTimeUtil.getNow("HHmmss");
                        currentServerId=realServerId+dateTimeStr;
                    }
                }else if(dateFormatStr.equalsIgnoreCase("random")){
                    currentServerId=realServerId+CommonUtil.getRandom(10000,99999);
                }else {
                    String dateTimeStr = DateTimeUtil.getNow(dateFormatStr);
                    currentServerId=realServerId+dateTimeStr;
                }
            }
            CURRENTSERVERID=currentServerId;
        }
        return CURRENTSERVERID;
    }

    /**
     * 获取当前服务器能够运行的所有应用编码
     * @return
     * @throws Exception
     */
    public static String getCurrentServerRunAppId() throws Exception{
        //优先取缓存中的数据
        String cacheKey=getCurrentServerId().concat("_RunAppId");
        // For server id "Server01" the key is "Server01_RunAppId"; this method only reads that
        // entry and never writes it.
        String canRunAppIdList = (String)CacheFactory.get(CacheFactory.DefaultCache,cacheKey);
        if(canRunAppIdList!=null){return canRunAppIdList;}
        //即用户没有配置运行应用时，表示运行部署在该服务的全部应用
        String currentSeverRunAppId=ConfigUtil.getLocalConfig("CurrentServerRunAppId","*");
        // "*", the default, means every deployed application may run, which is reported as an
        // empty string.
        if(currentSeverRunAppId.equals("*")){
            return "";
        }
        //取核心应用的ID
        String coreServerAppId=ConfigUtil.getLocalConfig("CoreServerAppId");
        //单个当前服务器最多可以运行的App
        if(StringUtils.isNotBlank(currentSeverRunAppId)){
            canRunAppIdList=currentSeverRunAppId;
        }
        //加上核心服务应用Id
        if(StringUtils.isNotBlank(coreServerAppId)){
            if(StringUtils.isBlank(canRunAppIdList)){
                canRunAppIdList=coreServerAppId;
            }else{
                canRunAppIdList=canRunAppIdList+","+coreServerAppId;
            }
        }
        return canRunAppIdList;
    }

    public static String getCurrentServerSerialNum() throws Exception{
        return getCurrentServerId();
    }

    public static String getCurrentServerHost() throws Exception{
        if(StringUtils.isNotBlank(CURRENTSERERHOST)){
            return CURRENTSERERHOST;
        }
        // The root path starts as the MVC root path after its first "/", but a non-blank webapps
        // project name replaces it, minus one leading "/".
        String rootPath=StringUtils.substringAfter(SpringbootWebMvcConfig.getRootPath(),"/");
        String webappsProjectName=SpringbootUtil.getWebappsProjectName();
        if(StringUtils.isNotBlank(webappsProjectName)) {
            if (webappsProjectName.startsWith("/")) {
                rootPath = webappsProjectName.substring(1, webappsProjectName.length());
            } else {
                rootPath = webappsProjectName;
            }
        }
        String currentServerHost=ConfigUtil.getLocalConfig("CurrentServerHost");
        currentServerHost=currentServerHost.replace("{ip}",getCurrentServerIP());
        currentServerHost=currentServerHost.replace("{CurrentServerPort}", ServerContext.getCurrentServerPort());
        currentServerHost=currentServerHost.replace("{root}",rootPath);
        //根路径为空时去掉末尾的"/",调用方拼接的地址以"/"开头
        currentServerHost=StringUtils.removeEnd(currentServerHost,"/");
        CURRENTSERERHOST=currentServerHost;
        return currentServerHost;
    }
    /**
     * 获取平台的网关服务访问地址
     * @return
     * @throws Exception
     */
    public static String getGatewayServerHost() throws Exception{
        String gatewayRootPath= (String) CacheFactory.get(CacheFactory.DefaultCache, "GatewayRootPath");
        //用户没有配置命名空间，默认为空
        if(gatewayRootPath==null){
            gatewayRootPath="";
        } else if(!gatewayRootPath.startsWith("/")){
            gatewayRootPath="/"+gatewayRootPath;
        }
        return "http://"+ServerContext.getCurrentServerIP()+":"+getCurrentServerPort()+gatewayRootPath;
    }
    public static String getCurrentServerPort() throws Exception{
        if(StringUtils.isNotBlank(CURRENTSEVERPORT)){
            return CURRENTSEVERPORT;
        }
        // A configured CurrentServerPort wins over the port Spring Boot was given.
        String port =ConfigUtil.getLocalConfig("CurrentServerPort");
        if(StringUtils.isBlank(port)){
            ServerProperties serverProperties = SpringbootUtil.getBean(ServerProperties.class);
            Integer serverPort=serverProperties.getPort();
            //未配置server.port时使用Spring Boot内嵌容器的默认端口
            port=serverPort!=null?String.valueOf(serverPort):"8080";
        }
        CURRENTSEVERPORT=port;
        return port;
    }

    public static boolean isDiscoveryServer() throws Exception{
        // The check is a substring match on CurrentServerType, so a value such as
        // "discovery,gateway" makes both isDiscoveryServer and isGatewayServer true.
        if(ConfigUtil.getLocalConfig("CurrentServerType").indexOf("discovery")!=-1){
            return true;
        }
        return false;
    }
    public static boolean isConfigCenterServer() throws Exception{
        if(ConfigUtil.getLocalConfig("CurrentServerType").indexOf("config")!=-1){
            return true;
        }
        return false;
    }

    public static boolean isGatewayServer() throws Exception{
        if(ConfigUtil.getLocalConfig("CurrentServerType").indexOf("gateway")!=-1){
            return true;
        }
        return false;
    }

    //获取当前服务的服务名称（同一个服务名称，可能有多个实例）
    public static String getCurrentServiceName(){
        return ConfigUtil.getLocalConfig("discovery.current.servicename");
    }

    public static List<String> getCoreAppIds() {
        return COREAPPIDS;
    }

    public static boolean isCoreAppId(String appId){
        // Matching is exact and case-sensitive against the list entries.
        return ServerContext.COREAPPIDS.contains(appId);
    }
}
