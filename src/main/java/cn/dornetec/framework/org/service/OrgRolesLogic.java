/*
 * Builds the list of role codes a user holds. Roles held directly by the user (member type "USER")
 * are joined with roles held by the user's department and its parent departments (member type
 * "DEPT"). listRolesCodeByAllDeptCode also adds ancestor roles, found by following "ROLE"
 * memberships recursively in getParentRolesCode. Department ancestry comes from
 * OrgDepartmentsLogic, and department codes reach the member DAO as one comma-joined string.
 * listRolesByPage adds department name and member count to a page of roles. The getters expose the
 * fields to static helpers such as RoleUtil.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "OrgRolesLogic", beanName = "角色管理计算逻辑", beanType = "Service", autowired = false, singleton = true, hotMode = false)
public class OrgRolesLogic {
	IOrgRolesMembersDao roleMemberDao = (IOrgRolesMembersDao) OrgDaoBeanFactory.getBean("OrgRolesMembersDao");
	IOrgRolesDao roleDao = (IOrgRolesDao) OrgDaoBeanFactory.getBean("OrgRolesDao");
	IOrgDepartmentsDao deptDao = (IOrgDepartmentsDao) OrgDaoBeanFactory.getBean("OrgDepartmentsDao");
	/**
	 * Fetched from BeanFactory rather than OrgDaoBeanFactory, when this object is built.
	 */
	OrgDepartmentsLogic orgDepartmentsLogic = (OrgDepartmentsLogic) (BeanFactory.getBean("OrgDepartmentsLogic"));
	IOrgPersonsDao personDao = (IOrgPersonsDao) OrgDaoBeanFactory.getBean("OrgPersonsDao");
	
	/**
	 * 根据用户的ID获得用户下面所有角色
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<String> getRolesCodeByUserId(String userId)throws Exception
	{
		//0、获取用户对象
		P_OrgPersonsEntry userObj = personDao.getByUserId(userId);
		//1、查找该用户下面的角色列表
		List<String> rolesCode = roleMemberDao.listRolesCodeByMemberCode(userId,"USER");
		//2、获取用户所在的部门以及上级部门
		List<String> deptCodeList = orgDepartmentsLogic.getAllParentDeptCodeByCurDeptCode(userObj.getDepartmentCode());
		// The userId must match a person, because the previous line reads its department code. The
		// department chain is joined into a single member code, so ["D01","D0101"] becomes
		// "D01,D0101".
		String deptCode = StringUtils.join(deptCodeList,",");
		rolesCode.addAll(roleMemberDao.listRolesCodeByMemberCode(deptCode,"DEPT"));
		//3、把用户所在的部门的角色并到用户角色中
		
		//5、返回用户角色列表
		return rolesCode;
	}
	/**
	 * Works like getRolesCodeByUserId but takes the department code directly, so no person record
	 * is loaded. Duplicates are kept: a role held both directly and through a department appears
	 * twice.
	 */
	public List<String> listRolesCode(String userId,String curDeptCode)throws Exception{
		//1、查找该用户下面的角色列表
		List<String> rolesCode = roleMemberDao.listRolesCodeByMemberCode(userId,"USER");
		//2、获取用户所在的部门以及上级部门
		List<String> deptCodeList = orgDepartmentsLogic.getAllParentDeptCodeByCurDeptCode(curDeptCode);
		String deptCode = StringUtils.join(deptCodeList,",");
		rolesCode.addAll(roleMemberDao.listRolesCodeByMemberCode(deptCode,"DEPT"));
		//3、把用户所在的部门的角色并到用户角色中
		
		//5、返回用户角色列表
		return rolesCode;
	}
	/**
	 * 根据用户ID及其所在所有部门获得角色的范围
	 * @param userId
	 * @param allDeptCode
	 * @return
	 * @throws Exception
	 */
	public List<String> listRolesCodeByAllDeptCode(String userId,String allDeptCode)throws Exception{
		//1、查找该用户下面的角色列表
		List<String> rolesCode = roleMemberDao.listRolesCodeByMemberCode(userId,"USER");
		//2、获取用户所在的部门以及上级部门,并获取到角色
		rolesCode.addAll(roleMemberDao.listRolesCodeByMemberCode(allDeptCode,"DEPT"));
		//3、获取该角色的父级角色
		List<String> allRolesCodeList = new ArrayList<String>();
		// Ancestors of every role are collected first and the directly held roles are appended
		// after them, without removing duplicates. A user holding R2, whose parent is R1, gets
		// [R1, R2].
		for(String roleCode:rolesCode){
			allRolesCodeList.addAll(getParentRolesCode(roleCode));
		}
		allRolesCodeList.addAll(rolesCode);
		return allRolesCodeList;
	}
	
	/**
	 * 根据下级角色获取这个角色所在的所有上级角色
	 * @param roleCode
	 * @return
	 */
	public List<String> getParentRolesCode(String roleCode)throws Exception{
		//1、查找所有父类角色
		List<String> rolesCodeList = new ArrayList<String>();
		//获取父级
		List<String> parentRolesCodeList = roleMemberDao.listRolesCodeByMemberCode(roleCode,"ROLE");
		// The "ROLE" lookup finds the roles in which roleCode is itself a member, that is, its
		// parents.
		if(parentRolesCodeList.size()>0){
			// Removing roleCode stops a role listed as its own member from recursing on itself.
			parentRolesCodeList.remove(roleCode);
			rolesCodeList.addAll(parentRolesCodeList);
			// The walk is depth-first: all direct parents are added first, then each parent's own
			// ancestors. With R3 in R2 and R2 in R1, "R3" yields [R2, R1].
			for(String parentRoleCode:parentRolesCodeList){
				rolesCodeList.addAll(getParentRolesCode(parentRoleCode));
			}
			return rolesCodeList;
		}else{
			return rolesCodeList;
		}
	}
	public String listRolesByPage()throws Exception{
		List<Document> docs = new ArrayList();
		IBasePageBean<P_OrgRolesEntry> pageBean = roleDao.listByPage();
		List<P_OrgRolesEntry> beans = pageBean.getPageBeans();
		// memberNum is the size of the full member list of the role, fetched once per row.
		for (P_OrgRolesEntry roleItem:beans){
			Document doc = DocumentUtil.bean2Doc(roleItem);
			doc.put("departmentName", deptDao.getDeptNameByDeptCode(roleItem.getDepartmentCode()));
			doc.put("memberNum", roleMemberDao.listAll(roleItem.getRoleCode()).size());
			docs.add(doc);
		}
		// The bean list is replaced by the decorated documents on the same page object, which
		// keeps its total, number and size.
		pageBean.setPageBeans(null);
		pageBean.setPageDocs(docs);
		return pageBean.toJson();
	}
	
	
	public IOrgRolesMembersDao getRoleMemberDao() {
		return roleMemberDao;
	}
	public IOrgRolesDao getRoleDao() {
		return roleDao;
	}
	public IOrgDepartmentsDao getDeptDao() {
		return deptDao;
	}
	public OrgDepartmentsLogic getOrgDepartmentsLogic() {
		return orgDepartmentsLogic;
	}
	public IOrgPersonsDao getPersonDao() {
		return personDao;
	}
	
	
}
