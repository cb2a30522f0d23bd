/*
 * Holds SAP JCo connection settings as plain strings. Each of the twelve properties has a getter
 * and setter that store and return the value unchanged. Nothing validates or converts the values,
 * so numeric settings such as the system number, client, pool capacity and peak limit stay text,
 * and any format check falls to whoever reads them. Getter and setter names keep the uppercase
 * property spelling of the fields.
 */
package cn.dornetec.framework.core.util.db.sap;

/**
 * SAP连接参数, 由SAPConnUtil根据数据源配置填充后写入JCo的destination属性文件
 */
public class SapConn {
	/**
	 * 属性说明: 应用服务器地址(设置了群组时为消息服务器地址)
	 */
	private String JCO_ASHOST;
	/**
	 * 属性说明: 系统编号
	 */
	private String JCO_SYSNR;
	/**
	 * 属性说明: SAP集团(客户端)号
	 */
	private String JCO_CLIENT;
	/**
	 * 属性说明: 登录用户
	 */
	private String JCO_USER;
	/**
	 * 属性说明: 登录密码(已解密)
	 */
	private String JCO_PASSWD;
	/**
	 * 属性说明: 登录语言
	 */
	private String JCO_LANG;
	/**
	 * 属性说明: 连接池最大空闲连接数
	 */
	private String JCO_POOL_CAPACITY;
	/**
	 * 属性说明: 最大活动连接数
	 */
	private String JCO_PEAK_LIMIT;
	/**
	 * 属性说明: SAP路由串
	 */
	private String JCO_SAPROUTER;
	/**
	 * 属性说明: 登录群组,不为空时使用消息服务器登录
	 */
	private String JCO_GROUP;
	/**
	 * 属性说明: 系统ID(R3名称),群组登录时使用
	 */
	private String JCO_R3NAME;
	/**
	 * 属性说明: 消息服务器端口(服务名),群组登录时使用
	 */
	private String JCO_MSSERV;

	/**
	 * Going by the field comments, this host and the group, R3NAME and MSSERV values form the two
	 * login routes: direct application server login, or message server login when a group is set.
	 */
	public String getJCO_ASHOST() {
		return JCO_ASHOST;
	}

	public void setJCO_ASHOST(String JCO_ASHOST) {
		this.JCO_ASHOST = JCO_ASHOST;
	}

	public String getJCO_SYSNR() {
		return JCO_SYSNR;
	}

	public void setJCO_SYSNR(String JCO_SYSNR) {
		this.JCO_SYSNR = JCO_SYSNR;
	}

	public String getJCO_CLIENT() {
		return JCO_CLIENT;
	}

	public void setJCO_CLIENT(String JCO_CLIENT) {
		this.JCO_CLIENT = JCO_CLIENT;
	}

	public String getJCO_USER() {
		return JCO_USER;
	}

	public void setJCO_USER(String JCO_USER) {
		this.JCO_USER = JCO_USER;
	}

	public String getJCO_PASSWD() {
		return JCO_PASSWD;
	}

	/**
	 * The value kept here is the decrypted password, so this object carries a usable credential in
	 * memory and the getter hands it out as is.
	 */
	public void setJCO_PASSWD(String JCO_PASSWD) {
		this.JCO_PASSWD = JCO_PASSWD;
	}

	public String getJCO_LANG() {
		return JCO_LANG;
	}

	public void setJCO_LANG(String JCO_LANG) {
		this.JCO_LANG = JCO_LANG;
	}

	public String getJCO_POOL_CAPACITY() {
		return JCO_POOL_CAPACITY;
	}

	/**
	 * Pool capacity and peak limit are kept as strings, so any text passes through the setters
	 * unchecked.
	 */
	public void setJCO_POOL_CAPACITY(String JCO_POOL_CAPACITY) {
		this.JCO_POOL_CAPACITY = JCO_POOL_CAPACITY;
	}

	public String getJCO_PEAK_LIMIT() {
		return JCO_PEAK_LIMIT;
	}

	public void setJCO_PEAK_LIMIT(String JCO_PEAK_LIMIT) {
		this.JCO_PEAK_LIMIT = JCO_PEAK_LIMIT;
	}

	public String getJCO_SAPROUTER() {
		return JCO_SAPROUTER;
	}

	public void setJCO_SAPROUTER(String JCO_SAPROUTER) {
		this.JCO_SAPROUTER = JCO_SAPROUTER;
	}

	public String getJCO_GROUP() {
		return JCO_GROUP;
	}

	/**
	 * Going by the field comments, a non-blank group switches to message server login, so R3NAME
	 * and MSSERV need to be set together with it. This setter checks none of that.
	 */
	public void setJCO_GROUP(String JCO_GROUP) {
		this.JCO_GROUP = JCO_GROUP;
	}

	public String getJCO_R3NAME() {
		return JCO_R3NAME;
	}

	public void setJCO_R3NAME(String JCO_R3NAME) {
		this.JCO_R3NAME = JCO_R3NAME;
	}

	public String getJCO_MSSERV() {
		return JCO_MSSERV;
	}

	public void setJCO_MSSERV(String JCO_MSSERV) {
		this.JCO_MSSERV = JCO_MSSERV;
	}
}
