/*
 * Implements the attachment record store on a MongoDB collection, turning each query into a Bson
 * filter and passing reads, writes and deletes to MongoUtil. Deleting by record, by ids or by
 * parent also removes the stored content: from the Mongo file store when baseDirId is MongoFile,
 * otherwise from disk under the directory AttachmentUtil resolves for baseDirId. Deleting by file
 * path, or by every path but one, removes records only. The bulk deletes first load the matching
 * records, then run delete on each one.
 */
package cn.dornetec.framework.attachment.dao.impl.mongo;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用于mongodb的附件管理Dao类
 *
 */
@BeanConfig(appId="core",beanId = "AttachmentRecordDao",beanName = "附件管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AttachmentRecordDaoImpl extends MongoBaseDao<P_AttachmentRecordEntry> implements IAttachmentRecordDao{

	public AttachmentRecordDaoImpl() {
		super();
	}
	
	/**
	 * 根据父记录文档id，获取相关的附件
	 * @param parentDocId
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<P_AttachmentRecordEntry> listAll(String parentDocId) throws Exception {
		Bson filter = Filters.eq("parentDocId", parentDocId);
		return MongoUtil.listBeans(this.getCollection(), filter, P_AttachmentRecordEntry.class);
	}
	
	/**
	 * 根据父记录文档id，获取相关的附件(返回的Document对象）
	 * @param parentDocId
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Document> listAllDocs(String parentDocId) throws Exception {
		Bson filter = Filters.eq("parentDocId", parentDocId);
		return MongoUtil.listDocs(this.getCollection(), filter);
	}
	/**
	 * 根据ids的list列表返回数据
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<P_AttachmentRecordEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(this.getCollection(), ids, P_AttachmentRecordEntry.class);
	}

	@Override
	public P_AttachmentRecordEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(this.getCollection(), id, P_AttachmentRecordEntry.class);
	}

	/**
	 * 删除关联的所有附件及文件
	 * @param parentDocId
	 * @return
	 * @throws Exception
	 */
	public int deleteAll(String parentDocId) throws Exception {		
		// The result counts the records found and passed to delete, not the values delete returns,
		// so an unknown parent yields 0.
		List<P_AttachmentRecordEntry> fileRecord=this.listAll(parentDocId);
		int i=0;
		for( P_AttachmentRecordEntry fileObj:fileRecord ) {
			this.delete(fileObj);
			i++;
		}	
		return i;
		
	}

	/**
	 * baseDirId must be non-null because equals is called on it, and the comparison is exact, so a
	 * differently cased MongoFile takes the disk branch.
	 */
	@Override
	public int delete(P_AttachmentRecordEntry obj) throws Exception {
		    //1. 如果以数据库的方式保存,则删除Mongo中的文件
			if (obj.getBaseDirId().equals(AttachmentUtil.MONGOFILE)) {
				MongoUtil.deleteFile(AppContext.getSystemFileDbName(),obj.getFilePath());
			}else {
				//2.否则删除磁盘上的文件
				String filePath=obj.getFilePath();
				// The disk path is the base dir plus the stored relative path, e.g. base
				// '/srv/res/attachments' and path '/core/x.pdf' give
				// '/srv/res/attachments/core/x.pdf'. A file that is already gone is skipped, and
				// the record is still deleted.
				String fullPath=AttachmentUtil.getAttachmentBaseDir(obj.getBaseDirId())+filePath;
				LogUtil.debug("删除附件文件:" + fullPath );
				File file= FileUtils.getFile(fullPath);
				if(file.exists()) {
				  file.delete();
				}
			}
			// 3.删除附件数据对象
			return MongoUtil.deleteByBean(this.getCollection(), obj);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		    int i=0;
			// ids is passed unchanged to listByIds, and ids that match no record are not counted.
			List<P_AttachmentRecordEntry> listFiles=this.listByIds(ids);
			for(P_AttachmentRecordEntry fileObj:listFiles) {
				this.delete(fileObj);
				i++;
			}
		    return i;		
	}

	@Override
	public void copyFile(String id, String newParentDocId, String newFilePath) throws Exception {
		// 获取记录
		 P_AttachmentRecordEntry fileObj=this.getById(id);
		 String filePath=fileObj.getFilePath();
		 // The source path is built here, before setFilePath overwrites the record's path. The
		 // copy keeps the source baseDirId for both paths.
		 String fullPath=AttachmentUtil.getAttachmentBaseDir(fileObj.getBaseDirId())+filePath;
		// 复制记录
		 fileObj.setId("");
		 fileObj.setParentDocId(newParentDocId);
		 fileObj.setFilePath(newFilePath);
		 this.save(fileObj);
		// 复制文件
		 File srcFile=FileUtils.getFile(fullPath);
		 File destFile=FileUtils.getFile(AttachmentUtil.getAttachmentBaseDir(fileObj.getBaseDirId())+newFilePath);
		 FileUtils.copyFile(srcFile, destFile);
		
	}

	@Override
	public int updateParentDocId(String fileIds,String parentDocId) throws Exception {
		// Returns 0 without querying when the ids or the parent are blank, or when the ids are
		// just a comma.
		if (StringUtils.isBlank(fileIds)|| fileIds.equals(",") || StringUtils.isBlank(parentDocId)) {
			return 0;
		}
		Document doc=new Document();
		doc.put("parentDocId", parentDocId);
		String[] idsArray=fileIds.split(",");
		List<Bson> bsonArray=new ArrayList<Bson>();
		// Blank entries are dropped, so 'a,,b' yields two id filters joined with or, and every
		// matching record gets the new parentDocId.
		for(int i=0;i<idsArray.length;i++) {
			String id=idsArray[i];
			if(StringUtils.isNotBlank(id)) {
				bsonArray.add(MongoUtil.getIdFilters(id));
			}		
		}
		Bson filter=Filters.or(bsonArray);		
        return MongoUtil.updateByFilters(this.getCollection(),filter, doc);
	}

	@Override
	public int deleteByFilePath(String filePath) throws Exception {
		Bson filter = Filters.eq("filePath", filePath);
		return MongoUtil.deleteByFilters(this.getCollection(), filter);
	}
	
	/**
	 * 删除指定文件路径以外的所有该记录的附件信息
	 * @param filePath
	 * @param parentDocId
	 * @return
	 * @throws Exception
	 */
	@Override
	public int deleteOtherAttachmentByFilePath(String filePath,String parentDocId) throws Exception {
		// Matches the parent's records whose path differs from filePath, so only records with that
		// path remain for the parent. Stored files are left in place.
		Bson filter1 = Filters.ne("filePath", filePath);
		Bson filter2 = Filters.eq("parentDocId", parentDocId);
		Bson filter = Filters.and(filter1,filter2);
		return MongoUtil.deleteByFilters(this.getCollection(), filter);
	}
	
	public IBasePageBean<P_AttachmentRecordEntry> listByPage() throws Exception{
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public Document save(P_AttachmentRecordEntry obj) throws Exception {
		return MongoUtil.save(this.getCollection(), obj);
	}

}
