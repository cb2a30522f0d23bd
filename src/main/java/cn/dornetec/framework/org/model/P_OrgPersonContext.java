/*
 * Extends the stored user record with login-session data that has no table of its own: role codes,
 * permission ids, the apps the user administers, token properties and an AppKey flag. The list
 * fields start as empty ArrayLists. The check methods test them: app admin by membership, and
 * roles and permissions by "any one of" matching through a shared helper.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.org.service.PersonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 类功能描述: 当前登录用户的上下文(会话)对象, 不存储
 * 由OrgPersonLogic.getPersonContext()根据用户记录初始化并放入缓存, 再由AppThreadManager设置到当前线程中;
 * 用户的基本信息继承自P_OrgPersonsEntry, 另外保存用户拥有的角色、权限及作为超级管理员的应用
 */
public class P_OrgPersonContext extends P_OrgPersonsEntry {
	/**
	 * 属性说明: 用户拥有的角色编码(包括所在部门的角色)
	 */
	private List<String> rolesCode = new ArrayList<String>();
	/**
	 * 属性说明: 用户拥有的权限id
	 */
	private List<String> permissionId = new ArrayList<String>();
	/**
	 * 属性说明: 用户作为超级管理员的应用id
	 */
	private List<String> superAppIds = new ArrayList<String>();
	/**
	 * 属性说明: 登录token中的扩展属性
	 */
	private String tokenProps;
	/**
	 * 属性说明: 是否通过AppKey认证登录
	 */
	private boolean appKeyUserFlag;

	public List<String> getRolesCode() {
		return rolesCode;
	}
	public void setRolesCode(List<String> rolesCode) {
		// The setter stores the caller's list reference, not a copy. A null list is allowed, and
		// the checks below then return false.
		this.rolesCode = rolesCode;
	}
	public List<String> getPermissionId() {
		return permissionId;
	}
	public void setPermissionId(List<String> permissionId) {
		this.permissionId = permissionId;
	}
	public List<String> getSuperAppIds() {
		return superAppIds;
	}
	public void setSuperAppIds(List<String> superAppIds) {
		this.superAppIds = superAppIds;
	}
	public String getTokenProps() {
		return tokenProps;
	}
	public void setTokenProps(String tokenProps) {
		this.tokenProps = tokenProps;
	}
	public boolean getAppKeyUserFlag() {
		return appKeyUserFlag;
	}
	public void setAppKeyUserFlag(boolean appKeyUserFlag) {
		this.appKeyUserFlag = appKeyUserFlag;
	}

	/**
	 * 是否为系统超级管理员, 即配置项administrator.userid指定的用户(默认admin)
	 */
	public boolean isSystemSuperAdmin() {
		// The comparison uses only the user id, not roles or superAppIds.
		return PersonUtil.ADMIN.equals(getUserId());
	}

	/**
	 * 是否为指定应用的超级管理员
	 * @param appId 应用id
	 */
	public boolean isAppSuperAdmin(String appId) {
		// An exact match on the app id is required; a null superAppIds list means the user
		// administers no app.
		return superAppIds != null && superAppIds.contains(appId);
	}

	/**
	 * 用户是否拥有其中任意一个角色
	 * @param roleCodes 角色编码列表
	 */
	public boolean inRoles(List<String> roleCodes) {
		// This checks the full role list held in the context; currentRoleCode is not consulted
		// here.
		return containsAny(rolesCode, roleCodes);
	}

	/**
	 * 用户是否拥有其中任意一个权限
	 * @param permissionIds 权限id列表
	 */
	public boolean inPermission(List<String> permissionIds) {
		return containsAny(permissionId, permissionIds);
	}

	private static boolean containsAny(List<String> userCodes, List<String> codes) {
		// A null on either side is treated as no match, not as an error.
		if (userCodes == null || codes == null) {
			return false;
		}
		// The loop stops at the first hit: with user roles [r1, r2] and required [r3, r2], it
		// returns true on r2. An empty required list returns false.
		for (String code : codes) {
			if (userCodes.contains(code)) {
				return true;
			}
		}
		return false;
	}
}
