/*
 * REST endpoints under /rest/mail that send an email through MessageUtil.sendMail. The /send
 * endpoint takes the recipients, subject and body as separate request parameters. The /send/event
 * endpoint takes the body as the raw JSON request body and the recipient from the URL. When no
 * subject is given there, it reads the subject from that JSON. Both endpoints return a fixed
 * success view once sendMail returns; an exception from sendMail propagates instead.
 */
package cn.dornetec.designer.mail.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.message.service.MessageUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "SendMailRest",
        beanName = "邮件发送服务", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/mail")
public class SendMailRest {

    @RestConfig(configName = "发送邮件服务", method = "POST", url = "/send")
    @Params({@Param(id = "sendTo", name = "接收邮件地址", required = true),
            @Param(id = "copyTo", name = "抄送邮件地址", required = false),
            @Param(id = "subject", name = "邮件标题", required = true),
            @Param(id = "body", name = "邮件内容", required = true)})
    public DocAndView sendMail() throws Exception {
        String sendTo = RequestUtil.getString("sendTo");
        String copyTo = RequestUtil.getString("copyTo");
        String mail_body = RequestUtil.getString("body");
        String subject = RequestUtil.getString("subject");
        // copyTo is optional, so it is passed on as RequestUtil returns it when the parameter is
        // absent.
        MessageUtil.sendMail(sendTo, copyTo, subject, mail_body, null);
        return ViewUtil.getSuccessView("Send successfully!");
    }

    @RestRequestBody(type="JSON")
    @RestConfig(configName = "发送邮件服务", method = "POST", url = "/send/event")
    @Params({@Param(id = "sendTo", name = "接收邮件地址(带在url后面)", required = true),
            @Param(id = "subject", name = "标题(带在url后面)", required = false)})
    public DocAndView sendMailBody() throws Exception {
        // The whole JSON request body becomes the mail content as it stands, not one field taken
        // from it.
        String mail_body = AppContext.getRequestBody();
        String sendTo = RequestUtil.getString("sendTo");
        String subject = RequestUtil.getString("subject");
        // A subject in the URL takes precedence; the JSON is only parsed when it is blank, e.g. a
        // body {"subject":"Alert",...} with no subject parameter gives the subject "Alert".
        if(StringUtils.isBlank(subject)) {
            Document doc = JsonUtil.json2doc(mail_body);
            subject = DocumentUtil.getString(doc, "subject");
        }
        // This variant never copies anyone and passes an empty string for the copy-to list.
        MessageUtil.sendMail(sendTo, "", subject, mail_body, null);
        return ViewUtil.getSuccessView("Send successfully!");
    }
}
