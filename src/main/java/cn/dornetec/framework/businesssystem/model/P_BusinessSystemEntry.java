/*
 * Maps one row of the P_BusinessSystems table in SYSDB: an external business system's id, name,
 * password and state, plus the id, app and audit fields inherited from BaseEntry. It has only
 * getters and setters and checks none of the values.
 */
package cn.dornetec.framework.businesssystem.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 接入的业务系统
 */
@DBName(name="SYSDB")
@Table(name="P_BusinessSystems")
public class P_BusinessSystemEntry extends BaseEntry {
	/**
	 * 属性说明: 业务系统id
	 */
	private String systemId;
	/**
	 * 属性说明: 业务系统名称
	 */
	private String systemName;
	/**
	 * 属性说明: 业务系统密码,为*时不验证密码
	 */
	private String systemPassword;
	/**
	 * 属性说明: 状态,1启用
	 */
	private int state;

	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	/**
	 * The password comes back exactly as stored; nothing in this class compares it with * or acts
	 * on that value.
	 */
	public String getSystemPassword() {
		return systemPassword;
	}
	public void setSystemPassword(String systemPassword) {
		this.systemPassword = systemPassword;
	}
	/**
	 * state is an int that defaults to 0, so a new entry is not in the enabled state 1 until
	 * setState(1) is called.
	 */
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
