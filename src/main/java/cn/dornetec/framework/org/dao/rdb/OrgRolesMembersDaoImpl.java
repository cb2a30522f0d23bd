/*
 * Stores role-membership rows, each linking a role code to a member code and member type, in a
 * relational table keyed by the "id" column. Each write path clears cached person contexts. Saving
 * or deleting a single row clears only that member's entry, and only when the member type is
 * "USER". Deleting by member code clears that code's entry, and deleting by role code clears the
 * whole cache, because the affected users are not looked up. Lookups by member accept
 * comma-separated codes and build OR-joined quoted conditions, while single-value queries bind
 * values through ? parameters.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 角色成员管理DAO实现类
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgRolesMembersDao", beanName = "角色成员管理Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgRolesMembersDaoImpl extends RdbBaseDao<P_OrgRolesMembersEntry> implements IOrgRolesMembersDao {

    /**
     * Key column used by the id-based RdbUtil lookups.
     */
    private String keyId="id";

    @Override
    public IBasePageBean<P_OrgRolesMembersEntry> listByPage(String roleCode) throws Exception {
        // The role code is passed through formatSqlValue and quoted inside the condition, because
        // the page-parameter helper receives a plain where string rather than bound parameters.
        String sqlWhere = new StringBuilder("roleCode='").append(RdbUtil.formatSqlValue(roleCode)).append("'").toString();
        String orderBy = "order by memberName";
        // Page parameters are built from a connection obtained here, then handed to the inherited
        // paging method, which returns members sorted by name.
        RdbPageParams pageParams = RdbPageUtil.getPageParams(RdbUtil.getConnection(), getTableName(), "*", sqlWhere, orderBy);
        return super.listByPage(pageParams, P_OrgRolesMembersEntry.class);
    }

    @Override
    public List<P_OrgRolesMembersEntry> listAll(String roleCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where roleCode=?").toString();
        return RdbUtil.listBeans(P_OrgRolesMembersEntry.class, sql, roleCode);
    }

    @Override
    public List<P_OrgRolesMembersEntry> listByIds(String ids) throws Exception {
        return RdbUtil.listBeansByKeyIds(getTableName(), ids, keyId, P_OrgRolesMembersEntry.class);
    }

    @Override
    public P_OrgRolesMembersEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(getTableName(), id, keyId, P_OrgRolesMembersEntry.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception{
        // Rows are loaded first so that each one goes through this class's delete and its cache
        // clearing. The count is the number of rows loaded, not the rows the database reports
        // removed.
        List<P_OrgRolesMembersEntry> rolesMembrs = listByIds(ids);
        int i =0;
        for (P_OrgRolesMembersEntry obj : rolesMembrs) {
            delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public int delete(P_OrgRolesMembersEntry obj) throws Exception{
        // memberType must be non-null here; only "USER" members have a cache entry cleared, keyed
        // by their member code.
        if (obj.getMemberType().equals("USER")){
            OrgPersonCacheUtil.removePersonContextCacheByUserId(obj.getMemberCode());
        }
        return RdbUtil.deleteByBean(getTableName(), obj);
    }

    @Override
    public Document save(P_OrgRolesMembersEntry obj) throws Exception{
        // A blank id gets a new document id before the row is written.
        if (StringUtils.isBlank(obj.getId())){
            obj.setId(DocumentUtil.getNewDocumentId());
        }

        // The user's cached context is cleared before the write, so the next lookup rebuilds it
        // with the changed membership.
        if (obj.getMemberType().equals("USER")){
            OrgPersonCacheUtil.removePersonContextCacheByUserId(obj.getMemberCode());
        }
        int i = RdbUtil.saveBean(getTableName(), obj);
        // Returns the saved bean as a Document only when at least one row was affected, otherwise
        // null.
        if (i>0){
            return DocumentUtil.bean2Doc(obj);
        }
        return null;
    }

    @Override
    public int deleteByRoleCode(String roleCode) throws Exception {
        // The whole cache is cleared because the role's members are not queried before deletion.
        OrgPersonCacheUtil.removePersonContextCache();
        String sqlWhere="roleCode=?";
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, roleCode);
    }

    @Override
    public int deleteByMemberCode(String memberCode) throws Exception {
        // The cache entry is cleared by this code whatever the member type of the rows removed.
        OrgPersonCacheUtil.removePersonContextCacheByUserId(memberCode);
        String sqlWhere = "memberCode=?";
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, memberCode);
    }

    /**
     * 通过成员主键获取所有角色编号
     *
     * @param memberCode 成员主键，如果是多个，用“,”隔开
     * @param memberType 成员类型
     * @return 返回角色编号列表
     */
    @Override
    public List<String> listRolesCodeByMemberCode(String memberCode, String memberType) throws Exception{
        String sqlWhere = "";
        // For "u1,u2" and type USER, this builds "(memberCode='u1' or memberCode='u2') and
        // memberType='USER'".
        String[] idsArray = memberCode.split(",");
        for (String id : idsArray) {
            if (StringUtils.isBlank(sqlWhere)){
                sqlWhere= new StringBuilder("memberCode='").append(RdbUtil.formatSqlValue(id)).append("'").toString();
            }else{
                sqlWhere= new StringBuilder(sqlWhere).append(" or memberCode='").append(RdbUtil.formatSqlValue(id)).append("'").toString();
            }
        }

        // The member-type filter is added only once at least one member condition exists; "" still
        // yields memberCode=''.
        if (StringUtils.isNotBlank(sqlWhere)){
            sqlWhere= new StringBuilder("(").append(sqlWhere).append(") and memberType='").append(RdbUtil.formatSqlValue(memberType)).append("'").toString();
        }
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where ").append(sqlWhere).toString();
        List<P_OrgRolesMembersEntry> listMembers = RdbUtil.listBeans(P_OrgRolesMembersEntry.class, sql);
        List<String> rolesCodeList = new ArrayList<>();
        for (P_OrgRolesMembersEntry obj: listMembers) {
            String roleCode = obj.getRoleCode();
            // Rows with a blank role code are dropped, and duplicate role codes are kept.
            if (StringUtils.isNotBlank(roleCode)){
                rolesCodeList.add(obj.getRoleCode());
            }
        }
        return rolesCodeList;
    }

    @Override
    public List<P_OrgRolesMembersEntry> listRolesByMemberCode(String memberCode, String memberType) throws Exception {
        String sqlWhere = "";
        // Builds the same OR-joined member condition and type filter as listRolesCodeByMemberCode,
        // but returns the full rows.
        String[] idsArray = memberCode.split(",");
        for (String id : idsArray) {
            if (StringUtils.isBlank(sqlWhere)){
                sqlWhere= new StringBuilder("memberCode='").append(RdbUtil.formatSqlValue(id)).append("'").toString();
            }else{
                sqlWhere= new StringBuilder(sqlWhere).append(" or memberCode='").append(RdbUtil.formatSqlValue(id)).append("'").toString();
            }
        }

        if (StringUtils.isNotBlank(sqlWhere)){
            sqlWhere= new StringBuilder("(").append(sqlWhere).append(") and memberType='").append(RdbUtil.formatSqlValue(memberType)).append("'").toString();
        }
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where ").append(sqlWhere).toString();
        return RdbUtil.listBeans(P_OrgRolesMembersEntry.class, sql);
    }

    @Override
    public P_OrgRolesMembersEntry getByMemberCode(String roleCode, String memberCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where memberCode=? and roleCode=?").toString();
        // Arguments are bound in placeholder order, memberCode first and then roleCode, which is
        // the reverse of the parameter order.
        return RdbUtil.getBean(P_OrgRolesMembersEntry.class, sql, memberCode, roleCode);
    }


}
