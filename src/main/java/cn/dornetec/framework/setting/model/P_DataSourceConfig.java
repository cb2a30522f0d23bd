/*
 * Holds connection settings for one external data source, stored as a row of P_DataSourceConfig in
 * SYSDB per its annotations. One class carries the fields for every source type. A row fills only
 * the group its configType needs, such as JDBC fields, message queue host and keys, or SAP logon
 * values, and leaves the rest null or false. Numeric settings such as port and connection limits
 * are held as strings and must be parsed by whoever uses them.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 数据源配置
 * configType为数据源类型(关系数据库、SAP、消息队列等), 各类型只使用其中的部分属性; password为加密后的值
 */
@DBName(name="SYSDB")
@Table(name="P_DataSourceConfig")
public class P_DataSourceConfig extends BaseEntry {
	/**
	 * 属性说明: 数据源id
	 */
	private String configId;
	/**
	 * 属性说明: 数据源名称
	 */
	private String configName;
	/**
	 * 属性说明: 数据源类型
	 */
	private String configType;
	/**
	 * 属性说明: 分类id
	 */
	private String categoryId;
	/**
	 * 属性说明: 状态,"1"启用
	 */
	private String state;
	/**
	 * 属性说明: 驱动类
	 */
	private String driverClass;
	/**
	 * 属性说明: 驱动jar包路径或目录
	 */
	private String driverJarPath;
	/**
	 * 属性说明: 连接Url
	 */
	private String jdbcUrl;
	/**
	 * 属性说明: 连接池类,MQTT时为clientId
	 */
	private String dataSource;
	/**
	 * 属性说明: 用户名
	 */
	private String userId;
	/**
	 * 属性说明: 密码
	 */
	private String password;
	/**
	 * 属性说明: schema,RocketMQ时为groupId
	 */
	private String schemaUserId;
	/**
	 * 属性说明: 扩展属性,每行一个key=value
	 */
	private String props;
	/**
	 * 属性说明: 是否在启动时初始化连接
	 */
	private boolean initConnFlag;
	/**
	 * 属性说明: 是否允许重新连接
	 */
	private boolean reConnectionFlag;
	/**
	 * 属性说明: 是否为集群
	 */
	private boolean clusterFlag;
	/**
	 * 属性说明: 最大连接数
	 */
	private String maxConnectNum;
	/**
	 * 属性说明: 最大线程数
	 */
	private String maxThreadNum;
	/**
	 * 属性说明: 主机
	 */
	private String host;
	/**
	 * 属性说明: 端口
	 */
	private String port;
	/**
	 * 属性说明: 虚拟主机,RocketMQ时为nameServer地址
	 */
	private String virtualHost;
	/**
	 * 属性说明: JMS类型,ActiveMQ或IBMMQ
	 */
	private String jmsType;
	/**
	 * 属性说明: AccessKey
	 */
	private String accessKeyId;
	/**
	 * 属性说明: AccessKey密钥
	 */
	private String accessKeySecret;
	/**
	 * 属性说明: SAP客户端
	 */
	private String client;
	/**
	 * 属性说明: SAP系统编号
	 */
	private String sysnr;
	/**
	 * 属性说明: SAP登录语言
	 */
	private String lang;
	/**
	 * 属性说明: SAP路由
	 */
	private String sapRouter;
	/**
	 * 属性说明: SAP登录组
	 */
	private String sapGroup;
	/**
	 * 属性说明: SAP系统id(R3NAME)
	 */
	private String sapR3NAME;
	/**
	 * 属性说明: SAP消息服务端口(MSSERV)
	 */
	private String sapMSSERV;

	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	/**
	 * configType decides which of the fields below are read. Its setter clears nothing, so
	 * changing the type of an existing entry leaves the old type's values in place.
	 */
	public String getConfigType() {
		return configType;
	}
	public void setConfigType(String configType) {
		this.configType = configType;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getDriverClass() {
		return driverClass;
	}
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}
	/**
	 * driverJarPath may name a single jar or a directory, so code loading drivers from it must
	 * handle both.
	 */
	public String getDriverJarPath() {
		return driverJarPath;
	}
	public void setDriverJarPath(String driverJarPath) {
		this.driverJarPath = driverJarPath;
	}
	public String getJdbcUrl() {
		return jdbcUrl;
	}
	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}
	/**
	 * dataSource, schemaUserId and virtualHost each change meaning with configType; for example,
	 * they may hold an MQTT client id, a RocketMQ group id or a name server address. Code reading
	 * them must branch on configType first.
	 */
	public String getDataSource() {
		return dataSource;
	}
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * The value is returned exactly as stored, which is the encrypted text. No decryption happens
	 * here.
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSchemaUserId() {
		return schemaUserId;
	}
	public void setSchemaUserId(String schemaUserId) {
		this.schemaUserId = schemaUserId;
	}
	/**
	 * props packs extra settings as one key=value per line in a single string. Splitting and
	 * parsing the lines is not done here.
	 */
	public String getProps() {
		return props;
	}
	public void setProps(String props) {
		this.props = props;
	}
	/**
	 * The three boolean flags default to false. A new entry therefore does not connect at startup,
	 * does not reconnect and is not treated as a cluster until the flags are set.
	 */
	public boolean getInitConnFlag() {
		return initConnFlag;
	}
	public void setInitConnFlag(boolean initConnFlag) {
		this.initConnFlag = initConnFlag;
	}
	public boolean getReConnectionFlag() {
		return reConnectionFlag;
	}
	public void setReConnectionFlag(boolean reConnectionFlag) {
		this.reConnectionFlag = reConnectionFlag;
	}
	public boolean getClusterFlag() {
		return clusterFlag;
	}
	public void setClusterFlag(boolean clusterFlag) {
		this.clusterFlag = clusterFlag;
	}
	/**
	 * maxConnectNum and maxThreadNum are strings with no range check here. An empty or non-numeric
	 * value only fails when someone parses it.
	 */
	public String getMaxConnectNum() {
		return maxConnectNum;
	}
	public void setMaxConnectNum(String maxConnectNum) {
		this.maxConnectNum = maxConnectNum;
	}
	public String getMaxThreadNum() {
		return maxThreadNum;
	}
	public void setMaxThreadNum(String maxThreadNum) {
		this.maxThreadNum = maxThreadNum;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * port is also a String, so a value such as "8080" must be parsed to an int before use. The
	 * range 0 to 65535 is not enforced here.
	 */
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getVirtualHost() {
		return virtualHost;
	}
	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}
	public String getJmsType() {
		return jmsType;
	}
	public void setJmsType(String jmsType) {
		this.jmsType = jmsType;
	}
	/**
	 * accessKeyId and accessKeySecret work as a pair. Nothing here checks that both are set, so
	 * setting only one leaves the pair incomplete.
	 */
	public String getAccessKeyId() {
		return accessKeyId;
	}
	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}
	public String getAccessKeySecret() {
		return accessKeySecret;
	}
	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
	}
	/**
	 * sysnr is held as text, so a system number such as "00" keeps its leading zero, which an int
	 * would drop.
	 */
	public String getSysnr() {
		return sysnr;
	}
	public void setSysnr(String sysnr) {
		this.sysnr = sysnr;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	/**
	 * The SAP fields from client through sapMSSERV only matter for SAP sources. They are plain
	 * strings with no check of how they relate to each other.
	 */
	public String getSapRouter() {
		return sapRouter;
	}
	public void setSapRouter(String sapRouter) {
		this.sapRouter = sapRouter;
	}
	public String getSapGroup() {
		return sapGroup;
	}
	public void setSapGroup(String sapGroup) {
		this.sapGroup = sapGroup;
	}
	public String getSapR3NAME() {
		return sapR3NAME;
	}
	public void setSapR3NAME(String sapR3NAME) {
		this.sapR3NAME = sapR3NAME;
	}
	public String getSapMSSERV() {
		return sapMSSERV;
	}
	public void setSapMSSERV(String sapMSSERV) {
		this.sapMSSERV = sapMSSERV;
	}
}
