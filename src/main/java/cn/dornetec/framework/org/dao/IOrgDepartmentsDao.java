package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;

import java.util.List;

import org.bson.Document;

/**
 * Departments form a tree through parentDepartmentCode. A parent is referred to by its
 * departmentCode, not by its record id.
 */
public interface IOrgDepartmentsDao extends IBaseDao<P_OrgDepartmentsEntry>{

	public List<P_OrgDepartmentsEntry> listAll() throws Exception;

	/**
	 * 根据部门代码，查询直接下级部门
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public List<P_OrgDepartmentsEntry> listSubDeptsByDeptCode(String deptCode) throws Exception;
	
	public List<P_OrgDepartmentsEntry> listByIds(String ids)  throws Exception;

	/**
	 * 判断是否存在下级部门，不存在下级部门时返回true
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public boolean isLeafNode(String deptCode) throws Exception;
	
	/**
	 * Matches the record id. getByDeptCode matches departmentCode.
	 */
	public P_OrgDepartmentsEntry getById(String id) throws Exception;

	public P_OrgDepartmentsEntry getByDeptCode(String deptCode) throws Exception;
	
	/**
	 * 根据部门代码获取部门名称
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public String getDeptNameByDeptCode(String deptCode)throws Exception;
	
	public int delete(P_OrgDepartmentsEntry deptEntry) throws Exception;

	/**
	 * ids is a comma separated list. In the Mongo implementation, each department's role
	 * memberships and permission mappings are removed with it.
	 */
	public int deleteByIds(String ids) throws Exception;

	public int deleteByDeptCode(String deptCode) throws Exception;
	
	public Document save(P_OrgDepartmentsEntry deptEntry) throws Exception;

	public void deleteAll() throws Exception;
	
	/**
	 * 根据前端传入的分页查询条件，分页查询出部门列表。
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgDepartmentsEntry> listByPage() throws Exception;

	/**
	 * 验证某个字段的取值是否在系统中已经存在
	 * @param id 如果是新增id则传空,如果是验证某个记录的保存则传递实体主键id。
	 * @param fieldName
	 * @param fieldValue 字段详细值
	 * @return
	 * @throws Exception
	 */
	public boolean isExistFieldValue(String id,String fieldName,String fieldValue) throws Exception;

}
