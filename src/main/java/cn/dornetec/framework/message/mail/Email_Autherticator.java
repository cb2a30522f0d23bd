/*
 * Provides the SMTP user name and password for the JavaMail session through the Authenticator
 * callback.
 */
package cn.dornetec.framework.message.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 发送邮件时的SMTP认证信息
 */
public class Email_Autherticator extends Authenticator {

	/**
	 * 属性说明: 认证用户名(发件人地址)
	 */
	private String username;
	/**
	 * 属性说明: 认证密码
	 */
	private String password;

	public Email_Autherticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Each call returns a new PasswordAuthentication built from the credentials fixed at
		// construction.
		return new PasswordAuthentication(username, password);
	}
}
