/*
 * A scheduled bean whose only task logs a start-up line through PrintUtil and returns null; it
 * creates no consumers and calls nothing in the receive service.
 */
package cn.dornetec.mqbus.util.rocketmq.scheduler;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.PrintUtil;

import com.alibaba.fastjson.JSONObject;

/**
 * 阿里MQ监听消息的定时任务，目前只输出启动信息
 */
@BeanConfig(appId = "mqbus", beanId = "OnesMqReceiveScheduler", beanName = "阿里MQ监听消息处理逻辑定时任务", beanType = "Scheduler", autowired = true, singleton = true, hotMode = true)
public class OnesMqReceiveScheduler {

	public JSONObject schedulerOnesMqReceive() throws Exception{
        PrintUtil.o(this.getClass(),"启动阿里MQ监听消息定时任务");
        return null;
	}
}
