/*
 * Reads and writes permission configuration records in a relational table through RdbUtil, looking
 * them up by id or by permissionId. Saving clears the whole permission-resource cache first and
 * gives a blank id a newly generated one. Deleting works one id at a time: it first removes that
 * permission's rows in the resource-mapping and organization-mapping tables through the two
 * mapping DAOs, then deletes the configuration row. Both mapping DAOs come from PermissionLogic
 * when the object is created.
 */
package cn.dornetec.framework.permission.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.permission.service.PermissionMapResourceCacheUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>
 * 实现功能：
 * 实现对权限配置表操作的基本方法
 * </p>
 **/
@BeanConfig(appId = "core",
        beanId = "Rdb.PermissionConfigDao",
        beanName = "权限配置管理",
        beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionConfigDaoImpl extends RdbBaseDao<P_PermissionConfigEntry> implements IPermissionConfigDao {

    /**
     * Taken from PermissionLogic when the field is initialized rather than injected, and used only
     * when a permission's mappings are deleted.
     */
    @NotAutowired
    private IPermissionMapResourceDao permissionMapResourceDao = PermissionLogic.getPermissionMapResourceDao();

    /**
     * Like the resource-mapping DAO, taken from PermissionLogic at field initialization and used
     * only by deleteMapData.
     */
    @NotAutowired
    private IPermissionsMapOrgDao permissionsMapOrgDao = PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public List<P_PermissionConfigEntry> listAll() throws Exception {
        return RdbUtil.listAllBeans(P_PermissionConfigEntry.class, this.getTableName());
    }

    @Override
    public List<P_PermissionConfigEntry> listByIds(String ids) throws Exception {
        // The ids string goes to RdbUtil unchanged and is matched against the id column.
        return RdbUtil.listBeansByKeyIds(this.getTableName(), ids, "id", P_PermissionConfigEntry.class);
    }

    @Override
    public P_PermissionConfigEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(this.getTableName(), id, "id", P_PermissionConfigEntry.class);
    }

    @Override
    public Document save(P_PermissionConfigEntry permissionConfigEntry) throws Exception {
        // The cache is cleared before the id check and the write, so a save that later throws
        // still leaves the cache empty.
        PermissionMapResourceCacheUtil.clear();
        // StringUtils.isBlank treats null, empty and whitespace-only ids as missing, so such
        // entries get a generated id and existing ids are kept.
        if (StringUtils.isBlank(permissionConfigEntry.getId())) {
            permissionConfigEntry.setId(DocumentUtil.getNewDocumentId());
        }
        RdbUtil.saveBean(this.getTableName(), permissionConfigEntry);
        // The returned Document is built from the bean after the id is assigned, so a generated id
        // appears in it.
        return DocumentUtil.bean2Doc(permissionConfigEntry);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // The count is the number of pieces after splitting on commas, for example "a,b" returns
        // 2, and is not taken from the delete results.
        String[] idArray = ids.split(",");
        int count = 0;
        for (String id : idArray) {
            count++;
            // Each permission's mapping rows are removed before its own row.
            deleteMapData(id);
            deleteById(id);
        }
        return count;
    }

    /**
     * Each of these calls also clears its DAO's cache: the resource-mapping DAO clears the whole
     * permission-resource cache and the organization DAO removes the person context cache.
     */
    private void deleteMapData(String permissionId) throws Exception {
        permissionMapResourceDao.deleteByPermissionId(permissionId);
        permissionsMapOrgDao.deleteByPermissionId(permissionId);
    }

    @Override
    public IBasePageBean<P_PermissionConfigEntry> listByPage() throws Exception {
        // Selects every column and orders the page by createTime.
        return RdbPageUtil.listByPage(this, "*", "order by createTime");
    }

    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        return super.isExistFieldValue(id, fieldName, fieldValue, "permissionId");
    }

    @Override
    public List<P_PermissionConfigEntry> listByPermissionIds(String permissionIds) throws Exception {
        // Matches on the permissionId column instead of the primary key id.
        return RdbUtil.listBeansByKeyIds(this.getTableName(), permissionIds, "permissionId", P_PermissionConfigEntry.class);
    }
}
