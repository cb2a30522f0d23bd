/*
 * Decides access for the current user from AppContext, first at the application level and then for
 * a single API. checkAppPermission runs its tests in a fixed order: anonymous-allowed app,
 * anonymous user, super admin, empty read role, and then permission overlap. The first test that
 * matches decides the code. checkServicePermission gets the API's permission ids through the
 * cache, or from the DAO on a miss, and allows the call if they overlap the user's ids.
 */
package cn.dornetec.framework.permission.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.org.service.PersonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @title:权限控制上下文对象
 *
 */
public class UrlPermissionControl {
    
	/**
	 * 检查应用URL的访问权限
	 * @param appId
	 * @return  3 表示超级管理员权限的访问，2表示没有访问应用的权限, 1表示有访问应用的权限,0表示匿名访问
	 * @throws Exception
	 */
	 public static int checkAppPermission(String appId) throws Exception{
			String userId = AppContext.getUserId();
			P_ApplicationConfigEntry applicationConfigEntry = ApplicationConfigCacheUtil.getApplicationConfig(appId);
			boolean anonymousFlag = applicationConfigEntry.getAnonymousFlag();
			// This test comes before the anonymous-user test, so an app that allows anonymous
			// access returns 1 even to a user who is not logged in.
			if ( anonymousFlag ) {//如果是匿名访问,则直接跳过
				return 1;
			}
			if ( userId.equals(PersonUtil.ANONYMOUS) ) {//没有登陆只有匿名用户可以访问
				return 0;
			}
			//判断登录用户是否是本应用的超级管理员
			String superAdminList = applicationConfigEntry.getAppSuperAdmin();
			if (StringUtils.isNotBlank(superAdminList)) {
				//多个以逗号分割
				List<String> superAdminListCopy = CommonUtil.splitAsList(superAdminList, ",");
				if ( superAdminListCopy.contains(userId) ) {
					return 3;
				}
			}
			
			// The read role holds permission ids separated by commas; when it is blank, any
			// logged-in user who is not a super admin gets 1.
			String readRolePermissionId = applicationConfigEntry.getReadRole();
			if ( StringUtils.isBlank(readRolePermissionId) ) {//如果访问权限为空,则直接跳过访问处理
				return 1;
			}
			//判断登录用户是否有访问当前应用的权限
			List<String> userPermissionIdList = AppContext.getUserContext().getPermissionId();
			if ( userPermissionIdList == null || userPermissionIdList.size() == 0 ) {
				return 2;
			} else {
				// For example, a read role of "p1,p2" and user ids [p2,p5] share p2, so the result
				// is 1; with no shared id the code falls through to 2.
				List<String> readRolePermissionArray = Arrays.asList(StringUtils.split(readRolePermissionId, ","));
				//如果有相同元素,则可以访问
				if (CommonUtil.hasCommonMembers(readRolePermissionArray, userPermissionIdList)) {
					return 1;
				} 
			}
			if (AppContext.getDebug()) {
				LogUtil.info("提示:用户(" + AppContext.getUserId() + ")无权调用本应用下的API,应用中绑定的权限为:" +  readRolePermissionId + " 用户的权限为:" + userPermissionIdList);
			}
			return 2;  
	 }
    
	/**
	 * API权限验证
	 * @param urlConfigEntry
	 * @return true 表示当前用户有权访问该API
	 * @throws Exception
	 */
    public static boolean checkServicePermission(P_ActionUrlConfigEntry urlConfigEntry) throws Exception{
        //检查api的权限
        //1.从缓存中获取，当前API是否可以被角色下的用户访问
        List<String> copyResPermissionList = PermissionMapResourceCacheUtil.getPermissionsCacheByResId(urlConfigEntry.getId());
        // On a miss, the list is loaded from the DAO and a separate copy is cached, so the list
        // used below is not the cached object.
        if (copyResPermissionList == null) {
            copyResPermissionList = PermissionLogic.getPermissionsIdByResId(urlConfigEntry.getId());
            List<String> cacheResPermissionList = new ArrayList<String>(); 
            cacheResPermissionList.addAll(copyResPermissionList);
            PermissionMapResourceCacheUtil.setPermissionsCacheByResId(urlConfigEntry.getId(), cacheResPermissionList);
        }
        
        if (AppContext.getDebug()) {
            LogUtil.debug(urlConfigEntry.getMapUrl() + " API的权限为:" + copyResPermissionList);
        }
        // The work is done on a copy because retainAll below modifies its list.
        List<String> newCopyResPermissionList = new ArrayList<String>();
        newCopyResPermissionList.addAll(copyResPermissionList);
        if (newCopyResPermissionList.size() > 0) {
            // The full list is captured as text before retainAll shrinks the copy, so the denial
            // log shows every id the API requires.
            String newCopyResPermissionListStr = newCopyResPermissionList.toString();

            //获取用户所有权限ID
            List<String> orgPermissionList = AppContext.getUserContext().getPermissionId();
            // A user with no permission list is denied whenever the API requires any permission.
            if ( orgPermissionList == null) {
            	return false;
            }
            //取有交集是否大于0,有交集
            newCopyResPermissionList.retainAll(orgPermissionList);
            if (newCopyResPermissionList.size() > 0) {
                return true;
            } else {
                if (AppContext.getDebug()) {
                    LogUtil.debug("提示:用户(" + AppContext.getUserId() + ")没有足够的权限访问本API(" + urlConfigEntry.getMapUrl() + ")"  + "API的权限为 :" + newCopyResPermissionListStr + " " + AppContext.getUserId() + "的权限为:" + orgPermissionList);
                }
            }
        } else {//没有单独配置权限的默认都可以被访问
            // An API with no bound permissions is open to every caller.
            return true;
        }
        return false;
    }
}
