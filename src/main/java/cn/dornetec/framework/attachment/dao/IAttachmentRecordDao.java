/*
 * Declares storage operations for attachment records keyed by parent document: lookup by parent,
 * by id or by comma-separated ids, re-parenting, deletion by record, ids, path or parent, saving,
 * copying and paging. Every method may throw a checked Exception.
 */
package cn.dornetec.framework.attachment.dao;

import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAttachmentRecordDao extends IBaseDao<P_AttachmentRecordEntry> {

	List<P_AttachmentRecordEntry> listAll(String parentDocId) throws Exception;
	
	List<Document> listAllDocs(String parentDocId) throws Exception;
	
	/**
	 * fileIds is a comma-separated list of record ids, and the int result is a count reported by
	 * the implementation.
	 */
	int updateParentDocId(String fileIds, String parentDocId) throws Exception;
		
	List<P_AttachmentRecordEntry> listByIds(String ids) throws Exception;
	
	P_AttachmentRecordEntry getById(String id) throws Exception;
	
	int delete(P_AttachmentRecordEntry obj) throws Exception;
	
	int deleteByIds(String ids) throws Exception;
	
	int deleteByFilePath(String filePath) throws Exception;
	
	int deleteOtherAttachmentByFilePath(String filePath, String parentDocId) throws Exception;
	
	Document save(P_AttachmentRecordEntry obj) throws Exception;
	
    int deleteAll(String parentDocId) throws Exception;
    
    void copyFile(String id, String newParentDocId, String newFilePath) throws Exception;
    
    IBasePageBean<P_AttachmentRecordEntry> listByPage() throws Exception;	
	
}
