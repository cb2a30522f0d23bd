/*
 * Stores one submitted serial number keyed by server, service and user, all as plain strings with
 * no checks. The four fields are independent, so this class does not stop two rows from sharing
 * the same serviceId, userId and serialNum.
 */
package cn.dornetec.designer.base.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 防重复提交的流水号记录: 同一用户对同一服务提交过的流水号
 */
@DBName(name="SYSDB")
@Table(name="P_ReSubmitSerialNum")
public class P_ReSubmitSerialNumEntry extends BaseEntry {
	/**
	 * 属性说明: 登记流水号的服务器id
	 */
	private String serverId;
	/**
	 * 属性说明: API服务id
	 */
	private String serviceId;
	/**
	 * 属性说明: 提交的用户id
	 */
	private String userId;
	/**
	 * 属性说明: 提交流水号
	 */
	private String serialNum;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}
}
