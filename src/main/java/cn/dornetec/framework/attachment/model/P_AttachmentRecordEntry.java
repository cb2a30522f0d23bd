/*
 * Defines the attachment record kept in the P_AttachmentRecord table of SYSDB, linking an uploaded
 * file to its parent document and to the place where its bytes are stored.
 */
package cn.dornetec.framework.attachment.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 附件记录
 *
 */
@DBName(name = "SYSDB")
@Table(name= "P_AttachmentRecord")
public class P_AttachmentRecordEntry extends BaseEntry {
	
	private String parentDocId;  //关联的父记录文档ID
	private String fileName;     //附件名字
	/**
	 * Holds whole kilobytes as text: the uploaders divide the byte size by 1024, so 1500 bytes is
	 * stored as '1'.
	 */
	private String fileSize;     //文件大小（K)
	/**
	 * Holds a path relative to the base directory chosen by baseDirId, or the stored file name
	 * when baseDirId is MongoFile.
	 */
	private String filePath;     //文件存放路径
	private String baseDirId;  //基础目录标记id

	public String getBaseDirId() {
		return baseDirId;
	}

	public void setBaseDirId(String baseDirId) {
		this.baseDirId = baseDirId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getParentDocId() {
		return parentDocId;
	}
	
	public void setParentDocId(String parentDocId) {
		this.parentDocId = parentDocId;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	
	
}
