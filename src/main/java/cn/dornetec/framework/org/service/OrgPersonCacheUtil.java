/*
 * Static helpers over the PersonContextCache region of CacheManager, which holds
 * P_OrgPersonContext objects keyed by user id. Writes take the key from the context's own userId.
 * The role and permission variants scan every cached entry and evict those whose list contains the
 * given value, so the next getPersonContext call in OrgPersonLogic rebuilds them from the
 * database.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.org.model.P_OrgPersonContext;

import java.util.HashMap;
import java.util.List;

/**
 * 用户上下文缓存工具类
 */

public class OrgPersonCacheUtil {
    /**
     * 删除用户操作人的缓存信息
     *
     * @param userId 用户编码
     * @throws Exception
     */
    public static void removePersonContextCacheByUserId(String userId) throws Exception {
        CacheManager.remove(CacheFactory.PersonContextCache, userId);
    }

    /**
     * 删除全部用户操作人的缓存信息
     *
     * @throws Exception
     */
    public static void removePersonContextCache() throws Exception {
        // Clears the whole region at once rather than one key.
        CacheManager.remove(CacheFactory.PersonContextCache);
    }

    /**
     * 删除用户角色下的全部用户的缓存信息
     *
     * @param roleCode 用户角色编码
     * @throws Exception
     */
    public static void removePersonContextCacheByRoleCode(String roleCode) throws Exception {
        // Full scan, so cost grows with the number of cached users. Every entry is cast to
        // P_OrgPersonContext, so only that type may be stored here. Entries with a null role list
        // are left in place.
        HashMap<String, Object> allUserCaches = CacheManager.getAllCacheObjects(CacheFactory.PersonContextCache);
        for (String key : allUserCaches.keySet()) {
            P_OrgPersonContext personContext = (P_OrgPersonContext) allUserCaches.get(key);
            List<String> rolesCode = personContext.getRolesCode();
            if (rolesCode != null && rolesCode.contains(roleCode)) {
                // Evicts by the context's userId, which setPersonContextCache also uses as the
                // key, so it matches for entries stored through this class.
                CacheManager.remove(CacheFactory.PersonContextCache, personContext.getUserId());
            }
        }
    }

    /**
     * 删除权限全部用户的缓存信息
     *
     * @param permissionId 权限id
     * @throws Exception
     */
    public static void removePersonContextCacheByPermissionId(String permissionId) throws Exception {
        // Same scan as the role variant, matched against each context's permission id list;
        // entries with a null list are kept.
        HashMap<String, Object> allUserCaches = CacheManager.getAllCacheObjects(CacheFactory.PersonContextCache);
        for (String key : allUserCaches.keySet()) {
            P_OrgPersonContext personContext = (P_OrgPersonContext) allUserCaches.get(key);
            List<String> permissionIds = personContext.getPermissionId();
            if (permissionIds != null && permissionIds.contains(permissionId)) {
                CacheManager.remove(CacheFactory.PersonContextCache, personContext.getUserId());
            }
        }
    }

    public static P_OrgPersonContext getPersonContextCache(String userId) throws Exception {
        return (P_OrgPersonContext) CacheManager.get(CacheFactory.PersonContextCache,  userId);
    }

    public static void setPersonContextCache(P_OrgPersonContext personContext) throws Exception{
        // The key comes from the context, so userId must be set before this call.
        CacheManager.put(CacheFactory.PersonContextCache, personContext.getUserId(), personContext);
    }

}
