/*
 * Maps base directory keys to paths and stores multipart uploads either on disk or in the Mongo
 * file store. uploadFile chooses the branch by baseDirId. Both branches parse the request, keep
 * only the file parts whose extension passes the configured list, save one attachment record per
 * file and return the saved records as JSON. The disk branch writes into a per-app, per-month
 * folder under the resolved base directory. AttachmentUtil and the record dao also call
 * getAttachmentBaseDir to rebuild full paths later.
 */
package cn.dornetec.framework.attachment.service;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 默认附件上传的实现类
 */
@BeanConfig(appId="core",beanId = "DefaultAttachmentUpload",beanName = "默认附件上传实现类",beanType = "Service", singleton = true,autowired = true, hotMode = true)
public class DefaultAttachmentUpload implements IAttachmentUpload {

	/**
	 * When this is null, disk uploads still write files but save no records and only log the fact;
	 * the Mongo branch calls it without a check.
	 */
	private IAttachmentRecordDao dao;
	
	/**
	 * 获取附件的基础路径，配置了ResourceLocationPath时以其为根，否则以classes目录为根
	 * @param folderType 指定的路径类型,包括 AttachmentsPath RootPath ResourcePath MongoFile
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getAttachmentBaseDir(String folderType) throws Exception {
		// 在本地配置中获取ResourceLocationPath参数
		//1. 获取全局系统目录
		 String basePath="";
		 // A configured ResourceLocationPath takes priority. AttachmentsPath gives
		 // '<root>/attachments', ResourcePath gives '<root>/app' and RootPath gives the root
		 // itself, while any other key, MongoFile included, gives an empty string.
		 String resourceLocationPath=ConfigUtil.getLocalConfig("ResourceLocationPath");
		 if(StringUtils.isNotBlank(resourceLocationPath)) {
			 //优先使用用户自己配置的全局路径
			 if(folderType.equalsIgnoreCase(AttachmentUtil.ATTACHMENTSPATH)) {
				 basePath=resourceLocationPath+"/attachments";
		     }else if(folderType.equalsIgnoreCase(AttachmentUtil.RESOURCEPATH)) {
		    	 basePath=resourceLocationPath+"/app";
		     }else if (folderType.equalsIgnoreCase(AttachmentUtil.ROOTPATH)) {
		    	 basePath=resourceLocationPath;
		     }
			 return basePath;
		 }else {
			 // 如果没有配置，则采用当前classes目录
			 String classPath = ConfigUtil.class.getClassLoader().getResource("").getPath();
			 // Without that setting the classpath root is used: '/srv/app/classes' becomes
			 // '/srv/app/classes/', and AttachmentsPath then resolves to
			 // '/srv/app/classes/static/res/attachments'. Keys are matched ignoring case, and
			 // unknown keys return the classpath root.
			 if(!classPath.endsWith("/")) {
				 classPath=classPath+"/";
			 }
			 if(folderType.equalsIgnoreCase(AttachmentUtil.ATTACHMENTSPATH)) {
				 basePath=classPath+"static/res/attachments";
		     }else if(folderType.equalsIgnoreCase(AttachmentUtil.RESOURCEPATH)) {
		    	 basePath=classPath+"static/res/app";
		     }else if (folderType.equalsIgnoreCase(AttachmentUtil.ROOTPATH)) {
		    	 basePath=classPath+"static";
		     }else if(folderType.equalsIgnoreCase(AttachmentUtil.MONGOFILE)) {
		    	 basePath="";
		     }else {
		    	 basePath=classPath;
		     }
		 }
		return basePath;
	}
	
	/**
	 * 上传文件
	 * 如果baseDirId为MongoFile，则保存到MongoDB数据库，否则默认保存到磁盘文件中
	 * @param appId
	 * @param parentDocId
	 * @param request
	 * @param baseDirId
	 * @return
	 * @throws Exception
	 */
    @Override
	public String uploadFile(String appId,String parentDocId, HttpServletRequest request,String baseDirId) throws Exception {
    	// baseDirId must be non-null. Only an exact MongoFile match goes to Mongo; every other
    	// value goes to disk.
    	if (baseDirId.equals(AttachmentUtil.MONGOFILE)) {
    		return uploadFileToMongoDB(appId, parentDocId, request, baseDirId);
    	}else {
    		return uploadToFile(appId, parentDocId, request, baseDirId);
    	}
    }
    
    
    
    /**
     * 上传文件到磁盘文件中
     * @param appId
     * @param parentDocId
     * @param request
     * @param baseDirId
     * @return
     * @throws Exception
     */
    private String uploadToFile(String appId,String parentDocId, HttpServletRequest request,String baseDirId) throws Exception {
    	String upLoadFilePath, upLoadFileName;
    	//  1：允许上传的文件扩展名
    	List<String> fileExtNameArray = CommonUtil.splitAsList(ConfigUtil.getConfig("uploadfile.extension"), ",");
        DiskFileItemFactory factory = new DiskFileItemFactory();  
        //  如果没有父文档ID，则默认为0
        if (StringUtils.isBlank(parentDocId))
            parentDocId = "0";
        
        String maxFileSize=ConfigUtil.getConfig("MaxUploadFileSize");
        
        if (StringUtils.isBlank(maxFileSize)) {
        	// The default limit is 10*1024*1024 = 10485760 bytes. A configured value must parse as
        	// a long, or parseLong throws before any part is read.
        	maxFileSize=String.valueOf(10*1024*1024);  //默认10兆
        }
        //  根据项目发布根目录
        String baseDir=this.getAttachmentBaseDir(baseDirId);
        //  当前月份及上传路径    -----start
        String monthNum=DateTimeUtil.getNow("yyyyMM");
  	    // Files are grouped as /appId/yyyyMM under the base directory, and this relative folder is
  	    // also the prefix of each stored filePath.
  	    String  fileDir="/"+appId+"/"+monthNum;
  	    String saveDiskDirPath=baseDir+fileDir;
  	    //创建目录
 		File dir = new File(saveDiskDirPath);
 		// Canonical paths are compared, so an appId such as '../x' that resolves outside the base
 		// directory is rejected before any directory is created.
 		if (!isInsideDir(new File(baseDir + "/"), dir)) {
 			throw new IllegalArgumentException("Invalid appId: " + appId);
 		}
		 if (!dir.exists()) {
	         dir.mkdirs();
	     }
	  //  当前月份及上传路径    -----end
        
       
        //  临时文件存放目录
        factory.setRepository(new File(saveDiskDirPath));
        //  设置缓冲区
        factory.setSizeThreshold(1024*4);
        //  解析http post请求，上传文件
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Parts over the 4 KB threshold are buffered as temporary files in the target folder
        // itself. The per-file size limit set next makes parseRequest throw on a larger part,
        // before any record is stored.
        upload.setHeaderEncoding("utf-8");
        // 设置最大文件尺寸，以byte为单位
        upload.setFileSizeMax(Long.parseLong(maxFileSize));
        //  可以上传多个文件
        // 解析form表单中的所有内容
        List<FileItem> list = upload.parseRequest(request);
        List<P_AttachmentRecordEntry> fileList=new ArrayList<P_AttachmentRecordEntry>();
        for (FileItem item : list) {
            //  只处理文件项，跳过普通表单域
            if (!item.isFormField()) {
            	//  获取文件
                upLoadFilePath = item.getName();
                
                // Only backslashes are stripped, so the client path 'C:\docs\a.txt' yields
                // 'a.txt', while a forward-slash path keeps its directories.
                upLoadFileName= upLoadFilePath.substring(upLoadFilePath.lastIndexOf("\\") + 1);
                // 获取扩展名
                int lastIndexOf=upLoadFileName.lastIndexOf(".");
                // The extension keeps its dot, e.g. 'a.PDF' gives '.PDF', so configured entries
                // need the dot. Matching is case-sensitive, and an empty list admits every
                // extension.
                String fileExtName=(lastIndexOf>=0)?upLoadFileName.substring(lastIndexOf):"";
                
                //  限制上传文件的类型（如果传的文件不是下列类型就会跳过上传）
                if (fileExtNameArray.size()>0 && !fileExtNameArray.contains(fileExtName)) {
                	// A rejected file is logged and skipped, and the rest of the request carries
                	// on.
                	LogUtil.info("禁止上传" + fileExtName + "类的文件，可在平台参数中的uploadfile.extension中进行指定!");
                    continue;
                }              
                // 磁盘文件路径
                String diskFilePath=fileDir+"/"+DocumentUtil.getNewDocumentId()+fileExtName;
                String fullFilePath=baseDir+diskFilePath;
                File newFile=new File(fullFilePath);
                 // 保存记录
			     P_AttachmentRecordEntry fileObj=new P_AttachmentRecordEntry();
			     fileObj.setAppId(appId);
			     fileObj.setBaseDirId(baseDirId);
			     fileObj.setFileName(upLoadFileName);
			     fileObj.setFilePath(diskFilePath);
			     // Integer division stores whole kilobytes, so a 1500-byte file records '1' and
			     // anything under 1024 bytes records '0'.
			     fileObj.setFileSize(String.valueOf(item.getSize()/1024));
			     fileObj.setParentDocId(parentDocId);
			     
                if(dao!=null) {
	               Document doc=dao.save(fileObj);
	               // The id assigned by save is copied back so that the returned JSON carries it.
	               fileObj.setId(DocumentUtil.getDocumentId(doc));				
                }else {
                	LogUtil.info("DefaultAttachmentUpload类的dao实现类为空!");
                }
                
                item.write(newFile);
                LogUtil.debug("成功上传一个附件:" + newFile.getPath());
                fileList.add(fileObj);
            }
        }               
        return JsonUtil.beans2Json(fileList);
    	
    }
    
    private static boolean isInsideDir(File base, File target) throws IOException {
    	String basePath = base.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	// The separator-terminated prefix keeps a sibling such as '/base2' from passing as inside
    	// '/base'. The base itself counts as inside.
    	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    
    
    /**
     * 上传文件到MongoDB中
     * @param appId
     * @param parentDocId
     * @param request
     * @param baseDirId
     * @return
     * @throws Exception
     */
    private String uploadFileToMongoDB(String appId,String parentDocId, HttpServletRequest request,String baseDirId) throws Exception {
    	String upLoadFilePath, upLoadFileName;
    	//  1：允许上传的文件扩展名
    	List<String> fileExtNameArray = CommonUtil.splitAsList(ConfigUtil.getConfig("uploadfile.extension"), ",");
        DiskFileItemFactory factory = new DiskFileItemFactory();  
        //  如果没有父文档ID，则默认为0
        if (StringUtils.isBlank(parentDocId))
            parentDocId = "0";
        
       
        //  解析http post请求，上传文件
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding("utf-8");
        
        // 解析form表单中的所有内容
        List<FileItem> list = upload.parseRequest(request);
        List<P_AttachmentRecordEntry> fileList=new ArrayList<P_AttachmentRecordEntry>();
        for (FileItem item : list) {
            //  只处理文件项，跳过普通表单域
            if (!item.isFormField()) {
            	//  获取文件
                upLoadFilePath = item.getName();
                
                upLoadFileName= upLoadFilePath.substring(upLoadFilePath.lastIndexOf("\\") + 1);
                // 获取扩展名
                int lastIndexOf=upLoadFileName.lastIndexOf(".");
                String fileExtName=(lastIndexOf>=0)?upLoadFileName.substring(lastIndexOf):"";
                // The new id serves as the record id and, with the extension, as the stored file
                // name that download and delete look up.
                String newId=DocumentUtil.getNewDocumentId();
                String mongoDbFileName=newId+fileExtName;
                
                //  限制上传文件的类型（如果传的文件不是下列类型就会跳过上传）
                if (fileExtNameArray.size()>0 && !fileExtNameArray.contains(fileExtName)) {
                	LogUtil.info("禁止上传" + fileExtName + "类的文件，可在平台参数中的uploadfile.extension中进行指定!");
                    continue;
                }              
                 // 保存记录
			     P_AttachmentRecordEntry fileObj=new P_AttachmentRecordEntry();
			     fileObj.setAppId(appId);	
			     fileObj.setId(newId);
			     fileObj.setBaseDirId(baseDirId);
			     fileObj.setFileName(upLoadFileName);
			     fileObj.setFilePath(mongoDbFileName);
			     fileObj.setFileSize(String.valueOf(item.getSize()/1024));
			     fileObj.setParentDocId(parentDocId);
			     // The record is saved before the content is streamed to the store under
			     // mongoDbFileName.
			     dao.save(fileObj);
			     // 获取文件的输入流，上传到mongodb
			     MongoUtil.saveFile(AppContext.getSystemFileDbName(), item.getInputStream(), mongoDbFileName);
                 LogUtil.debug("成功上传一个附件到MongoDB中");
                
                fileList.add(fileObj);
            }
        }               
        return JsonUtil.beans2Json(fileList);
    	
    }
    

}
