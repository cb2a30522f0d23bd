/*
 * Scheduled job bean that starts the auto-start subscriptions once per process and resends failed
 * receive logs. reSendMessage fetches the failed log ids, joins them with commas, hands them to
 * MqMessageUtil.resend and logs its summary.
 */
package cn.dornetec.mqbus.scheduler;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.mqbus.dao.IMqReceiveMessageLogDao;
import cn.dornetec.mqbus.util.MqMessageUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@BeanConfig(appId = "mqbus", beanId = "MqBusSchedulerTask"
        , beanName="MQ定时作业任务", beanType = "Scheduler"
        , autowired = false, singleton = true
        ,hotMode = true
)
public class MqBusSchedulerTask {
    private boolean startFlag=false;   //初始启动流程

    public void startAllSubscribeTask() throws Exception {
        if(!startFlag){
            MqMessageUtil.startAllSubscribe();
        }
        // Set only after startAllSubscribe returns normally. If that call throws, the flag stays
        // false and the next scheduled run tries again.
        startFlag = true;
    }

    public void reSendMessage(String maxCount) throws Exception{
        IMqReceiveMessageLogDao receiveMessageLogDao = (IMqReceiveMessageLogDao) BeanFactory.getBean(IMqReceiveMessageLogDao.class);
        List<String> ids=receiveMessageLogDao.listFailedLogIds();
        if(ids.size()>0){
            String msg=MqMessageUtil.resend(StringUtils.join(ids,","));
            LogUtil.info("MQ消息重发结果:"+msg);
        }
    }

}
