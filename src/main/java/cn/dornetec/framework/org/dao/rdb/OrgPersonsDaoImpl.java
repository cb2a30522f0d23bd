/*
 * Manages person rows and fills each loaded bean's departmentName by resolving its departmentCode
 * through the department DAO. The paged listings also blank the password on the returned beans.
 * Deleting a person clears that user's department links, role memberships and permission mappings,
 * evicts the cached person context, and then deletes the row through the parent. save also evicts
 * the cache before writing. The user-name, department-name and language getters all go through
 * getByUserId and return "" when the user is missing.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 用户管理Dao
 *
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgPersonsDao", beanName = "用户管理Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonsDaoImpl extends RdbBaseDao<P_OrgPersonsEntry> implements IOrgPersonsDao {
    /**
     * Primary-key column for id lookups and the field-value check.
     */
    private String keyId = "id";
    //部门管理Dao
    private IOrgDepartmentsDao departmentsDao = (IOrgDepartmentsDao) OrgDaoBeanFactory.getBean("OrgDepartmentsDao");
    /**
     * This DAO and the two below come from factories when the instance is built. deleteMapData
     * uses them to remove a user's department links, role memberships and permission mappings.
     */
    private IOrgPersonMapDeptDao orgPersonMapDeptDao = (IOrgPersonMapDeptDao) OrgDaoBeanFactory.getBean("OrgPersonMapDeptDao");
    private IOrgRolesMembersDao OrgRolesMembersDao = (IOrgRolesMembersDao) OrgDaoBeanFactory.getBean("OrgRolesMembersDao");
    private IPermissionsMapOrgDao permissionsMapOrgDao = PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public IBasePageBean<P_OrgPersonsEntry> listByPage() throws Exception {
        // No filter is applied. Each bean on the page is then processed in memory, with one
        // department lookup per person that has a department code.
        IBasePageBean<P_OrgPersonsEntry> pageBean = RdbPageUtil.listByPage(this, "*", "order by sort desc");
        for (P_OrgPersonsEntry pobj : pageBean.getPageBeans()) {
            // Only the returned bean loses its password; the stored row is not written back.
            pobj.setPassword("");
            //读取部门名称
            String deptCode = pobj.getDepartmentCode();
            // A person with a blank department code keeps the departmentName as loaded.
            if (StringUtils.isNotBlank(deptCode)) {
                pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
            }
        }
        return pageBean;
    }

    @Override
    public IBasePageBean<P_OrgPersonsEntry> listByDeptCode(String deptCode) throws Exception {
        // deptCode is passed through formatSqlValue and quoted into the where text, because the
        // paging helper takes the clause as a string.
        String sqlWhere = new StringBuilder("where departmentCode='").append(RdbUtil.formatSqlValue(deptCode)).append("'").toString();
        String orderBy = "order by sort desc";
        RdbPageParams pageParams = RdbPageUtil.getPageParams(RdbUtil.getConnection(), this.getTableName(),
                "*", sqlWhere, orderBy);
        IBasePageBean<P_OrgPersonsEntry> pageBean = super.listByPage(pageParams, P_OrgPersonsEntry.class);
        //读取部门名称
        for (P_OrgPersonsEntry pobj : pageBean.getPageBeans()) {
            pobj.setPassword("");
            // Every row matches deptCode, so each gets that department's name, or "" when the code
            // is unknown.
            pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
        }
        return pageBean;
    }

    @Override
    public P_OrgPersonsEntry getById(String id) throws Exception {
        P_OrgPersonsEntry pobj = RdbUtil.getBeanByKeyId(this.getTableName(), id, this.keyId, P_OrgPersonsEntry.class);
        //读取部门名称
        String deptCode = pobj == null ? null : pobj.getDepartmentCode();
        if (StringUtils.isNotBlank(deptCode)) {
            pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
        }
        return pobj;
    }

    @Override
    public Document save(P_OrgPersonsEntry personsEntry) throws Exception {
        // A blank id marks a new person, who receives a generated id before the write.
        if (StringUtils.isBlank(personsEntry.getId())) {
            personsEntry.setId(DocumentUtil.getNewDocumentId());
        }

        //清除用户缓存
        OrgPersonCacheUtil.removePersonContextCacheByUserId(personsEntry.getUserId());
        // The cached context was evicted just before this write, so eviction happens even when the
        // write then fails or affects no rows.
        int i = RdbUtil.saveBean(this.getTableName(), personsEntry);
        if (i > 0) {
            return DocumentUtil.bean2Doc(personsEntry);
        }
        return null;
    }

    @Override
    public P_OrgPersonsEntry getByUserId(String userId) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where userId=?").toString();
        P_OrgPersonsEntry pobj = RdbUtil.getBean(RdbUtil.getConnection(), P_OrgPersonsEntry.class, sql, userId);
        if (pobj != null) {
            //读取部门名称
            String deptCode = pobj.getDepartmentCode();
            if (StringUtils.isNotBlank(deptCode)) {
                pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
            }
        }
        return pobj;
    }

    @Override
    public int deleteByUserId(String userId) throws Exception {
        // userId may be a comma-separated list; for example, "u1,u2" gives two passes. Each pass
        // clears that user's mapping data and cache, then deletes the person loaded by
        // getByUserId. x counts every listed userId.
        String[] usersArray = userId.split(",");
        int x = 0;
        P_OrgPersonsEntry personObj = null;
        for (int i = 0; i < usersArray.length; i++) {
            personObj = getByUserId(usersArray[i]);
            //删除对应数据
            this.deleteMapData(usersArray[i]);
            super.delete(personObj);
            x++;
        }
        return x;
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Ids with no person are skipped, but i counts every listed id. For example, "a,b" with
        // only a present returns 2. For each person found, the mapping data is cleared by userId,
        // not by row id, before the row is deleted.
        String[] idArray = ids.split(",");
        P_OrgPersonsEntry personObj = null;
        int i = 0;
        for (String id : idArray) {
            i++;
            personObj = getById(id);
            if (personObj == null) {
                continue;
            }
            String userId = personObj.getUserId();
            this.deleteMapData(userId);
            super.delete(personObj);
        }
        return i;
    }

    /**
     * Clears, in order, the department links, the role memberships that use userId as member code,
     * and the permission mappings that use it as resource code, then evicts the cached context.
     */
    private void deleteMapData(String userId) throws Exception {
        this.orgPersonMapDeptDao.deleteByUserId(userId);
        this.OrgRolesMembersDao.deleteByMemberCode(userId);
        this.permissionsMapOrgDao.deleteByOrgResCode(userId);

        //清除人员上下文缓存
        OrgPersonCacheUtil.removePersonContextCacheByUserId(userId);
    }

    @Override
    public List<P_OrgPersonsEntry> listAll() throws Exception {
        // Unlike the paged listings, these beans keep their passwords.
        List<P_OrgPersonsEntry> listObjs = RdbUtil.listAllBeans(P_OrgPersonsEntry.class, this.getTableName());
        //读取部门名称
        for (P_OrgPersonsEntry personObj : listObjs) {
            String deptCode = personObj.getDepartmentCode();
            if (StringUtils.isNotBlank(deptCode)) {
                personObj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
            }
        }
        return listObjs;
    }

    @Override
    public String getUserNameByUserId(String userId) throws Exception {
        // Returns "" when no person has the userId, as getDeptNameByUserId does.
        P_OrgPersonsEntry pobj = this.getByUserId(userId);
        return pobj == null ? "" : pobj.getUserName();
    }

    @Override
    public String getDeptNameByUserId(String userId) throws Exception {
        // Returns the name that getByUserId filled in from the department DAO.
        P_OrgPersonsEntry pobj = this.getByUserId(userId);
        if (pobj != null) {
            return pobj.getDepartmentName();
        }
        return "";
    }

    @Override
    public String getUserLang(String userId) throws Exception {
        P_OrgPersonsEntry pobj = this.getByUserId(userId);
        // Returns the person's language field as stored, which may itself be null. "" is returned
        // only when the user is missing.
        return pobj == null ? "" : pobj.getLanguage();
    }

    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        return super.isExistFieldValue(id, fieldName, fieldValue, this.keyId);
    }

    @Override
    public String getTotalUser() throws Exception {
        // Counts every person row and returns the count as the String produced by
        // RdbUtil.getColumnValue.
        String sql = new StringBuilder("select count(*) as totalNum from ").append(this.getTableName()).toString();
        return RdbUtil.getColumnValue(sql);
    }

    @Override
    public List<P_OrgPersonsEntry> listHavePasswordValidateUser() throws Exception {
        // Selects persons whose pwdChangeTime is not the empty string. Rows where it is null are
        // left out as well, because a comparison with null is not true in SQL.
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where pwdChangeTime<>''").toString();
        return RdbUtil.listBeans(P_OrgPersonsEntry.class, sql);
    }

    @Override
    public P_OrgPersonsEntry getByAppKey(String appKey) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where appKey=?").toString();
        // appKey is bound as a parameter. Unlike getByUserId, no department name is filled in.
        return RdbUtil.getBean(RdbUtil.getConnection(), P_OrgPersonsEntry.class, sql, appKey);
    }

}
