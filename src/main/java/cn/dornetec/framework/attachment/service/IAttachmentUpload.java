package cn.dornetec.framework.attachment.service;

import javax.servlet.http.HttpServletRequest;

/**
 * 标准平台的附件接口,如果需要扩展附件，需要实现此接口
 *
 */
public abstract interface IAttachmentUpload {
	/**
	 * 获取附件的基础路径
	 * @param folderType 指定的路径类型,包括 AttachmentsPath:附件路径 RootPath:根路径 ResourcePath:资源路径 MongoFile:保存到MongoDB
	 * @return
	 * @throws Exception
	 */
	public abstract String getAttachmentBaseDir(String folderType) throws Exception;
	
	/**
	 * 上传文件
	 * @param appId
	 * @param parentDocId
	 * @param request
	 * @param baseDirId
	 * @return
	 * @throws Exception
	 */
    public abstract String uploadFile(String appId,String parentDocId, HttpServletRequest request,String baseDirId) throws Exception;
	
}
