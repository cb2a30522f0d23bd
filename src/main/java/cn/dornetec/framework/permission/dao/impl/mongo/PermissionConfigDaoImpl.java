/*
 * Stores permission configuration entries in MongoDB through MongoBaseDao and MongoUtil, and keeps
 * dependent data in step around writes. Saving clears the permission-resource cache. Deleting by
 * ids removes each permission's rows through the resource and org mapping DAOs, then the
 * permission document. The two mapping DAOs are fetched from PermissionLogic when the instance is
 * built and are used only by deleteMapData. Permission-id lookups build an OR of equality filters
 * over the permissionId field.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.permission.service.PermissionMapResourceCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId = "PermissionConfigDao",beanName = "权限配置管理",beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class PermissionConfigDaoImpl extends MongoBaseDao<P_PermissionConfigEntry> implements IPermissionConfigDao {
    /**
     * Resolved from PermissionLogic in the field initializer, so it is fixed at construction and
     * not looked up on each call.
     */
    @NotAutowired
    private IPermissionMapResourceDao permissionMapResourceDao = PermissionLogic.getPermissionMapResourceDao();
    /**
     * Org-mapping DAO, resolved the same way; deleteMapData needs both fields.
     */
    @NotAutowired
    private IPermissionsMapOrgDao permissionsMapOrgDao = PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public List<P_PermissionConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(this.getCollection(), P_PermissionConfigEntry.class);
    }

    @Override
    public List<P_PermissionConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(), ids, P_PermissionConfigEntry.class);
    }

    @Override
    public P_PermissionConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_PermissionConfigEntry.class);
    }

    @Override
    public Document save(P_PermissionConfigEntry appConfigEntry) throws Exception {
        // Clears the entire resource-permission cache, not one resource's entry, before the
        // document is written.
        PermissionMapResourceCacheUtil.clear();
        return MongoUtil.save(this.getCollection(), appConfigEntry);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // A null ids string throws here. String.split keeps inner empty tokens, so "a,,b" yields
        // three ids, the middle one empty.
        String[] idArray = ids.split(",");
        int i = 0;
        String[] ss = idArray;
        int length = idArray.length;

        for(int index = 0; index < length; ++index) {
            String id = ss[index];
            // Counted before deleting, so the result is the number of tokens processed, e.g. 2 for
            // "a,b", whatever the deletes matched. An exception stops the loop and propagates.
            ++i;
            // remove resource and org mappings before the permission itself
            this.deleteMapData(id);
            this.deleteById(id);
        }

        return i;
    }

    private void deleteMapData(String permissionId) throws Exception {
        // Resource mappings are removed first, then org mappings, both keyed by the same
        // permission id.
        this.permissionMapResourceDao.deleteByPermissionId(permissionId);
        this.permissionsMapOrgDao.deleteByPermissionId(permissionId);
    }

    @Override
    public IBasePageBean<P_PermissionConfigEntry> listByPage() throws Exception {
        // MongoPageUtil derives paging and filtering from this DAO; no filter is passed here.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        // Only delegates to MongoBaseDao, so the uniqueness rule lives there.
        return super.isExistFieldValue(id, fieldName, fieldValue);
    }

    @Override
    public List<P_PermissionConfigEntry> listByPermissionIds(String permissionIds) throws Exception {
        List<Bson> orFiltersArray = new ArrayList<>();
        // Unlike String.split, StringUtils.split drops empty tokens, so "p1,,p2" gives just p1 and
        // p2.
        String[] permissionIdsArray = StringUtils.split(permissionIds, ",");
        String[] ss = permissionIdsArray;
        int length = permissionIdsArray.length;

        for(int index = 0; index < length; ++index) {
            String permissionId = ss[index];
            // Matches the permissionId field, not the document id that listByIds uses.
            Bson filters = Filters.eq("permissionId", permissionId);
            orFiltersArray.add(filters);
        }

        // A row matches if any one equality holds, e.g. "p1,p2" returns entries whose permissionId
        // is p1 or p2.
        Bson orFilters = MongoFiltersUtil.getOrBsonByBsonArray(orFiltersArray);
        return MongoUtil.listBeans(this.getCollection(), orFilters, P_PermissionConfigEntry.class);
    }
}
