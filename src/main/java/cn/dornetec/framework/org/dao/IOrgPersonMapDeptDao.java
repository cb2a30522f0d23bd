package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import java.util.List;

import org.bson.Document;

/**
 * Each record links a user to a department. mapType "1" marks the main department, and any other
 * value marks an extra (part-time) mapping. getByUserId returns only the mapType "1" record, while
 * getByUserIdAndDeptCode ignores mapType.
 */
public interface IOrgPersonMapDeptDao extends IBaseDao<P_OrgPersonMapDeptEntry>{

	public List<P_OrgPersonMapDeptEntry> listByIds(String ids)  throws Exception;

	public P_OrgPersonMapDeptEntry getById(String id) throws Exception;
	
	/**
	 * 获取用户的主部门映射信息
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonMapDeptEntry getByUserId(String userId) throws Exception;
	
	/**
	 * 根据用户标识和部门编号，获取人员与部门的映射关系信息
	 * @param userId
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonMapDeptEntry getByUserIdAndDeptCode(String userId, String deptCode) throws Exception;

	public int deleteByIds(String ids) throws Exception;

	/**
	 * Removes every mapping of the user, the main one included. deleteByUserIdAndMapType removes
	 * only one type.
	 */
	public int deleteByUserId(String userId) throws Exception;

	/**
	 * 根据用户标识和映射关系类型删除数据
	 * @param userId
	 * @param mapType
	 * @return
	 * @throws Exception
	 */
	public int deleteByUserIdAndMapType(String userId, String mapType) throws Exception;
	
	public Document save(P_OrgPersonMapDeptEntry personsEntry) throws Exception;

	/**
	 * 根据用户标识，直接返回指定用户的拥有的与部门的映射关系列表
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<P_OrgPersonMapDeptEntry> listByUserId(String userId) throws Exception;

	/**
	 * 根据用户标识和映射类型获取用户与部门的映射列表
	 * @param userId
	 * @param mapType 映射类型
	 * @return
	 * @throws Exception
	 */
	public List<P_OrgPersonMapDeptEntry> listByUserId(String userId,String mapType) throws Exception;

	/**
	 * 根据前端传入的分页查询条件，获取某个部门的人员与部门的映射信息
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapByDeptCodeAndPage(String deptCode) throws Exception;

	/**
	 * 根据部门代码获取所有的与部门有映射关系的用户列表
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public List<P_OrgPersonMapDeptEntry> listAllPersonMapByDeptCode(String deptCode) throws Exception;

	/**
	 * 根据前端传入的分页查询条件，获取全部的用户兼任信息
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapForPartTimeAndPage() throws Exception;

	/**
	 * 取消所有兼职标志
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public int cancelAllParttimeFlag(String userId) throws Exception;
}
