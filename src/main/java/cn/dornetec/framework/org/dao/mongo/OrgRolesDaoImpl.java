/*
 * Stores role records in MongoDB and keeps dependent data in step with them. Deleting a role, by
 * code or by document id, goes through deleteMapData, which removes the role's members and
 * permission mappings and clears cached person contexts for the role before the role document is
 * deleted. Saving clears the same cache by role code before the write. The list-by-code and
 * list-by-level methods take comma-separated values and turn them into an OR of equality filters.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId="OrgRolesDao",beanName="角色管理Dao类",beanType ="Dao",autowired = false,singleton=true,hotMode=true)
public class OrgRolesDaoImpl extends MongoBaseDao<P_OrgRolesEntry> implements IOrgRolesDao {

    /**
     * Both collaborators are obtained once, when this bean is constructed.
     */
    private IOrgRolesMembersDao membersDao=(IOrgRolesMembersDao)BeanFactory.getBean("OrgRolesMembersDao");
    private IPermissionsMapOrgDao permissionDao=PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public List<P_OrgRolesEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(this.getCollection(),P_OrgRolesEntry.class);
    }

    @Override
    public List<P_OrgRolesEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_OrgRolesEntry.class);
    }

    @Override
    public P_OrgRolesEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(),id,P_OrgRolesEntry.class);
    }

    @Override
    public Document save(P_OrgRolesEntry roleConfigEntry) throws Exception {
        // Cached contexts of persons in this role are cleared before the write, so the changed
        // role data is re-read.
        OrgPersonCacheUtil.removePersonContextCacheByRoleCode(roleConfigEntry.getRoleCode());
        return MongoUtil.save(this.getCollection(),roleConfigEntry);
    }

    @Override
    public P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception {
        return   MongoUtil.getBean(this.getCollection(),Filters.eq("roleCode",roleCode),P_OrgRolesEntry.class);
    }

    @Override
    public int deleteByRoleCode(String roleCode) throws Exception {

        // Mapping data is removed first, even when no role document has this code. The return
        // value counts only deleted role documents.
        deleteMapData(roleCode);
        return   MongoUtil.deleteByFilters(this.getCollection(),Filters.eq("roleCode",roleCode));
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Each id is looked up so that its role code can drive the cascade, and ids with no stored
        // role are skipped. The method returns 1 whatever the number of roles deleted.
        String[] idsArray=ids.split(",");
        for (String id:idsArray){
            P_OrgRolesEntry roleObj=this.getById(id);
            if (roleObj == null) {
                continue;
            }
            deleteMapData(roleObj.getRoleCode());
            this.delete(roleObj);
        }
        return 1;
    }

    /**
     * Member rows and permission mappings are keyed by the role code. membersDao.deleteByRoleCode
     * also clears the same cache entry by role, so the final call repeats that eviction.
     */
    private void deleteMapData(String roleCode) throws Exception {
        membersDao.deleteByRoleCode(roleCode);
        permissionDao.deleteByOrgResCode(roleCode);
        OrgPersonCacheUtil.removePersonContextCacheByRoleCode(roleCode);
    }

    @Override
    public IBasePageBean<P_OrgRolesEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);

    }

    @Override
    public List<P_OrgRolesEntry> listByRoleCodes(String roleCodes) throws Exception {
        // For example, "A,B" yields an OR of eq roleCode A and eq roleCode B. Codes are matched
        // exactly, so a space after a comma becomes part of the value.
        String[] roleCodeArray=roleCodes.split(",");
        Bson[] bsonArray=new Bson[roleCodeArray.length];
        for (int i=0;i<roleCodeArray.length;i++){
            bsonArray[i]= Filters.eq("roleCode",roleCodeArray[i]);
        }
        Bson filter=Filters.or(bsonArray);
        return MongoUtil.listBeans(this.getCollection(),filter,P_OrgRolesEntry.class);
    }

    @Override
    public List<P_OrgRolesEntry> listByRoleLevel(String roleLevel) throws Exception {
        // Each level is matched as a string, so "1,2" finds roles whose roleLevel holds the text
        // "1" or "2".
        String[] roleLevelArray=roleLevel.split(",");
        Bson[] bsonArray=new Bson[roleLevelArray.length];
        for (int i=0;i<roleLevelArray.length;i++){
            bsonArray[i]= Filters.eq("roleLevel",roleLevelArray[i]);
        }
        Bson filter=Filters.or(bsonArray);
        return MongoUtil.listBeans(this.getCollection(),filter,P_OrgRolesEntry.class);
    }
}
