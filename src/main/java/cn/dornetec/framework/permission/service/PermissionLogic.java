/*
 * Static entry points for permission data, each resolving a DAO bean by id and delegating to it.
 * Each time a DAO is requested, the OrgDbType setting is read again, so a config change affects
 * the next lookup. Permission names for a set of ids are joined into one comma-separated string. A
 * user's permission ids are gathered in three steps: first grants made to the user, then grants to
 * the user's department and every parent department, then grants to the given roles.
 */
package cn.dornetec.framework.permission.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.OrgDepartmentsLogic;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @title:对外提供的权限DAO服务
 *
 */
public class PermissionLogic {
   
  
    /**
     * 获取权限到资源映射服务
     * @return
     */
    public static IPermissionMapResourceDao getPermissionMapResourceDao() {
    	String daoBeanId = "PermissionMapResourceDao";
    	// An unset OrgDbType defaults to mongo and keeps the plain bean id; any other non-blank
    	// value becomes a prefix, so "oracle" gives "oracle.PermissionMapResourceDao".
    	String OrgDbType = ConfigUtil.getConfig("OrgDbType", "mongo");
    	if (  (!OrgDbType.equalsIgnoreCase("mongo")) && StringUtils.isNotBlank(OrgDbType) ) {
    		daoBeanId = OrgDbType + "." + daoBeanId;// 非mongo数据库时使用带数据库类型前缀的DAO
    	}
        return (IPermissionMapResourceDao) BeanFactory.getBean(daoBeanId);
    }
    
    /**
     * 获取权限配置服务
     * @return
     */
    public static IPermissionConfigDao getPermissionConfigDao() {
    	String daoBeanId = "PermissionConfigDao";
    	String OrgDbType = ConfigUtil.getConfig("OrgDbType", "mongo");
    	// Same bean-id rule as the resource-map DAO: blank or mongo keeps "PermissionConfigDao".
    	if (  (!OrgDbType.equalsIgnoreCase("mongo")) && StringUtils.isNotBlank(OrgDbType) ) {
    		daoBeanId = OrgDbType + "." + daoBeanId;// 非mongo数据库时使用带数据库类型前缀的DAO
    	}
        return (IPermissionConfigDao) BeanFactory.getBean(daoBeanId);
    }
    
    /**
     * 获取权限到组织映射服务
     * @return
     */
    public static IPermissionsMapOrgDao getPermissionsMapOrgDao() {
    	String daoBeanId = "PermissionsMapOrgDao";
    	String OrgDbType = ConfigUtil.getConfig("OrgDbType", "mongo");
    	// Same bean-id rule, applied to "PermissionsMapOrgDao".
    	if (  (!OrgDbType.equalsIgnoreCase("mongo")) && StringUtils.isNotBlank(OrgDbType) ) {
    		daoBeanId = OrgDbType + "." + daoBeanId;// 非mongo数据库时使用带数据库类型前缀的DAO
    	}
        return (IPermissionsMapOrgDao) BeanFactory.getBean(daoBeanId);
    }
    
  
    /**
     * 通过权限Id获取权限名称
     * @param permissionIds
     * @return
     * @throws Exception
     */
    public static String getPermissionsNameByPermissionId(String permissionIds) throws Exception {
        // Stays empty when no config matches. For names "read" then "write", the first pass sets
        // "read" and the second gives "read,write". Because the empty check uses isBlank, a blank
        // name at the front is overwritten by the next name rather than leaving a leading comma.
        String permissionsNames = "";
        List<P_PermissionConfigEntry> permissionConfigEntrys = getPermissionConfigDao().listByPermissionIds(permissionIds);
        Iterator<P_PermissionConfigEntry> it = permissionConfigEntrys.iterator();
        while(it.hasNext()) {
        	P_PermissionConfigEntry permissionConfigEntry = it.next();
        	String name = permissionConfigEntry.getPermissionName();
        	if (  StringUtils.isBlank(permissionsNames)) {
        		permissionsNames = name;
        	} else {
        		permissionsNames = permissionsNames + "," + name;
        	}
        }
        return permissionsNames;
    }

    /**
     * 获取某个资源的所有权限列表
     * @param resId 资源的ID
     * @return
     * @throws Exception
     */
    public static List<String> getPermissionsIdByResId(String resId) throws Exception {
    	// Each call resolves the DAO again and returns its list unchanged; no cache is consulted
    	// here.
    	return getPermissionMapResourceDao().listPermissionIdByResId(resId);
    }

    /**
     * 获取某个资源的所有权限名称列表
     * @param resId 资源的ID
     * @return
     * @throws Exception
     */
    public static List<String> getPermissionsNameByResId(String resId) throws Exception {
        return getPermissionMapResourceDao().listPermissionNameByResId(resId);
    }

    /**
     * 根据用户ID和用户角色字符串获取权限ID列表
     * @param userId
     * @param roleCodes
     * @return
     * @throws Exception
     */
	public static List<String> getPermissionsIdByUserId(String userId, String roleCodes) throws Exception {
        //获取当前用户每个部门，每个层级编码列表
        OrgDepartmentsLogic orgDepartmentsLogic = (OrgDepartmentsLogic) BeanFactory.getBean(OrgDepartmentsLogic.class);
        // The person DAO comes from OrgDaoBeanFactory with a fixed id, so the OrgDbType prefix
        // rule does not apply to it.
        IOrgPersonsDao personDao = (IOrgPersonsDao) OrgDaoBeanFactory.getBean("OrgPersonsDao");
        IPermissionsMapOrgDao permissionsMapOrgDao = getPermissionsMapOrgDao();
        
        // The user's departmentCode is read right after this lookup, so userId must match a stored
        // person.
        P_OrgPersonsEntry userObj = personDao.getByUserId(userId);
        //当前用户所在部门层级编码字符串列表
        List<String> allDeptCodeList = orgDepartmentsLogic.getAllParentDeptCodeByCurDeptCode(userObj.getDepartmentCode());
        //字符串
        String allDeptCodeStr = StringUtils.join(allDeptCodeList, ",");
        // The list returned for USER is extended in place, so the DAO must return a modifiable
        // list. Ids appear in the order user, department, role, and an id granted in more than one
        // way is repeated.
        List<String> permissionsIdList = permissionsMapOrgDao.listPermissionsIdByOrgResCode(userId, "USER");
        permissionsIdList.addAll(permissionsMapOrgDao.listPermissionsIdByOrgResCode(allDeptCodeStr, "DEPT"));
        permissionsIdList.addAll(permissionsMapOrgDao.listPermissionsIdByOrgResCode(roleCodes, "ROLE"));
        return permissionsIdList;
    }
    
}
