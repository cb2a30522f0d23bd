/*
 * Acts as a static front for attachments: base directory keys, deletion, listing, re-parenting,
 * copying, download and upload. Record work goes to the IAttachmentRecordDao, and path or upload
 * work goes to the IAttachmentUpload; both are fetched from BeanFactory when the class loads.
 * setAttachmentUpload swaps the upload implementation for all later calls. Downloads choose the
 * Mongo file store or the disk by the record's baseDirId.
 */
package cn.dornetec.framework.attachment.service;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bson.Document;

/**
 * 附件存放工具类，包括如下的各种方法：
 *      1. 存放各种基础路径变量
 *      2. 获取附件内容存放地址的统一方法
 *      3. 提供对应的附件的文件删除方法
 *      4. 提供对文件copy的统一方法
 *
 */
public class AttachmentUtil {
	
	/**
	 * 标准平台的基础存放目录如下
	 */
	public static String ATTACHMENTSPATH="AttachmentsPath"; //标准平台的附件访问路径
	public static String RESOURCEPATH="ResourcePath";   //标准平台的静态资源访问路径
	public static String ROOTPATH="RootPath";           //标准平台的根目录路径
	/**
	 * This value is stored as a record's baseDirId. The dao's delete, downloadFile and the default
	 * uploader compare against it to choose Mongo storage over disk.
	 */
	public static String MONGOFILE="MongoFile";         //不保存在磁盘文件中，而是保存到MongoDB中
	
	/**
	 * Both beans are resolved once, at class load, so a bean registered later is not seen. Only
	 * the upload implementation has a setter.
	 */
	private static IAttachmentRecordDao dao = (IAttachmentRecordDao) BeanFactory.getBean(IAttachmentRecordDao.class);
	private static IAttachmentUpload attachmentUpload = (IAttachmentUpload) BeanFactory.getBean(IAttachmentUpload.class);
	
	
	public static IAttachmentUpload getAttachmentUpload() {
		return attachmentUpload;
	}

	/**
	 * 设置附件上传实现类
	 * @param attachmentUpload
	 */
	public static void setAttachmentUpload(IAttachmentUpload attachmentUpload) {
		// getAttachmentBaseDir and uploadFile read this field on each call, so the new
		// implementation applies at once.
		LogUtil.info("消息:注入附件上传实现类:"+attachmentUpload.getClass().getName());
		AttachmentUtil.attachmentUpload = attachmentUpload;
	}

	/**
	 * 获取附件的基础路径
	 * @param configId
	 * @return
	 * @throws Exception
	 */
	public static String getAttachmentBaseDir(String configId) throws Exception{
		// What configId means depends on the implementation; the default one maps the key names
		// above to directories.
		return attachmentUpload.getAttachmentBaseDir(configId);
	}

	public AttachmentUtil() {
		super();
	}

	public static IAttachmentRecordDao getDao() {
		return dao;
	}

	public static int deleteAttachmentByParentDocId(String parentDocId) throws Exception {
		return dao.deleteAll(parentDocId);
	}

	public static int deleteAttachmentById(String id) throws Exception {
		// A single id goes through the comma-separated id path, which removes both the record and
		// its stored file.
		return dao.deleteByIds(id);
	}
	
	public static int deleteAttachmentByFilePath(String filePath) throws Exception {
		// Unlike the two methods above, this removes records only and leaves stored files in
		// place.
		return dao.deleteByFilePath(filePath);
	}
	
	/**
	 * 删除指定文件路径以外的文件
	 * @param filePath
	 * @param parentDocId
	 * @return
	 * @throws Exception
	 */
	public static int deleteOtherAttachmentByFilePath(String filePath,String parentDocId) throws Exception {
		return dao.deleteOtherAttachmentByFilePath(filePath,parentDocId);
	}
	
	/**
	 * 获取相关parentDocId所有关联的附件记录
	 * @param parentDocId
	 * @return
	 * @throws Exception 
	 */
	public static List<Document> listAllFiles(String parentDocId) throws Exception {
		 return dao.listAllDocs(parentDocId);		
	}
	
	/**
	 * 根据传入的文件ID改变文件的parentDocId
	 * @param fileIds
	 * @param parentDocId
	 * @return
	 */
	public static int updateParentDocId(String fileIds,String parentDocId) throws Exception {
		return dao.updateParentDocId(fileIds, parentDocId);
	}	
	///////////////////////////////////////////////////////////////////////////////////////
	//处理文件复制
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 处理文件复制为newFilePath的文件
	 * @param id
	 * @param newParentDocId
	 * @param newFilePath
	 * @throws Exception
	 */
	public void copyFile(String id,String newParentDocId,String newFilePath) throws Exception {
		dao.copyFile(id, newParentDocId, newFilePath);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//下载文件
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 下载附件
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	public static DocAndView downloadFile(String fileId) throws Exception {
		P_AttachmentRecordEntry fileObj=dao.getById(fileId);
		
		// An unknown id yields an error view rather than an exception.
		if(fileObj==null) {
			return ViewUtil.getErrorView("");
		}
		//保存在MongoDB中的附件从MongoDB中读取,其它附件按上传时的基础目录读取
		if(MONGOFILE.equals(fileObj.getBaseDirId())) {
			// Mongo-stored attachments are streamed by their stored name, and the download carries
			// the original file name.
			return ViewUtil.getFileStreamView(fileObj.getFileName(), MongoUtil.getFile(AppContext.getSystemFileDbName(), fileObj.getFilePath()).getInputStream());
		}
		String baseDir=AttachmentUtil.getAttachmentBaseDir(fileObj.getBaseDirId());
		// Other records are served from the base dir plus the relative path.
		String filePath=baseDir+fileObj.getFilePath();		
		return ViewUtil.getFileView(fileObj.getFileName(), filePath);
	}	
	
    /**
     * 上传文件
     * @param appId
     * @param parentDocId
     * @param request
     * @param baseDirId
     * @return
     * @throws Exception
     */
    public static String uploadFile(String appId,String parentDocId, HttpServletRequest request,String baseDirId) throws Exception {
		return attachmentUpload.uploadFile(appId, parentDocId, request, baseDirId);
    }

}
