/*
 * Exposes a POST endpoint at /mqbus/rocketmq/send. It binds the JSON body to the send DTO, passes
 * it to OnesMqSendService.sendMessage together with the DTO's own data source id, and wraps the
 * returned result document as a JSON view.
 */
package cn.dornetec.mqbus.util.rocketmq.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.util.rocketmq.model.P_OnesMqSendDto;
import cn.dornetec.mqbus.util.rocketmq.service.OnesMqSendService;

import org.bson.Document;

@BeanConfig(appId="mqbus",beanId="OnesMqOperationRest",beanName="阿里MQ消息操作实例",beanType="Controller",autowired=true,singleton=true,hotMode=false)
@RestConfig(url="/mqbus/rocketmq")
public class OnesMqOperationRest {

    /**
     * 阿里MQ发送消息
     */
    @RestRequestBody(type="JSON", cls= P_OnesMqSendDto.class)
    @RestConfig(configName="阿里MQ发送消息JSON字符串",configId="sendOnesMqMessage",method="POST",url="/send")
    public DocAndView sendOnesMqMessage(P_OnesMqSendDto onesMqSendDto) throws Exception {
        // An unknown data source id reaches the caller as a thrown exception. Validation failures
        // come back as an ordinary document with code 0 and success false.
        Document doc = OnesMqSendService.sendMessage(onesMqSendDto.getDataSourceId(),onesMqSendDto);
        return ViewUtil.getJsonView(doc);
    }


}
