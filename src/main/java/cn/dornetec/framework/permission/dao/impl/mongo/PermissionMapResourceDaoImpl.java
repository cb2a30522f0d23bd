/*
 * Stores permission-to-resource mapping rows in MongoDB and keeps PermissionMapResourceCacheUtil
 * in step with writes. Reads filter on permissionId or resourceId, and the reverse lookups reduce
 * matching rows to their permissionId or permissionName values. Writes clear the cache before
 * touching the collection. The clear is per resource when the resource id is known (save, delete,
 * deleteByResourceId, and deleteByIds through delete). It is wholesale when deleting by permission
 * id.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;
import cn.dornetec.framework.permission.service.PermissionMapResourceCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId = "PermissionMapResourceDao",beanName = "权限与资源映身表持久化类",beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class PermissionMapResourceDaoImpl extends MongoBaseDao<P_PermissionMapResourceEntry> implements IPermissionMapResourceDao {
    @Override
    public List<P_PermissionMapResourceEntry> listAllByPermissionId(String permissionId) throws Exception {
        // Returns every row for the permission unpaged; listPageByPermissionId is the paged form.
        Bson filter = Filters.eq("permissionId", permissionId);
        return MongoUtil.listBeans(this.getCollection(), filter, P_PermissionMapResourceEntry.class);
    }

    @Override
    public List<P_PermissionMapResourceEntry> listPermissionByServiceId(String serviceId) throws Exception {
        // The service id is compared with the resourceId field.
        Bson filter = Filters.eq("resourceId", serviceId);
        return MongoUtil.listBeans(this.getCollection(), filter, P_PermissionMapResourceEntry.class);
    }

    @Override
    public List<String> listPermissionIdByResId(String resId) throws Exception {
        Bson filters = Filters.eq("resourceId", resId);
        List<P_PermissionMapResourceEntry> mapList = MongoUtil.listBeans(this.getCollection(), filters, P_PermissionMapResourceEntry.class);
        List<String> permissionIdList = new ArrayList<>();

        // One id per matching row with no de-duplication, so two rows for p1 give p1 twice.
        for (P_PermissionMapResourceEntry obj : mapList) {
            permissionIdList.add(obj.getPermissionId());
        }

        return permissionIdList;
    }

    @Override
    public IBasePageBean<P_PermissionMapResourceEntry> listPageByPermissionId(String permissionId) throws Exception {
        Bson filter = Filters.eq("permissionId", permissionId);
        // Pages within the permission's rows, sorted on the id field ascending.
        MongoPageParams pageParams = MongoPageUtil.getPageParams(this.getCollection(), filter, "id", "ASC", true);
        return super.listByPage(pageParams, P_PermissionMapResourceEntry.class);
    }

    @Override
    public P_PermissionMapResourceEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_PermissionMapResourceEntry.class);
    }

    @Override
    public Document save(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception {
        // Only the cache for this row's resourceId is cleared, and this happens before the write.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(permissionMapResourceEntry.getResourceId());
        return MongoUtil.save(this.getCollection(), permissionMapResourceEntry);
    }

    @Override
    public int deleteByPermissionId(String permissionId) throws Exception {
        // The whole cache is cleared because the deleted rows may span many resources, whose ids
        // are not read first.
        PermissionMapResourceCacheUtil.clear();
        Bson filter = Filters.eq("permissionId", permissionId);
        return MongoUtil.deleteByFilters(this.getCollection(), filter);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int i = 0;
        // The result counts rows this lookup found, not ids passed: if only a and b exist, "a,b,x"
        // gives 2.
        List<P_PermissionMapResourceEntry> objs = MongoUtil.listBeansByIds(this.getCollection(), ids, P_PermissionMapResourceEntry.class);

        // delete one by one so each resource's permission cache is cleared
        for (P_PermissionMapResourceEntry obj : objs) {
            this.delete(obj);
            i++;
        }

        return i;
    }

    @Override
    public int delete(P_PermissionMapResourceEntry permissionMapResourceEntry) throws Exception {
        // Clears this row's resource cache first, then deletes by the bean and returns MongoUtil's
        // count.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(permissionMapResourceEntry.getResourceId());
        return MongoUtil.deleteByBean(this.getCollection(), permissionMapResourceEntry);
    }

    @Override
    public boolean isExistsResourceId(String permissionId, String resourceId) throws Exception {
        // Both fields must match within the same document.
        Bson filters = Filters.and(new Bson[]{Filters.eq("permissionId", permissionId), Filters.eq("resourceId", resourceId)});
        Document doc = MongoUtil.getDoc(this.getCollection(), filters);
        // Only existence matters; getDoc yields a match or null.
        return doc != null;
    }

    @Override
    public List<String> listPermissionNameByResId(String resId) throws Exception {
        Bson filters = Filters.eq("resourceId", resId);
        List<P_PermissionMapResourceEntry> mapList = MongoUtil.listBeans(this.getCollection(), filters, P_PermissionMapResourceEntry.class);
        List<String> permissionNameList = new ArrayList<>();

        for (P_PermissionMapResourceEntry obj : mapList) {
            // Names come from the permissionName stored on each mapping row, not from the
            // configuration collection, so they reflect what was saved with the row.
            permissionNameList.add(obj.getPermissionName());
        }

        return permissionNameList;
    }

    @Override
    public int deleteByResourceId(String resourceId) throws Exception {
        // A per-resource clear suffices here, since every deleted row carries this resourceId.
        PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(resourceId);
        Bson filter = Filters.eq("resourceId", resourceId);
        return MongoUtil.deleteByFilters(this.getCollection(), filter);
    }
}
