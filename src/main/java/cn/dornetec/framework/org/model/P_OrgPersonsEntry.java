/*
 * Entity for a user account, stored in P_OrgPersons in ORGDB. Besides identity and contact data,
 * it holds login controls: a password hash, a password expiry date, a current role, IP whitelists
 * and allowed services. It also holds AppKey credentials and token expiry, and per-user request
 * limits that fall back to role settings. The department name is marked @NoStore, so it is not
 * persisted. The login context class extends this one with session-only data.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 用户管理
 */
@DBName(name="ORGDB")
@Table(name="P_OrgPersons")
public class P_OrgPersonsEntry extends BaseEntry {
	/**
	 * 属性说明: 登录用户id
	 */
	private String userId;
	/**
	 * 属性说明: 用户名
	 */
	private String userName;
	/**
	 * 属性说明: 登录密码(md5)
	 */
	private String password;
	/**
	 * 属性说明: 所在部门编号
	 */
	private String departmentCode;
	/**
	 * 属性说明: 所在部门名称,读取时根据部门编号填充
	 */
	@NoStore
	private String departmentName;
	/**
	 * 属性说明: 职务
	 */
	private String jobDesc;
	/**
	 * 属性说明: 邮箱
	 */
	private String mail;
	/**
	 * 属性说明: 手机号
	 */
	private String mobilePhone;
	/**
	 * 属性说明: 企业名称
	 */
	private String enterpriseName;
	/**
	 * 属性说明: 状态
	 */
	private String state;
	/**
	 * 属性说明: 用户类型,2为应用系统帐号
	 */
	private int userType;
	/**
	 * 属性说明: 语言
	 */
	private String language;
	/**
	 * 属性说明: 密码有效日期yyyy-MM-dd,为空时不检查
	 */
	private String pwdChangeTime;
	/**
	 * 属性说明: 当前使用的角色编码,不为空时只使用此角色的权限
	 */
	private String currentRoleCode;
	/**
	 * 属性说明: 可访问的模块
	 */
	private String modules;
	/**
	 * 属性说明: 允许访问的ip白名单
	 */
	private String ip;
	/**
	 * 属性说明: AppKey认证时允许请求的ip
	 */
	private String requestAllowIP;
	/**
	 * 属性说明: 可访问的服务名称,*为全部
	 */
	private String aclServiceNames;
	/**
	 * 属性说明: AppKey
	 */
	private String appKey;
	/**
	 * 属性说明: 密钥
	 */
	private String secretkey;
	/**
	 * 属性说明: token有效时间
	 */
	private String tokenExpiresTime;
	/**
	 * 属性说明: 每秒请求数限制,0时取角色的设置
	 */
	private int qps;
	/**
	 * 属性说明: 每天最大请求数,0时取角色的设置
	 */
	private int maxreq;
	/**
	 * 属性说明: 积分
	 */
	private int points;
	/**
	 * 属性说明: 绑定的微信uid
	 */
	private String vxUid;
	/**
	 * 属性说明: 排序
	 */
	private String sort;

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
	public String getPassword() {
		return password;
	}
	/**
	 * The field holds an md5 hash, so callers must hash a password before setting it and compare
	 * hashes, not plain text.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDepartmentCode() {
		return departmentCode;
	}
	public void setDepartmentCode(String departmentCode) {
		// Only the department code is stored; the name below is derived from it when read.
		this.departmentCode = departmentCode;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		// Because of @NoStore, a name set here is lost on save and must be filled again from the
		// department code after loading.
		this.departmentName = departmentName;
	}
	public String getJobDesc() {
		return jobDesc;
	}
	public void setJobDesc(String jobDesc) {
		this.jobDesc = jobDesc;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	public String getEnterpriseName() {
		return enterpriseName;
	}
	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		// The type is an int where 2 marks an application system account; no other values are
		// defined here.
		this.userType = userType;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getPwdChangeTime() {
		return pwdChangeTime;
	}
	public void setPwdChangeTime(String pwdChangeTime) {
		// The date is a yyyy-MM-dd string; when blank, no password expiry check applies.
		this.pwdChangeTime = pwdChangeTime;
	}
	public String getCurrentRoleCode() {
		return currentRoleCode;
	}
	public void setCurrentRoleCode(String currentRoleCode) {
		// When this is non-blank, only this one role's permissions apply instead of the full set.
		this.currentRoleCode = currentRoleCode;
	}
	public String getModules() {
		return modules;
	}
	public void setModules(String modules) {
		this.modules = modules;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		// The whitelist is a single string; any list format is up to the code that parses it.
		this.ip = ip;
	}
	public String getRequestAllowIP() {
		return requestAllowIP;
	}
	public void setRequestAllowIP(String requestAllowIP) {
		// This whitelist is separate from ip and, going by its comment, applies to AppKey
		// requests.
		this.requestAllowIP = requestAllowIP;
	}
	public String getAclServiceNames() {
		return aclServiceNames;
	}
	public void setAclServiceNames(String aclServiceNames) {
		// The value "*" grants access to every service name.
		this.aclServiceNames = aclServiceNames;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getSecretkey() {
		return secretkey;
	}
	public void setSecretkey(String secretkey) {
		// The secret key is kept as a plain string next to the appKey.
		this.secretkey = secretkey;
	}
	public String getTokenExpiresTime() {
		return tokenExpiresTime;
	}
	public void setTokenExpiresTime(String tokenExpiresTime) {
		// The token expiry is kept as a string, and its unit is not defined here.
		this.tokenExpiresTime = tokenExpiresTime;
	}
	public int getQps() {
		return qps;
	}
	public void setQps(int qps) {
		// The int defaults to 0, so a user whose limit was never set inherits the role's
		// per-second limit.
		this.qps = qps;
	}
	public int getMaxreq() {
		return maxreq;
	}
	public void setMaxreq(int maxreq) {
		// As with qps, 0, which is also the default, means the role's daily limit applies.
		this.maxreq = maxreq;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		// Points are an int with no bounds checked here.
		this.points = points;
	}
	public String getVxUid() {
		return vxUid;
	}
	public void setVxUid(String vxUid) {
		this.vxUid = vxUid;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		// The sort value is text, so "10" orders before "9" unless values are zero-padded.
		this.sort = sort;
	}
}
