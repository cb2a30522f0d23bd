/*
 * Maintains rows that link permissions to organization resources, identified by orgResCode and
 * orgResType. Each save and each delete removes the person context cache through
 * OrgPersonCacheUtil before it touches the table. listPermissionsIdByOrgResCode builds one select
 * that matches any of several comma-separated codes within a single type and returns the
 * permission id of every matching row. Single-row lookups by permission and code use bound
 * parameters.
 */
package cn.dornetec.framework.permission.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>
 * 实现功能：
 * 权限与组织关系维护实现
 * </p>
 **/
@BeanConfig(appId = "core",
        beanId = "Rdb.PermissionsMapOrgDao",
        beanName = "权限与组织关系维护Dao",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionsMapOrgDaoImpl extends RdbBaseDao<P_PermissionsMapOrgEntry> implements IPermissionsMapOrgDao {

    @Override
    public P_PermissionsMapOrgEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(this.getTableName(), id, "id", P_PermissionsMapOrgEntry.class);
    }

    @Override
    public Document save(P_PermissionsMapOrgEntry obj) throws Exception {
        // The person context cache is removed before the write, so a failed save still leaves it
        // removed.
        OrgPersonCacheUtil.removePersonContextCache();
        // A blank id gets a generated one, and a present id is kept for saveBean.
        if (StringUtils.isBlank(obj.getId())) {
            obj.setId(DocumentUtil.getNewDocumentId());
        }
        RdbUtil.saveBean(this.getTableName(), obj);
        return DocumentUtil.bean2Doc(obj);
    }

    @Override
    public List<P_PermissionsMapOrgEntry> listByPermissionId(String permissionId) throws Exception {
        return RdbUtil.listBeansByKeyIds(this.getTableName(), permissionId, "permissionId", P_PermissionsMapOrgEntry.class);
    }

    @Override
    public List<P_PermissionsMapOrgEntry> listByOrgResCode(String orgResCode) throws Exception {
        // Matches on the orgResCode column, so every permission row linked to that code is
        // returned.
        return RdbUtil.listBeansByKeyIds(this.getTableName(), orgResCode, "orgResCode", P_PermissionsMapOrgEntry.class);
    }

    @Override
    public int deleteByPermissionId(String permissionId) throws Exception {
        // Clears the person context cache before removing every row of the permission.
        OrgPersonCacheUtil.removePersonContextCache();
        return RdbUtil.deleteByKeyId(this.getTableName(), permissionId, "permissionId");
    }

    @Override
    public int deleteByOrgResCode(String orgResCode) throws Exception {
        // Clears the person context cache before removing every row linked to the organization
        // code.
        OrgPersonCacheUtil.removePersonContextCache();
        return RdbUtil.deleteByKeyId(this.getTableName(), orgResCode, "orgResCode");
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // The person context cache is removed before the base class deletes the rows.
        OrgPersonCacheUtil.removePersonContextCache();
        return super.deleteByIds(ids);
    }

    @Override
    public List<String> listPermissionsIdByOrgResCode(String orgResCode, String orgResType) throws Exception {
        // A null code returns an empty list without a query. An empty string still splits into one
        // empty code and is queried.
        if (orgResCode == null) {
            return new ArrayList<>();
        }

        // The opening parenthesis groups all code conditions so that the orgResType condition
        // added after the loop applies to each of them.
        String sql = new StringBuilder()
                .append("select * from ")
                .append(getTableName())
                .append(" where (")
                .toString();


        // The first code adds a bare condition and later codes are prefixed with "or". For
        // example, "A,B" gives (orgResCode='A' or orgResCode='B').
        String[] orgResCodeArray = orgResCode.split(",");
        // Zero until the first code has been written, which decides whether the next condition
        // needs the or prefix.
        int flag = 0;
        for (String orgResCodeItem : orgResCodeArray) {
            if (flag == 0) {
                sql = new StringBuilder().append(sql)
                        .append(" orgResCode='")
                        .append(RdbUtil.formatSqlValue(orgResCodeItem)).append("'").toString();
                flag = 1;
            } else {
                sql = new StringBuilder().append(sql)
                        .append(" or orgResCode='")
                        .append(RdbUtil.formatSqlValue(orgResCodeItem)).append("'").toString();
            }
        }
        // Closing the group and adding the type, codes "A,B" with type "T" give where (
        // orgResCode='A' or orgResCode='B') and orgResType='T' for plain values.
        sql = new StringBuilder()
                .append(sql)
                .append(") and orgResType='")
                .append(RdbUtil.formatSqlValue(orgResType)).append("'")
                .toString();

        // One id is added per matching row, with no removal of duplicates, so a permission linked
        // to two of the listed codes appears twice.
        List<P_PermissionsMapOrgEntry> listMembers = RdbUtil.listBeans(P_PermissionsMapOrgEntry.class, sql);
        List<String> permissionsIdList = new ArrayList<>();
        for (P_PermissionsMapOrgEntry obj : listMembers) {
            permissionsIdList.add(obj.getPermissionId());
        }
        return permissionsIdList;
    }

    @Override
    public P_PermissionsMapOrgEntry getByPermissionIdAndOrgResCode(String permissionId, String orgResCode) throws Exception {

        // permissionId and orgResCode are bound as ? parameters rather than joined into the SQL
        // text.
        String sql = new StringBuilder()
                .append("select * from ")
                .append(getTableName())
                .append(" where permissionId=? and orgResCode=?")
                .toString();

        return RdbUtil.getBean(P_PermissionsMapOrgEntry.class, sql,
                permissionId, orgResCode);
    }
}
