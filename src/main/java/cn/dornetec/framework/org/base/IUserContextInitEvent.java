/*
 * Declares one callback that receives the context being built plus the user id and may throw any
 * Exception.
 */
package cn.dornetec.framework.org.base;

import cn.dornetec.framework.org.model.P_OrgPersonContext;

/**
 * 初始化用户组织上下文时的扩展事件，用于向P_OrgPersonContext中补充信息。
 *
 *
 */
public interface IUserContextInitEvent {

	public void initUserContext(P_OrgPersonContext context,String userId) throws Exception;
}
