/*
 * Declares storage for code repository entries, found by record id or by beanId. The beanId form
 * serves as the natural key for single lookups and deletion, alongside the id-based listing and
 * deletion.
 */
package cn.dornetec.framework.coderepository.dao;

import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;

import java.util.List;

import org.bson.Document;

/**
 * @描述：java类代码存储库
 */
public interface ICodeRepositoryEntryDao {
	
	
	
	
	public List<P_CodeRepositoryEntry> listByIds(String ids) throws Exception;
	
	public P_CodeRepositoryEntry getById(String id) throws Exception;
	
	public P_CodeRepositoryEntry getByBeanId(String beanId) throws Exception;
	
	public int delete(P_CodeRepositoryEntry obj) throws Exception;
	
	public int deleteByBeanId(String beanId) throws Exception;
	
	public int deleteByIds(String ids) throws Exception;
	
	
	public Document save(P_CodeRepositoryEntry obj) throws Exception;
	
	

}
