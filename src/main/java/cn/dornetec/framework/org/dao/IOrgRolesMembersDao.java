/*
 * Contract for the link between roles and their members. A member is identified by memberCode
 * together with memberType. Member-side queries return either bare role codes or full link
 * entries. Role-side queries (listAll, listByPage) are scoped by roleCode. OrgDepartmentsDaoImpl
 * calls deleteByMemberCode with a department code when it removes a department, so member codes
 * can be department codes.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;

import java.util.List;

import org.bson.Document;

public interface IOrgRolesMembersDao extends IBaseDao<P_OrgRolesMembersEntry>{

	/**
	 * 根据成员标识查找该成员所拥有的角色编码列表
	 * @param memberCode
	 * @param memberType
	 * @return
	 * @throws Exception
	 */
	public List<String> listRolesCodeByMemberCode(String memberCode,String memberType) throws Exception;

	/**
	 * 根据成员标识查找该成员所拥有的角色列表
	 * @param memberCode
	 * @param memberType
	 * @return
	 * @throws Exception
	 */
	public List<P_OrgRolesMembersEntry> listRolesByMemberCode(String memberCode,String memberType) throws Exception;

	
	/**
	 * Despite its name, this takes a roleCode and returns the links for that role.
	 */
	public List<P_OrgRolesMembersEntry> listAll(String roleCode) throws Exception;
	
	public List<P_OrgRolesMembersEntry> listByIds(String ids)  throws Exception;
	
	public P_OrgRolesMembersEntry getById(String id) throws Exception;

	public int delete(P_OrgRolesMembersEntry membersEntry) throws Exception;

	public int deleteByIds(String ids) throws Exception;

	public int deleteByRoleCode(String roleCode) throws Exception;
	
	/**
	 * OrgDepartmentsDaoImpl passes a departmentCode here to drop a department's role links before
	 * deleting the department.
	 */
	public int deleteByMemberCode(String memberCode) throws Exception;


	
	/**
	 * 通过角色编码和成员标识，获取映射表对象实体。
	 * @param roleCode
	 * @param memberCode
	 * @return
	 * @throws Exception
	 */
	public P_OrgRolesMembersEntry getByMemberCode(String roleCode,String memberCode) throws Exception;
	
	
	public Document save(P_OrgRolesMembersEntry membersEntry) throws Exception;

	public void deleteAll() throws Exception;
	
	/**
	 * 根据前端传入的分页查询条件，分页查询出角色成员列表。
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgRolesMembersEntry> listByPage(String roleCode) throws Exception;


}
