/*
 * Declares the persistence contract for permission configuration entries on top of IBaseDao. It
 * covers reads by id, id list, permission ids or app id, a page query, a field uniqueness check,
 * save and deletes.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IPermissionConfigDao extends IBaseDao<P_PermissionConfigEntry> {
    public long getCountByAppId(String appId) throws Exception;

    public List<P_PermissionConfigEntry> listAll() throws Exception;

    public List<P_PermissionConfigEntry> listByIds(String ids) throws Exception;

    /**
     * permissionIds is one comma-separated string, and the Mongo implementation matches each token
     * against the permissionId field rather than the document id.
     */
    public List<P_PermissionConfigEntry> listByPermissionIds(String permissionIds) throws Exception;

    public P_PermissionConfigEntry getById(String id) throws Exception;

    public int delete(P_PermissionConfigEntry appConfigEntry) throws Exception;

    /**
     * In the Mongo implementation ids is comma-separated, each permission's resource and org
     * mappings are removed too, and the result counts the ids given.
     */
    public int deleteByIds(String ids) throws Exception;

    public Document save(P_PermissionConfigEntry appConfigEntry) throws Exception;

    public void deleteAll() throws Exception;

    public IBasePageBean<P_PermissionConfigEntry> listByPage() throws Exception;

    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;
}
