/*
 * Entity for one login attempt. The annotations map it to table P_UserLoginHistory in database
 * LOGDB on the logClient connection, apart from the main data stores. It holds the user, the
 * outcome and its message, the source IP and the time, with plain accessors.
 */
package cn.dornetec.framework.login.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 用户登录历史记录
 */
@DBConn(value="logClient")
@DBName(name="LOGDB")
@Table(name="P_UserLoginHistory")
public class P_UserLoginHistoryEntry extends BaseEntry {
	/**
	 * 属性说明: 登录用户id
	 */
	private String userId;
	/**
	 * 属性说明: 登录用户名
	 */
	private String userName;
	/**
	 * 属性说明: 登录结果,0失败 1成功
	 */
	private int result;
	/**
	 * 属性说明: 登录结果说明
	 */
	private String resultMsg;
	/**
	 * 属性说明: 登录ip
	 */
	private String ip;
	/**
	 * 属性说明: 登录时间yyyy-MM-dd HH:mm:ss
	 */
	private String loginTime;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getResult() {
		return result;
	}
	/**
	 * The result is a plain int; nothing here restricts it to 0 or 1.
	 */
	public void setResult(int result) {
		this.result = result;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	public String getIp() {
		return ip;
	}
	/**
	 * The IP is stored as given, as a string.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getLoginTime() {
		return loginTime;
	}
	/**
	 * The login time is text, so sorting or range queries on it rely on every writer using the
	 * same fixed-width format.
	 */
	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
}
