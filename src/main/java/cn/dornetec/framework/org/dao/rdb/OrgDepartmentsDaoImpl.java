/*
 * Stores departments as rows of a relational table and links them into a tree through each row's
 * parentDepartmentCode, which listSubDeptsByDeptCode and isLeafNode query. Deleting by code or by
 * id first clears the department's role memberships and permission mappings, then removes the
 * department row. Those two DAOs are fetched from factories when the instance is built. Reads by
 * id, by code or as lists return P_OrgDepartmentsEntry beans, and save assigns a generated id to a
 * bean that has none.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 部门管理Dao类
 *
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgDepartmentsDao", beanName = "部门管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgDepartmentsDaoImpl extends RdbBaseDao<P_OrgDepartmentsEntry> implements IOrgDepartmentsDao {
    /**
     * Primary-key column used by the id lookups and the field-value check.
     */
    private String keyId = "id";
    /**
     * Resolved from the org bean factory while the instance is built, so that bean must be
     * available by then. It is used only to remove role memberships whose member code is a
     * department code.
     */
    private IOrgRolesMembersDao OrgRolesMembersDao = (IOrgRolesMembersDao) OrgDaoBeanFactory.getBean("OrgRolesMembersDao");
    /**
     * Permission mappings whose resource code equals a department code are deleted through this
     * DAO.
     */
    private IPermissionsMapOrgDao permissionsMapOrgDao = PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public List<P_OrgDepartmentsEntry> listAll() throws Exception {
        return RdbUtil.listAllBeans(P_OrgDepartmentsEntry.class, getTableName());
    }

    @Override
    public List<P_OrgDepartmentsEntry> listByIds(String ids) throws Exception {
        return RdbUtil.listBeansByKeyIds(getTableName(), ids, keyId, P_OrgDepartmentsEntry.class);
    }

    @Override
    public P_OrgDepartmentsEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(getTableName(), id, keyId, P_OrgDepartmentsEntry.class);
    }

    @Override
    public Document save(P_OrgDepartmentsEntry deptEntry) throws Exception {
        if (StringUtils.isBlank(deptEntry.getId())) {
            // Assigning the generated id before the write means the stored row and the returned
            // Document carry the same key.
            deptEntry.setId(DocumentUtil.getNewDocumentId());
        }
        int i = RdbUtil.saveBean(getTableName(), deptEntry);
        // A zero row count gives null rather than a Document.
        if (i > 0) {
            return DocumentUtil.bean2Doc(deptEntry);
        }
        return null;
    }

    @Override
    public List<P_OrgDepartmentsEntry> listSubDeptsByDeptCode(String deptCode) throws Exception {
        // Returns only the direct children, not the whole subtree, with the largest sort value
        // first.
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where parentDepartmentCode=? order by sort desc").toString();
        return RdbUtil.listBeans(P_OrgDepartmentsEntry.class, sql, deptCode);
    }

    @Override
    public boolean isLeafNode(String deptCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where parentDepartmentCode=?").toString();
        // At most one child row is needed to test for existence. A null document means no
        // department names deptCode as its parent, so an unknown deptCode also counts as a leaf.
        Document doc = RdbUtil.getDoc(sql, deptCode);
        if (doc == null) {
            return true;
        }
        return false;
    }

    @Override
    public P_OrgDepartmentsEntry getByDeptCode(String deptCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where departmentCode=?").toString();
        return RdbUtil.getBean(P_OrgDepartmentsEntry.class, sql, deptCode);
    }

    @Override
    public int deleteByDeptCode(String deptCode) throws Exception {
        // Role and permission mappings are removed before the department row. The returned count
        // covers only the department rows deleted.
        deleteMapData(deptCode);
        String sqlWhere = "departmentCode=?";
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, deptCode);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // ids is a comma-separated list, and ids with no matching department are skipped. For each
        // department found, its code drives the mapping cleanup before the parent deletes the row.
        String[] idArray = ids.split(",");
        for (String id : idArray) {
            P_OrgDepartmentsEntry deptObj = getById(id);
            if (deptObj == null)
                continue;
            String deptCode = deptObj.getDepartmentCode();
            deleteMapData(deptCode);
            super.delete(deptObj);
        }
        // Returns 1 no matter how many departments were found or deleted.
        return 1;
    }

    @Override
    public String getDeptNameByDeptCode(String deptCode) throws Exception {
        P_OrgDepartmentsEntry obj = this.getByDeptCode(deptCode);
        if (obj != null) {
            return obj.getDepartmentName();
        }
        // An unknown code yields an empty string rather than null, so callers such as the person
        // listings can assign the result directly.
        return "";
    }

    /**
     * The same department code serves as the member code for role membership and as the resource
     * code for permission mapping.
     */
    private void deleteMapData(String deptCode) throws Exception {
        //删除机构角色授权信息
        this.OrgRolesMembersDao.deleteByMemberCode(deptCode);
        //删除机构授权信息
        this.permissionsMapOrgDao.deleteByOrgResCode(deptCode);
    }

    @Override
    public IBasePageBean<P_OrgDepartmentsEntry> listByPage() throws Exception {
        // Paging is delegated to RdbPageUtil with this DAO as the table source, using no filter
        // and sort descending.
        return RdbPageUtil.listByPage(this, "*", "order by sort desc");
    }

    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        return super.isExistFieldValue(id, fieldName, fieldValue, this.keyId);
    }
}
