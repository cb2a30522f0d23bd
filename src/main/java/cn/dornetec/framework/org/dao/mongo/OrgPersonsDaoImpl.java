/*
 * Reads and writes person records in a MongoDB collection, filling in each loaded person's
 * department name from the department DAO when a department code is present. The list methods
 * blank the password and app key of every returned row; the single lookups leave them as stored.
 * Deletes cascade through deleteMapData, which removes the person's department mappings, role
 * memberships, permission mappings and cached context before the person document is deleted. Saves
 * clear the cached context for the user id before writing, so later reads rebuild it from stored
 * data.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId="OrgPersonsDao",beanName="用户管理Dao",beanType ="Dao",autowired = false,singleton=true,hotMode=true)
public class OrgPersonsDaoImpl extends MongoBaseDao<P_OrgPersonsEntry> implements IOrgPersonsDao {

    /**
     * The collaborating DAOs are fetched once in field initializers when this bean is constructed,
     * so every method uses the same instances for this object's lifetime.
     */
    private IOrgDepartmentsDao departmentsDao=(IOrgDepartmentsDao)BeanFactory.getBean("OrgDepartmentsDao");
    private IOrgPersonMapDeptDao orgPersonMapDeptDao=(IOrgPersonMapDeptDao)BeanFactory.getBean("OrgPersonMapDeptDao");
    private IOrgRolesMembersDao OrgRolesMembersDao=(IOrgRolesMembersDao)BeanFactory.getBean("OrgRolesMembersDao");
    private IPermissionsMapOrgDao permissionsMapOrgDao= PermissionLogic.getPermissionsMapOrgDao();

    @Override
    public IBasePageBean<P_OrgPersonsEntry> listByPage() throws Exception {
        // MongoPageUtil resolves the paging parameters from this DAO. Only the rows of the current
        // page are masked and given department names below.
        IBasePageBean<P_OrgPersonsEntry> pageBean=MongoPageUtil.listByPage(this);
        //为了安全期间，列表返回中去掉密码字段
        for (P_OrgPersonsEntry pobj:pageBean.getPageBeans()) {
            pobj.setPassword("");
            pobj.setAppKey("");
            String deptCode=pobj.getDepartmentCode();
            if(StringUtils.isNotBlank(deptCode)) {
                pobj.setPassword("");
                pobj.setAppKey("");
                pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
            }
        }
        return pageBean;
    }

    @Override
    public IBasePageBean<P_OrgPersonsEntry> listByDeptCode(String deptCode) throws Exception {
        // Only persons whose departmentCode equals the argument are paged, so each row gets the
        // same department name, though the name is looked up once per row.
        Bson defaultFilters=Filters.eq("departmentCode",deptCode);
        IBasePageBean<P_OrgPersonsEntry> pageBean=MongoPageUtil.listByPage(this,defaultFilters);
        //为了安全期间，列表返回中去掉密码字段
        for (P_OrgPersonsEntry pobj:pageBean.getPageBeans()) {
            pobj.setPassword("");
            pobj.setAppKey("");
            pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
        }
        return pageBean;
    }

    @Override
    public P_OrgPersonsEntry getById(String id) throws Exception {
        P_OrgPersonsEntry pobj=MongoUtil.getBeanById(this.getCollection(),id,P_OrgPersonsEntry.class);
        // A missing id returns null unchanged. A blank department code leaves departmentName
        // unfilled.
        String deptCode=pobj!=null?pobj.getDepartmentCode():null;
        if (StringUtils.isNotBlank(deptCode))
        {
            pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
        }
        return pobj;
    }

    @Override
    public Document save(P_OrgPersonsEntry personsEntry) throws Exception {
        // The cached context for this user id is dropped before the write, so the next read
        // reflects the saved record.
        OrgPersonCacheUtil.removePersonContextCacheByUserId(personsEntry.getUserId());
        return MongoUtil.save(this.getCollection(),personsEntry);
    }

    @Override
    public P_OrgPersonsEntry getByUserId(String userId) throws Exception {
        P_OrgPersonsEntry pobj= MongoUtil.getBean(this.getCollection(), Filters.eq("userId", userId), P_OrgPersonsEntry.class);
        if(pobj!=null) {
            String deptCode=pobj.getDepartmentCode();
            if (StringUtils.isNotBlank(deptCode)) {
                pobj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
            }
        }
        return pobj;
    }

    @Override
    public int deleteByUserId(String userId) throws Exception {
        // The argument is a comma-separated list. For example, "u1,u2" gives two eq filters joined
        // by OR and two deleteMapData calls. deleteMapData runs for each id even when no person
        // document matches it. The result is the count reported by deleteByFilters.
        String[] usersArray=userId.split(",");
        Bson[] bsonArray=new Bson[usersArray.length];
        for (int i=0;i<usersArray.length;i++){
            bsonArray[i]=Filters.eq("userId",usersArray[i]);
            deleteMapData(usersArray[i]);
        }
        Bson filter=Filters.or(bsonArray);
        return MongoUtil.deleteByFilters(this.getCollection(),filter);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        String[] idArray=ids.split(",");
        // i counts every id in the list, whether found or not. For example, "a,b" with only a
        // stored returns 2.
        int i=0;
        for (String id:idArray){
            i++;
            // The stored record supplies the userId, so mapping data is keyed by the person's user
            // id rather than by the document id.
            P_OrgPersonsEntry personObj=this.getById(id);
            if(personObj==null) continue;
            String userId=personObj.getUserId();
            deleteMapData(userId);
            this.delete(personObj);
        }
        return i;
    }

    /**
     * Removes everything keyed by the user id in other collections: department mappings, role
     * memberships where the user is the member code, and permission mappings keyed by org resource
     * code. The cached context is cleared last, after those rows are gone.
     */
    private void deleteMapData(String userId) throws Exception {
        orgPersonMapDeptDao.deleteByUserId(userId);
        OrgRolesMembersDao.deleteByMemberCode(userId);
        permissionsMapOrgDao.deleteByOrgResCode(userId);
        OrgPersonCacheUtil.removePersonContextCacheByUserId(userId);
    }

    @Override
    public List<P_OrgPersonsEntry> listAll() throws Exception {
        // Every person is loaded. Unlike the paged lists, passwords and app keys are returned as
        // stored.
        List<P_OrgPersonsEntry> listObjs= MongoUtil.listAllBeans(this.getCollection(),P_OrgPersonsEntry.class);
        for (P_OrgPersonsEntry  personObj:listObjs) {
        String deptCode=personObj.getDepartmentCode();
        if (StringUtils.isNotBlank(deptCode))
        {
            personObj.setDepartmentName(departmentsDao.getDeptNameByDeptCode(deptCode));
        }
      }
        return listObjs;
    }

    @Override
    public String getUserNameByUserId(String userId) throws Exception {
        // Returns "" when no person has the userId.
        P_OrgPersonsEntry pobj = getByUserId(userId);
        return pobj == null ? "" : pobj.getUserName();
    }

    @Override
    public String getDeptNameByUserId(String userId) throws Exception {
        // The department name comes from getByUserId, so it is left unfilled when the person has
        // no department code. The result is "" only when no person matches.
        P_OrgPersonsEntry pobj = getByUserId(userId);
        return pobj == null ? "" : pobj.getDepartmentName();
    }

    @Override
    public String getUserLang(String userId)throws Exception {
        P_OrgPersonsEntry pobj = getByUserId(userId);
        return pobj == null ? "" : pobj.getLanguage();
    }

    @Override
    public String getTotalUser() throws Exception {
        // The number of person documents, returned as a decimal string.
        return String.valueOf(MongoUtil.getCount(this.getCollection()));
    }

    @Override
    public List<P_OrgPersonsEntry> listHavePasswordValidateUser() throws Exception {
        // Matches persons whose pwdChangeTime field exists and is not an empty string, null, or
        // the literal text "null".
        Bson filter=Filters.and(Filters.exists("pwdChangeTime"),Filters.ne("pwdChangeTime",""),Filters.ne("pwdChangeTime",null),Filters.ne("pwdChangeTime","null"));
        return MongoUtil.listBeans(this.getCollection(),filter,P_OrgPersonsEntry.class);
    }

    @Override
    public P_OrgPersonsEntry getByAppKey(String appKey) throws Exception {
        // Unlike getByUserId, no department name is filled in, and the password and app key are
        // not blanked.
        return MongoUtil.getBean(this.getCollection(), Filters.eq("appKey", appKey), P_OrgPersonsEntry.class);
    }
}
