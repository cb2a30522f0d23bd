/*
 * Contract for role records, shaped like the company DAO. It offers lookups by id, by a single ids
 * string, by one role code, by a string of several role codes and by role level. It also provides
 * a count per application id returned as a long, deletes by id, code or entity, a bulk deleteAll,
 * save returning a BSON Document, a paged listing and a field-uniqueness check.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;

import java.util.List;

import org.bson.Document;

public interface IOrgRolesDao extends IBaseDao<P_OrgRolesEntry>{

	public long getCountByAppId(String appId) throws Exception;

	public List<P_OrgRolesEntry> listAll() throws Exception;
	
	public List<P_OrgRolesEntry> listByIds(String ids)  throws Exception;

	/**
	 * Takes all the role codes in one String argument rather than a list.
	 */
	public List<P_OrgRolesEntry> listByRoleCodes(String roleCodes) throws Exception;
	
	public List<P_OrgRolesEntry> listByRoleLevel(String roleLevel) throws Exception;
	
	
	public P_OrgRolesEntry getById(String id) throws Exception;

	public P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception;
	
	public int delete(P_OrgRolesEntry roleEntry) throws Exception;

	public int deleteByIds(String ids) throws Exception;

	public int deleteByRoleCode(String roleCode) throws Exception;
	
	public Document save(P_OrgRolesEntry roleEntry) throws Exception;

	public void deleteAll() throws Exception;
	
	/**
	 * 根据前端传入的分页查询条件，分页查询出角色列表。
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgRolesEntry> listByPage() throws Exception;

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
