/*
 * Stores organisation roles in a relational table through RdbUtil helpers, keyed by the "id"
 * column. Roles can be looked up by id, role code or role level, paged in descending sort order,
 * and saved with a fresh document id when none is set. Deleting a role by code or by id first
 * removes its member rows through the role-members DAO and its permission-map rows through the
 * permissions DAO, and clears the person-context cache. Only after that is the role row itself
 * removed. Multi-value lookups take comma-separated strings and turn them into quoted IN lists.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 角色信息管理DAO实现类
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgRolesDao", beanName = "角色管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgRolesDaoImpl extends RdbBaseDao<P_OrgRolesEntry> implements IOrgRolesDao {

    /**
     * Column name passed to the RdbUtil key lookups and to the inherited field-existence check.
     */
    private String keyId="id";

    //角色成员
    private IOrgRolesMembersDao membersDao = (IOrgRolesMembersDao) OrgDaoBeanFactory.getBean("OrgRolesMembersDao");
    //权限设置
    private IPermissionsMapOrgDao permissionDao= PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public List<P_OrgRolesEntry> listAll() throws Exception {
        return RdbUtil.listAllBeans(P_OrgRolesEntry.class, getTableName());
    }

    @Override
    public List<P_OrgRolesEntry> listByIds(String ids) throws Exception {
        return RdbUtil.listBeansByKeyIds(getTableName(), ids, keyId, P_OrgRolesEntry.class);
    }

    @Override
    public P_OrgRolesEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(getTableName(), id, keyId, P_OrgRolesEntry.class);
    }

    @Override
    public Document save(P_OrgRolesEntry roleConfigEntry) throws Exception {
        // A blank id is replaced with a new document id before saving, so the returned Document
        // always carries an id.
        if (StringUtils.isBlank(roleConfigEntry.getId())){
            roleConfigEntry.setId(DocumentUtil.getNewDocumentId());
        }
        int i = RdbUtil.saveBean(getTableName(), roleConfigEntry);
        // Returns the bean as a Document only when saveBean reports at least one affected row,
        // otherwise null.
        if (i>0){
            return DocumentUtil.bean2Doc(roleConfigEntry);
        }
        return null;
    }

    @Override
    public P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where roleCode=?").toString();
        return RdbUtil.getBean(P_OrgRolesEntry.class, sql, roleCode);
    }

    @Override
    public int deleteByRoleCode(String roleCode) throws Exception {
        // Member and permission rows for the code are removed before the role row, and the return
        // value counts only role rows deleted.
        deleteMapData(roleCode);
        String sqlWhere="roleCode=?";
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, roleCode);
    }

    @Override
    public int deleteByIds(String ids) throws Exception{
        // Ids are comma-separated, for example "a,b". Ids with no stored role are skipped, and 1
        // is returned whatever the number of roles removed.
        String[] idsArray = ids.split(",");
        for (String id: idsArray) {
            P_OrgRolesEntry roleObj = getById(id);
            if (roleObj == null) {
                continue;
            }
            // The dependent data is keyed by role code, so the role must be loaded first to learn
            // its code.
            deleteMapData(roleObj.getRoleCode());
            delete(roleObj);
        }
        return 1;
    }

    /**
     * 删除与角色相关的数据
     */
    private void deleteMapData(String roleCode) throws Exception{
        //删除成员
        membersDao.deleteByRoleCode(roleCode);
        //删除权限
        permissionDao.deleteByOrgResCode(roleCode);
        // membersDao.deleteByRoleCode already clears this cache, and clearing again here also
        // covers the permission rows just removed.
        OrgPersonCacheUtil.removePersonContextCache();
    }

    @Override
    public IBasePageBean<P_OrgRolesEntry> listByPage() throws Exception {
        // Pages over all columns, ordered by the sort column with the highest value first.
        return RdbPageUtil.listByPage(this,"*","order by sort desc");
    }

    /**
     * 判断是否存在指定字段的值，传入的字段名称为实体字段名称
     */
    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        // Delegates to the base check with this table's key column "id".
        return super.isExistFieldValue(id, fieldName, fieldValue,keyId);
    }

    @Override
    public List<P_OrgRolesEntry> listByRoleCodes(String roleCodes) throws Exception {
        // For "a,b" the loop builds 'a','b', giving "where roleCode in('a','b')". Each value goes
        // through RdbUtil.formatSqlValue before it is quoted.
        String[] userIdArray = roleCodes.split(",");

        String sqlWhere="";
        for (int i=0;i<userIdArray.length;i++){
            // sqlWhere is blank only before the first value, because every appended value adds at
            // least its quotes.
            if (StringUtils.isBlank(sqlWhere)){
                sqlWhere = new StringBuilder("'").append(RdbUtil.formatSqlValue(userIdArray[i])).append("'").toString();
            }else{
                sqlWhere = new StringBuilder(sqlWhere).append(",'").append(RdbUtil.formatSqlValue(userIdArray[i])).append("'").toString();
            }
        }
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where roleCode in(").append(sqlWhere).append(")").toString();

        return RdbUtil.listBeans(P_OrgRolesEntry.class, sql);
    }

    @Override
    public List<P_OrgRolesEntry> listByRoleLevel(String level) throws Exception {
        // Works like listByRoleCodes, but matches the roleLevel column; "1,2" gives "roleLevel
        // in('1','2')".
        String[] levelArray = level.split(",");

        String sqlWhere="";
        for (int i=0;i<levelArray.length;i++){
            if (StringUtils.isBlank(sqlWhere)){
                sqlWhere = new StringBuilder("'").append(RdbUtil.formatSqlValue(levelArray[i])).append("'").toString();
            }else{
                sqlWhere = new StringBuilder(sqlWhere).append(",'").append(RdbUtil.formatSqlValue(levelArray[i])).append("'").toString();
            }
        }
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where roleLevel in(").append(sqlWhere).append(")").toString();

        return RdbUtil.listBeans(P_OrgRolesEntry.class, sql);
    }
}
