/*
 * Hands out a fresh submission nonce for the duplicate-submit guard, taken from a newly generated
 * document id and returned with a success flag.
 */
package cn.dornetec.designer.base.controller;

import cn.dornetec.designer.base.dao.IReSubmitSerialNumDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * API接口防重复提交服务
 *
 * @ClassName ReSubmitRest
 */
@BeanConfig(appId = "base", beanId = "ReSubmitRest", beanName = "防重复提交生成唯一提交号", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base/resubmit")
public class ReSubmitRest {

    IReSubmitSerialNumDao dao;

    @RestConfig(configName = "生成一个全局唯一的nonce", method = "GET", url = "/no")
    @Params(value = {
            @Param(id = "appId", name = "应用appId", required = true),
            @Param(id = "serviceId", name = "API的唯一id", required = true)
    })
    public DocAndView getNumber(String appId, String serviceId) throws Exception {
        // Every call yields a new document id as submitNonce alongside state true, assembled
        // directly as a JSON string.
        String jsonStr = "{\"state\":true,\"submitNonce\":\""+DocumentUtil.getNewDocumentId()+"\"}";
        return ViewUtil.getJsonView(jsonStr);
    }


}
