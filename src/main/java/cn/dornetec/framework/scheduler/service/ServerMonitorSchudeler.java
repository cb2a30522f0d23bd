/*
 * Scans the cluster server status records in MongoDB on each call and flags any server whose
 * editTime is older than two minutes before now. For a flagged server it logs a warning and posts
 * it as a JSON text message to the URL in monitor.server.warning.url. When a flagged server later
 * shows a fresh editTime, it posts a recovery notice instead. serverMap, maxCount and startCount
 * are instance fields, so they keep their values between calls on the same instance. The two
 * counters are shared by all servers rather than kept for each one.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

@BeanConfig(appId = "base",beanId = "ServerMonitorSchudeler",beanName = "服务器调度时否活动监控",beanType = "Scheduler",autowired = false,singleton = true,hotMode = true)
public class ServerMonitorSchudeler {
    /**
     * Ids of servers warned about and not yet seen recovering; a recovery notice is sent only for
     * ids in this set.
     */
    private Set<String> serverMap = new HashSet<String>();
    /**
     * Countdown shared by every server: values 16 down to 2 post numbered warnings (15 posts), 1
     * posts the final warning, and at 0 or below warnings are only logged.
     */
    private int maxCount = 16;
    private int startCount = 1;
    /**
     * Offset in minutes added to now to get the cutoff; -prvTime gives the "2" shown in the
     * messages.
     */
    int prvTime = -2;
    String url = ConfigUtil.getConfig("monitor.server.warning.url");
    /**
     * Passed as the first argument of listAllDocs; the collection name comes from the DAO as the
     * second.
     */
    String tableName = ConfigUtil.getConfig("monitor.server.dbname",AppContext.getSystemMongoDbName());
    /** 监控集群服务器是否有活动 */
    public void monitorServer() throws Exception {
        Calendar calendar =Calendar.getInstance();
        calendar.setTime(DateTimeUtil.getNowDate());
        // Example: at 10:00 the cutoff is 09:58.
        calendar.add(Calendar.MINUTE,prvTime);
        Date endDateTime = calendar.getTime();
        IClusterServerStatusDao dao = (IClusterServerStatusDao) BeanFactory.getBean(IClusterServerStatusDao.class);
        List<Document> serverDocs  = MongoUtil.listAllDocs(tableName,dao.getTableName());

        for(Document serverDoc:serverDocs){
            String serverId = serverDoc.getString("serverId");
            String ip = serverDoc.getString("serverIP");
            String editTime = serverDoc.getString("editTime");
            Date lastUpdateDateTime=  DateTimeUtil.string2Date(editTime,"");
            // Only a time strictly before the cutoff counts as stale; an editTime exactly at the
            // cutoff takes the normal branch.
            if(lastUpdateDateTime.getTime()<endDateTime.getTime()){
                serverMap.add(serverId);
                String body ="警告(第"+startCount+"次):被监控服务器("+serverId+",IP:"+ip+")从("+ DateTimeUtil.formatDateTime(endDateTime,"") +")超过"+(-prvTime)+"分钟没有调度活动\n服务器最后更新时间:" + editTime;
                LogUtil.info(body);
                if(maxCount>1) {
                    // Newlines become the two characters \n so the text fits on one line inside
                    // the JSON string.
                    body = "{\"msgtype\":\"text\",\"text\":{\"content\":\"" + body.replace("\n", "\\n") + "\"}}";
                    String responseBody = RestClient.getInstance().setUrl(url).setRequestBody(true).setRequestBodyStr(body).addToken(false).post().getResponseBody();
                    LogUtil.info(responseBody);
                }else if(maxCount==1){
                    body ="警告(最后一次):被监控服务器("+serverId+",IP:"+ip+")超过"+(-prvTime)+"分钟没有调度活动\n服务器最后更新时间:" + editTime;
                    body = "{\"msgtype\":\"text\",\"text\":{\"content\":\"" + body.replace("\n", "\\n") + "\"}}";
                    String responseBody = RestClient.getInstance().setUrl(url).setRequestBody(true).setRequestBodyStr(body).addToken(false).post().getResponseBody();
                    LogUtil.info(responseBody);
                }
                // Both counters change once per stale record, so three stale servers in one pass
                // use up three warnings.
                maxCount--;
                startCount++;
            }else{
                // A recovered record resets both counters, which re-enables numbered warnings.
                LogUtil.info("服务器("+serverId+")活动正常，最后心跳时间:" + editTime);
                //判断恢复运行以后，发生恢复调度信息
                if(serverMap.contains(serverId)){
                    maxCount = 16; startCount =1;
                    serverMap.remove(serverId);
                    String body ="预警:被监控服务器("+serverId+",IP:"+ip+")"+"已恢复调度,服务器最后更新时间:" + editTime;
                    // This body has no newline, so no escaping is needed before wrapping.
                    body = "{\"msgtype\":\"text\",\"text\":{\"content\":\"" + body + "\"}}";
                    String responseBody = RestClient.getInstance().setUrl(url).setRequestBody(true).setRequestBodyStr(body).addToken(false).post().getResponseBody();
                    LogUtil.info(responseBody);
                }
            }
        }
    }
}
