/*
 * Delivers notices in two ways. sendMessage writes one warning-message record per recipient
 * through the DAO it gets from BeanFactory. sendMail builds an HTML email with optional file
 * attachments and sends it over SMTP, using settings read from ConfigUtil. The two methods share
 * no state. sendMessage returns how many records it saved, while sendMail returns nothing and lets
 * any config or mail failure reach the caller.
 */
package cn.dornetec.framework.message.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.message.dao.IWarningMessageDao;
import cn.dornetec.framework.message.mail.Email_Autherticator;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;

public class MessageUtil {
    public static int sendMessage(String sendtoUserId, String fromUserId, String title, String body, String messageType) throws Exception
    {
        // A blank recipient or a blank title is logged and returns 0 before the DAO is looked up.
        if(StringUtils.isBlank(sendtoUserId))
        {
            LogUtil.info("提示:发送消息时sendToUserId不能为空!");
            return 0;
        }
        if(StringUtils.isBlank(title))
        {
            LogUtil.info("提示:发送消息时title不能为空!");
            return 0;
        }
        IWarningMessageDao warningMessageDao= (IWarningMessageDao) BeanFactory.getBean(IWarningMessageDao.class);
        // Recipients are comma-separated ids with no trimming: "u1,u2" makes two records, and
        // "u1,,u2" makes three, one with an empty recipient.
        String[] toUsers=sendtoUserId.split(",");
        int i=0;
        if(StringUtils.isBlank(fromUserId)){
            fromUserId="系统";
        }
        for(String toUserId:toUsers){
            P_WarningMessageEntry msg=new P_WarningMessageEntry();
            msg.setSendtoUserId(toUserId);
            msg.setFromUserId(fromUserId);
            msg.setTitle(title);
            msg.setBody(body);
            msg.setMessageType(messageType);
            // i counts only saves that returned. If a save throws, the exception propagates and
            // the records already saved stay stored.
            warningMessageDao.save(msg);
            i++;
        }
        return i;
    }

    public static void sendMail(String sendTo, String copyTo, String title, String body, HashMap<String, String> fileList) throws Exception {
        String mail_body = body;
        String subject = title;
        // The sender address falls back from mail.send.from to mail.smtp.from and then to the
        // current user id; personalName uses the same chain with its own keys.
        String from = ConfigUtil.getConfig("mail.send.from", ConfigUtil.getConfig("mail.smtp.from", AppContext.getUserId()));
        String personalName = ConfigUtil.getConfig("mail.send.personalName", ConfigUtil.getConfig("mail.smtp.personalName", AppContext.getUserId()));
        // A non-blank mail.smtp.password1 is used as it is. Only when it is blank is
        // mail.smtp.password read and passed through DesUtil.decrypt.
        String smtpPwd = ConfigUtil.getConfig("mail.smtp.password1");
        if(StringUtils.isBlank(smtpPwd)){
            smtpPwd = DesUtil.decrypt(ConfigUtil.getConfig("mail.smtp.password"));
        }
        String host = ConfigUtil.getConfig("mail.smtp.host");
        String port = ConfigUtil.getConfig("mail.smtp.port");
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        // SMTP authentication is always on, and the from address doubles as the login. The port is
        // set only when it is configured; otherwise the JavaMail default applies.
        props.put("mail.smtp.auth", "true");
        if (StringUtils.isNotBlank(port))
            props.put("mail.smtp.port", port);
        Authenticator auth = new Email_Autherticator(from, smtpPwd);
        Session session = Session.getInstance(props, auth);
        MimeMessage message = new MimeMessage(session);
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart = new MimeBodyPart();
        // The first part is the body as UTF-8 HTML, and any attachments follow as further parts.
        messageBodyPart.setContent(mail_body, "text/html; charset=utf-8");
        multipart.addBodyPart(messageBodyPart);

        if (fileList != null) {
            // one body part per attachment
            for (String filename : fileList.keySet()) {
                messageBodyPart = new MimeBodyPart();
                // fileList maps a display file name to a file path. The name is MIME-encoded so
                // non-ASCII names survive in headers, and a bad path shows up when the file is
                // read during sending.
                String filepath = fileList.get(filename);
                DataSource source = new FileDataSource(filepath);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(MimeUtility.encodeText(filename));
                multipart.addBodyPart(messageBodyPart);
            }
        }
        message.setContent(multipart);
        message.saveChanges();
        message.setSubject(subject);
        message.setSentDate(new Date());
        Address address = new InternetAddress(from, personalName);
        message.setFrom(address);
        // sendTo and copyTo are parsed as comma-separated address lists, so a malformed address
        // throws here. CC is set only when copyTo is not blank.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sendTo));
        if (StringUtils.isNotBlank(copyTo))
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(copyTo));
        // Sends through the session's authenticator; connection or delivery failures propagate to
        // the caller.
        Transport.send(message);
    }
}
