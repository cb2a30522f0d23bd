/*
 * Declares persistence for links between a permission and a resource: listing and paging by
 * permission, reverse lookups of permission ids or names by resource, a pair existence check,
 * save, and deletes by permission, resource, id list or entry.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;

import java.util.List;

import org.bson.Document;

public interface IPermissionMapResourceDao extends IBaseDao<P_PermissionMapResourceEntry> {
    public List<P_PermissionMapResourceEntry> listAllByPermissionId(String permissionId) throws Exception;

    /**
     * The Mongo implementation matches serviceId against the resourceId field.
     */
    public List<P_PermissionMapResourceEntry> listPermissionByServiceId(String serviceId) throws Exception;

    public List<String> listPermissionIdByResId(String resId) throws Exception;

    public List<String> listPermissionNameByResId(String resId) throws Exception;

    public IBasePageBean<P_PermissionMapResourceEntry> listPageByPermissionId(String permissionId) throws Exception;

    public int deleteByPermissionId(String permissionId) throws Exception;

    public int deleteByResourceId(String resourceId) throws Exception;

    public P_PermissionMapResourceEntry getById(String id) throws Exception;

    public int delete(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public Document save(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception;

    /**
     * True when any stored mapping pairs this permission with this resource.
     */
    public boolean isExistsResourceId(String permissionId, String resourceId) throws Exception;
}
