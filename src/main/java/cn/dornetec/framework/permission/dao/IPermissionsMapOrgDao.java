/*
 * Declares persistence for links between permissions and organisation codes, with lookups from
 * either side, a reverse lookup of permission ids for an org code and type, save, and deletes by
 * id list, permission or org code.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;

import java.util.List;

import org.bson.Document;

public interface IPermissionsMapOrgDao extends IBaseDao<P_PermissionsMapOrgEntry> {
    public P_PermissionsMapOrgEntry getByPermissionIdAndOrgResCode(String permissionId, String orgResCode) throws Exception;

    /**
     * In the Mongo implementation orgResCode may be comma-separated, orgResType must also match,
     * and a null code gives an empty list.
     */
    public List<String> listPermissionsIdByOrgResCode(String orgResCode, String orgResType) throws Exception;

    public List<P_PermissionsMapOrgEntry> listByPermissionId(String permissionId) throws Exception;

    public List<P_PermissionsMapOrgEntry> listByOrgResCode(String orgResCode) throws Exception;

    public P_PermissionsMapOrgEntry getById(String id) throws Exception;

    public int delete(P_PermissionsMapOrgEntry obj) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public int deleteByPermissionId(String permissionId) throws Exception;

    public int deleteByOrgResCode(String orgResCode) throws Exception;

    public Document save(P_PermissionsMapOrgEntry obj) throws Exception;
}
