package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.List;

import org.bson.Document;

/**
 * Person records carry both a record id and a userId. The department mapping DAO links people by
 * userId. getTotalUser returns the count as a String.
 */
public interface IOrgPersonsDao extends IBaseDao<P_OrgPersonsEntry>{
	
	/**
	 * 直接返回总的用户数
	 * @return
	 * @throws Exception
	 */
	public String getTotalUser() throws Exception;

	public List<P_OrgPersonsEntry> listAll() throws Exception;
	
	public List<P_OrgPersonsEntry> listHavePasswordValidateUser() throws Exception;
	
	public P_OrgPersonsEntry getById(String id) throws Exception;
	
	/**
	 * 根据用户标识获取用户名称
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String getUserNameByUserId(String userId) throws Exception;
	
	/**
	 * 根据用户标识获取用户所在部门名称
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String getDeptNameByUserId(String userId) throws Exception;

	/**
	 * 根据关联应用标识，获取应用所对应的用户标识
	 * @param appKey
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonsEntry getByAppKey(String appKey) throws Exception;
	
	/**
	 * 根据用户标识，获取用户语言参数文件标识,返回格式如：zh-cn,en
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String getUserLang(String userId) throws Exception;

	/**
	 * Matches the userId field. getById matches the record id.
	 */
	public P_OrgPersonsEntry getByUserId(String userId) throws Exception;

	public int delete(P_OrgPersonsEntry personsEntry) throws Exception;

	public int deleteByIds(String ids) throws Exception;

	public int deleteByUserId(String userId) throws Exception;
	
	public Document save(P_OrgPersonsEntry personsEntry) throws Exception;

	/**
	 * 根据前端传入的分页查询条件，结合后台配置的默认条件，分页查询出用户列表。
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgPersonsEntry> listByPage() throws Exception;

	/**
	 * 根据部门标识，获取该部门下的用户，无需做权限控制判断
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public  IBasePageBean<P_OrgPersonsEntry>  listByDeptCode(String deptCode) throws Exception;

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
