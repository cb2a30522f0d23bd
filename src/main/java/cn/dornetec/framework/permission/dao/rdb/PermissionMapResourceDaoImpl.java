/*
 * Maintains rows that map permissions to resources and looks them up by permissionId, resourceId
 * or id. Every save and delete first clears PermissionMapResourceCacheUtil. Operations that know
 * the resource clear only that resource's entries, while deleteByPermissionId clears the whole
 * cache because it does not look up which resources the permission covered. deleteByIds loads the
 * matching rows first and deletes them one by one through delete, so each row's resource cache is
 * cleared. Two helpers turn the rows for a resource into lists of permission ids or permission
 * names.
 */
package cn.dornetec.framework.permission.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;
import cn.dornetec.framework.permission.service.PermissionMapResourceCacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>
 * 实现功能：
 * 实现 《权限表资源映身表》维护功能
 * </p>
 **/
@BeanConfig(appId = "core",
        beanId = "Rdb.PermissionMapResourceDao",
        beanName = "权限与资源映身表持久化类",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionMapResourceDaoImpl extends RdbBaseDao<P_PermissionMapResourceEntry> implements IPermissionMapResourceDao {

    @Override
    public List<P_PermissionMapResourceEntry> listAllByPermissionId(String permissionId) throws Exception {
        // The single permissionId is passed where the helper takes key ids and is matched on the
        // permissionId column.
        return RdbUtil.listBeansByKeyIds(this.getTableName(), permissionId, "permissionId", P_PermissionMapResourceEntry.class);
    }

    @Override
    public List<P_PermissionMapResourceEntry> listPermissionByServiceId(String resourceId) throws Exception {
        // Filters on the resourceId column, so it returns every permission mapped to that
        // resource.
        return RdbUtil.listBeansByKeyIds(this.getTableName(), resourceId, "resourceId", P_PermissionMapResourceEntry.class);
    }

    @Override
    public List<String> listPermissionIdByResId(String resId) throws Exception {
        // The ids keep the order of the mapping rows, and a permission mapped twice to the same
        // resource appears twice.
        List<P_PermissionMapResourceEntry> mapList = listPermissionByServiceId(resId);
        List<String> permissionIdList = new ArrayList<>();
        for (P_PermissionMapResourceEntry obj : mapList) {
            permissionIdList.add(obj.getPermissionId());
        }
        return permissionIdList;
    }

    @Override
    public IBasePageBean<P_PermissionMapResourceEntry> listPageByPermissionId(String permissionId) throws Exception {
        // Pages through this permission's rows in ascending id order, on a connection from
        // RdbUtil.getConnection(). The where fragment is built from the value after
        // RdbUtil.formatSqlValue.
        return RdbPageUtil.listByPage(RdbUtil.getConnection(),
                this, "*", "order by id asc",
                new StringBuilder()
                        .append("permissionId='")
                        .append(RdbUtil.formatSqlValue(permissionId))
                        .append("'")
                        .toString());
    }

    @Override
    public P_PermissionMapResourceEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(this.getTableName(), id, "id", P_PermissionMapResourceEntry.class);
    }

    @Override
    public Document save(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception {
        // Clears only the cache entries of the resource named on the entry being saved, before the
        // write.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(permissionMapResourceEntry.getResourceId());
        if (StringUtils.isBlank(permissionMapResourceEntry.getId())) {
            permissionMapResourceEntry.setId(DocumentUtil.getNewDocumentId());
        }
        RdbUtil.saveBean(this.getTableName(), permissionMapResourceEntry);
        return DocumentUtil.bean2Doc(permissionMapResourceEntry);
    }

    @Override
    public int deleteByPermissionId(String permissionId) throws Exception {
        // A permission id alone does not say which resources are affected, so the whole cache is
        // cleared.
        PermissionMapResourceCacheUtil.clear();
        return RdbUtil.deleteByKeyId(this.getTableName(), permissionId, "permissionId");
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int count = 0;
        // The rows are loaded first so that delete can read each row's resourceId. Ids with no
        // matching row add nothing, so "a,b" where only "a" exists returns 1.
        List<P_PermissionMapResourceEntry> objs = RdbUtil.listBeansByKeyIds(this.getTableName(),
                ids, "id", P_PermissionMapResourceEntry.class);
        for (P_PermissionMapResourceEntry obj : objs) {
            delete(obj);
            count++;
        }
        return count;
    }

    @Override
    public int delete(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception {
        // The cache key comes from the passed entry's resourceId, while the row is deleted by its
        // id.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(permissionMapResourceEntry.getResourceId());
        return RdbUtil.deleteByKeyId(this.getTableName(), permissionMapResourceEntry.getId(), "id");
    }

    @Override
    public boolean isExistsResourceId(String permissionId, String resourceId) throws Exception {
        // Both values are passed as ? parameters to RdbUtil.isExists instead of being joined into
        // the SQL text.
        String sql = new StringBuilder()
                .append("select * from ")
                .append(getTableName())
                .append(" where permissionId=? and resourceId=?")
                .toString();
        return RdbUtil.isExists(RdbUtil.getConnection(), sql, permissionId, resourceId);
    }


    @Override
    public List<String> listPermissionNameByResId(String resId) throws Exception {
        // Uses the same resourceId lookup as listPermissionByServiceId but returns the permission
        // name stored on each mapping row, keeping order and duplicates.
        List<P_PermissionMapResourceEntry> mapList = RdbUtil.listBeansByKeyIds(this.getTableName(),
                resId, "resourceId", P_PermissionMapResourceEntry.class);
        List<String> permissionNameList = new ArrayList<>();
        for (P_PermissionMapResourceEntry obj : mapList) {
            permissionNameList.add(obj.getPermissionName());
        }
        return permissionNameList;
    }

    @Override
    public int deleteByResourceId(String resourceId) throws Exception {
        // The cache is cleared before the rows are deleted.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(resourceId);
        return RdbUtil.deleteByKeyId(this.getTableName(), resourceId, "resourceId");
    }
}
