/*
 * Manages rows that link a member code to a role code, each tagged with a member type, in MongoDB.
 * Writes keep the person context cache in step: saving or deleting a row of type USER evicts that
 * user's entry, deleting by role code evicts by role, and deleting by member code evicts using
 * that code as a user id. deleteByIds sends each row through the overridden delete, so the same
 * eviction applies. The lookups filter on role code, member code and member type, and some accept
 * comma-separated member codes.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId="OrgRolesMembersDao",beanName="角色成员管理Dao",beanType ="Dao",autowired = false,singleton=true,hotMode=true)
public class OrgRolesMembersDaoImpl extends MongoBaseDao<P_OrgRolesMembersEntry> implements IOrgRolesMembersDao {

    @Override
    public IBasePageBean<P_OrgRolesMembersEntry> listByPage(String roleCode)  throws Exception {
        Bson filters= Filters.eq("roleCode",roleCode);
        // Paging is restricted to one role and sorted by memberName in ascending order, using
        // parameters built by MongoPageUtil.
        return super.listByPage(MongoPageUtil.getPageParams(this.getCollection(),filters,"memberName","ASC"),P_OrgRolesMembersEntry.class);
    }

    @Override
    public List<P_OrgRolesMembersEntry> listAll(String roleCode) throws Exception {
        Bson filters= Filters.eq("roleCode",roleCode);
        return MongoUtil.listBeans(this.getCollection(),filters,P_OrgRolesMembersEntry.class);
    }

    @Override
    public List<P_OrgRolesMembersEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_OrgRolesMembersEntry.class);
    }

    @Override
    public P_OrgRolesMembersEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(),id,P_OrgRolesMembersEntry.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Rows are loaded first so that each one goes through delete below and has its cache entry
        // cleared. The result counts rows found and deleted, so ids that match nothing add
        // nothing.
        List<P_OrgRolesMembersEntry> rolesMembrs=this.listByIds(ids);
        int i=0;
        for (P_OrgRolesMembersEntry obj:rolesMembrs){
            this.delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public int delete(P_OrgRolesMembersEntry obj)  throws Exception {
        // memberType must be non-null, because equals is called on it. Only members of type USER
        // have a per-user cache entry to evict, keyed by memberCode.
        if(obj.getMemberType().equals("USER"))
        {
            OrgPersonCacheUtil.removePersonContextCacheByUserId(obj.getMemberCode());
        }
        return MongoUtil.deleteByBean(this.getCollection(),obj);
    }

    @Override
    public Document save(P_OrgRolesMembersEntry obj) throws Exception {
        // The eviction happens before the write and follows the same USER rule as delete.
        if(obj.getMemberType().equals("USER"))
        {
            OrgPersonCacheUtil.removePersonContextCacheByUserId(obj.getMemberCode());
        }

        return MongoUtil.save(this.getCollection(),obj);
    }

    @Override
    public int deleteByRoleCode(String roleCode) throws Exception {
        Bson filters= Filters.eq("roleCode",roleCode);
        // Clearing the cache by role before the rows are deleted covers every user in the role
        // without loading them.
        OrgPersonCacheUtil.removePersonContextCacheByRoleCode(roleCode);
        return MongoUtil.deleteByFilters(this.getCollection(),filters);
    }

    @Override
    public int deleteByMemberCode(String memberCode) throws Exception {
        Bson filters= Filters.eq("memberCode",memberCode);
        // The code is evicted as a user id, whatever the member type of the deleted rows.
        OrgPersonCacheUtil.removePersonContextCacheByUserId(memberCode);
        return MongoUtil.deleteByFilters(this.getCollection(),filters);
    }

    @Override
    public List<String> listRolesCodeByMemberCode(String memberCode, String memberType) throws Exception {
        // With a single code, the original string goes into a plain eq filter. With several,
        // "u1,u2" becomes eq u1 OR eq u2. In both cases the result is ANDed with the member type.
        String[] idsArray=memberCode.split(",");
        Bson orFilter=null;
        if(idsArray.length>1)
        {
            Bson[] bsonArray=new Bson[idsArray.length];
            for(int i=0;i<idsArray.length;i++)
            {
                bsonArray[i]=Filters.eq("memberCode",idsArray[i]);
            }
            orFilter=Filters.or(bsonArray);
        }else {
            orFilter=Filters.eq("memberCode",memberCode);
        }
        Bson andFilters=Filters.and(new Bson[]{orFilter,Filters.eq("memberType",memberType)});
        List<P_OrgRolesMembersEntry> listMembers=MongoUtil.listBeans(this.getCollection(),andFilters,P_OrgRolesMembersEntry.class);

        // Blank role codes are skipped but duplicates are kept. For example, if u1 and u2 both
        // belong to role R, R appears twice.
        List<String> rolesCodeList= new ArrayList<String>();
        for (P_OrgRolesMembersEntry obj:listMembers)
        {
            String roleCode=obj.getRoleCode();
            if(StringUtils.isNotBlank(roleCode))
                rolesCodeList.add(obj.getRoleCode());
        }
        return rolesCodeList;
    }

    @Override
    public List<P_OrgRolesMembersEntry> listRolesByMemberCode(String memberCode, String memberType) throws Exception {
        // Builds the same filter as listRolesCodeByMemberCode but returns the full member rows
        // instead of only their role codes.
        String[] idsArray=memberCode.split(",");
        Bson orFilter=null;
        if(idsArray.length>1)
        {
            Bson[] bsonArray=new Bson[idsArray.length];
            for(int i=0;i<idsArray.length;i++)
            {
                bsonArray[i]=Filters.eq("memberCode",idsArray[i]);
            }
            orFilter=Filters.or(bsonArray);
        }else {
            orFilter=Filters.eq("memberCode",memberCode);
        }
        Bson andFilters=Filters.and(new Bson[]{orFilter,Filters.eq("memberType",memberType)});
        return MongoUtil.listBeans(this.getCollection(),andFilters,P_OrgRolesMembersEntry.class);
    }

    @Override
    public P_OrgRolesMembersEntry getByMemberCode(String roleCode,String memberCode) throws Exception{
        // Both codes must match. The role code is the first parameter, although the method name
        // mentions only the member code.
        Bson filters=Filters.and(new Bson[]{Filters.eq("memberCode",memberCode),Filters.eq("roleCode",roleCode)});
        return MongoUtil.getBean(this.getCollection(),filters,P_OrgRolesMembersEntry.class);
    }
}
