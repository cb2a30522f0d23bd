/*
 * Contract for storing and querying company records. It offers lookups by id, by a single ids
 * string or by company code, deletes by the same keys, a bulk deleteAll, a paged listing and a
 * check that a field value is unique. save hands back the stored record as a BSON Document. The
 * Mongo implementation below reads and writes one collection through MongoUtil.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;

import java.util.List;

import org.bson.Document;

public interface IOrgCompanysDao extends IBaseDao<P_OrgCompanysEntry>{

	/**
	 * The Mongo implementation orders these by the sort field, ascending.
	 */
	public List<P_OrgCompanysEntry> listAll() throws Exception;
	
	public List<P_OrgCompanysEntry> listByIds(String ids)  throws Exception;

	public P_OrgCompanysEntry getByCompanyCode(String companyCode) throws Exception;
	
	public P_OrgCompanysEntry getById(String id) throws Exception;

	public int delete(P_OrgCompanysEntry companysEntry) throws Exception;

	public int deleteByIds(String ids) throws Exception;

	public int deleteByCompanyCode(String companyCode) throws Exception;
	
	/**
	 * Returns org.bson.Document, so callers receive the Mongo form of the saved record.
	 */
	public Document save(P_OrgCompanysEntry companysEntry) throws Exception;
	
	public void deleteAll() throws Exception;
	
	/**
	 * 根据前端传入的分页查询条件，分页查询出公司列表。
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_OrgCompanysEntry> listByPage() throws Exception;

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
