/*
 * Holds one cluster command sent from one server to another: the action name, its parameter
 * document, a hash string of those parameters, a run flag and a result. It is mapped to the
 * P_ClusterCommandEntry table. The row id that the DAO reads through getId is inherited from
 * BaseEntry and is not declared here.
 */
package cn.dornetec.framework.cluster.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import org.bson.Document;

/**
 * 
 * 功能：集群服务器命令执行同步
 */
@DBConn("logClient")
@DBName(name = "LOGDB")
@Table(name = "P_ClusterCommandEntry")
public class P_ClusterCommandEntry extends BaseEntry {

	private String sendServerId ; //发送请求服务器Id
	private String  reciveServerId; //接受请求服务器Id
	private String actionId ; //执行命令
	private Document params ; //命令参数
	/**
	 * Filled by the sender with String.valueOf(params.toJson().hashCode()); the DAO matches on it
	 * to find pending duplicates.
	 */
	private String paramsHashCode ; //HashCode
	/**
	 * The DAO queries rows with 0 and sets them to 1 when the receiver picks them up.
	 */
	private int runFlag =0 ;//0 未执行 ，1 已执行
	/**
	 * Has no accessor in this class.
	 */
	private String result ; //执行结果
	
	
	public String getParamsHashCode() {
		return paramsHashCode;
	}

	public void setParamsHashCode(String paramsHashCode) {
		this.paramsHashCode = paramsHashCode;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public Document getParams() {
		return params;
	}

	public void setParams(Document params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getSendServerId() {
		return sendServerId;
	}

	public void setSendServerId(String sendServerId) {
		this.sendServerId = sendServerId;
	}

	public String getReciveServerId() {
		return reciveServerId;
	}

	public void setReciveServerId(String reciveServerId) {
		this.reciveServerId = reciveServerId;
	}

	public int getRunFlag() {
		return runFlag;
	}

	public void setRunFlag(int runFlag) {
		this.runFlag = runFlag;
	}
	
	
}
