/*
 * Stores permission-to-organisation mapping rows in MongoDB, keyed by permissionId and orgResCode
 * with an orgResType qualifier. Every write method defined here, save and the three deletes, first
 * calls OrgPersonCacheUtil.removePersonContextCache. Reads are equality filters.
 * listPermissionsIdByOrgResCode combines an OR over several org codes with an AND on the type and
 * returns only the permission ids.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId = "PermissionsMapOrgDao",beanName = "权限与组织关系维护Dao",beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class PermissionsMapOrgDaoImpl extends MongoBaseDao<P_PermissionsMapOrgEntry> implements IPermissionsMapOrgDao {
    @Override
    public P_PermissionsMapOrgEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_PermissionsMapOrgEntry.class);
    }

    @Override
    public Document save(P_PermissionsMapOrgEntry obj) throws Exception {
        // The person-context cache is cleared before the write, not after.
        OrgPersonCacheUtil.removePersonContextCache();
        return MongoUtil.save(this.getCollection(), obj);
    }

    @Override
    public List<P_PermissionsMapOrgEntry> listByPermissionId(String permissionId) throws Exception {
        // Exact match on permissionId; returns all rows for that permission.
        Bson filters = Filters.eq("permissionId", permissionId);
        return MongoUtil.listBeans(this.getCollection(), filters, P_PermissionsMapOrgEntry.class);
    }

    @Override
    public List<P_PermissionsMapOrgEntry> listByOrgResCode(String orgResCode) throws Exception {
        // Exact match on a single code; unlike listPermissionsIdByOrgResCode, commas are not split
        // and the type is ignored.
        Bson filters = Filters.eq("orgResCode", orgResCode);
        return MongoUtil.listBeans(this.getCollection(), filters, P_PermissionsMapOrgEntry.class);
    }

    @Override
    public int deleteByPermissionId(String permissionId) throws Exception {
        Bson filters = Filters.eq("permissionId", permissionId);
        // The cache is cleared after building the filter but before the delete runs, the same
        // order the other writes use.
        OrgPersonCacheUtil.removePersonContextCache();
        return MongoUtil.deleteByFilters(this.getCollection(), filters);
    }

    @Override
    public int deleteByOrgResCode(String orgResCode) throws Exception {
        Bson filters = Filters.eq("orgResCode", orgResCode);
        OrgPersonCacheUtil.removePersonContextCache();
        return MongoUtil.deleteByFilters(this.getCollection(), filters);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        OrgPersonCacheUtil.removePersonContextCache();
        // Clears the cache, then leaves id parsing and deletion to MongoBaseDao.
        return super.deleteByIds(ids);
    }

    @Override
    public List<String> listPermissionsIdByOrgResCode(String orgResCode, String orgResType) throws Exception {
        // A null code yields an empty list without querying.
        if (orgResCode == null) {
            return new ArrayList<>();
        } else {
            Bson orFilter;
            String[] idsArray;
            // orgResCode may hold several comma-separated codes
            if ((idsArray = orgResCode.split(",")).length > 1) {
                Bson[] bsonArray = new Bson[idsArray.length];

                for(int i = 0; i < idsArray.length; ++i) {
                    bsonArray[i] = Filters.eq("orgResCode", idsArray[i]);
                }

                orFilter = Filters.or(bsonArray);
            } else {
                orFilter = Filters.eq("orgResCode", orgResCode);
            }

            // orgResType must match as well, e.g. code o1 with type dept skips o1 rows stored
            // under any other type.
            Bson andFilters = Filters.and(new Bson[]{orFilter, Filters.eq("orgResType", orgResType)});
            List<P_PermissionsMapOrgEntry> listMembers = MongoUtil.listBeans(this.getCollection(), andFilters, P_PermissionsMapOrgEntry.class);
            List<String> permissionsIdList = new ArrayList<>();

            // One id per matching row, so a permission mapped to two of the codes appears twice.
            for (P_PermissionsMapOrgEntry obj : listMembers) {
                permissionsIdList.add(obj.getPermissionId());
            }

            return permissionsIdList;
        }
    }

    @Override
    public P_PermissionsMapOrgEntry getByPermissionIdAndOrgResCode(String permissionId, String orgResCode) throws Exception {
        Bson filters = Filters.and(new Bson[]{Filters.eq("permissionId", permissionId), Filters.eq("orgResCode", orgResCode)});
        // Both fields must match, and MongoUtil.getBean yields a single entry.
        return MongoUtil.getBean(this.getCollection(), filters, P_PermissionsMapOrgEntry.class);
    }
}
