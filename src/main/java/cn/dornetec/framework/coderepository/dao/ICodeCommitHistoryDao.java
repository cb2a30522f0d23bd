/*
 * Declares storage for commit history records tied to a design element by commitConfigId. It
 * covers lookups by id or config, deletes, and two save forms: one takes an entry, the other a raw
 * Document plus the name of the field holding the code.
 */
package cn.dornetec.framework.coderepository.dao;

import cn.dornetec.framework.coderepository.model.P_CodeCommitHistoryEntry;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface ICodeCommitHistoryDao {
	
	
	public List<P_CodeCommitHistoryEntry> listByIds(String ids) throws Exception;
	
	public IBasePageBean<Document> listByConfigId(String commitConfigId) throws Exception;
	
	public Document getById(String id) throws Exception;
	
	public int delete(P_CodeCommitHistoryEntry obj) throws Exception;
	
	public int deleteByConfigId(String commitConfigId) throws Exception;
	
	public int deleteByIds(String ids) throws Exception;
	
	public Document save(P_CodeCommitHistoryEntry obj) throws Exception;
	
	/**
	 * codeFieldId names the key in doc that carries the committed code, so it can be found again
	 * later.
	 */
	public Document save(String commitConfigId, String codeFieldId, Document doc) throws Exception;
	
}
