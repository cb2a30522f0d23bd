/*
 * Receives uploaded version files for an app from the current servlet request. The multipart
 * request is parsed once; a first pass collects plain form fields, so "appName" is available
 * whatever the field order, and a second pass stores each file part in the app's version
 * directory. A version record is saved for each file before its bytes are written, with an empty
 * version number and the appName field as the app name.
 */
package cn.dornetec.designer.version.service;

import cn.dornetec.designer.version.model.P_AppVersionEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 升级文件接收器
 * @className VersionReceiver
 * @packageName cn.dornetec.designer.version.service
 * @classOrderId VersionReceiver
 */

public class VersionReceiver {

    /**
     * 接收上传的升级文件,并存储
     * @param appId APPID
     * @throws Exception 异常
     * @return boolean true代表成功
     */
    public static boolean receiveVersionFile(String appId) throws Exception{

        // A blank appId returns false before the request is parsed.
        if(StringUtils.isBlank(appId)){
            LogUtil.info("VersionReceiver.receiveVersionFile() appId 不能为空");
            return false;
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        String versionFilePath = AppVersionUtil.getVersionDir(appId);
        File dir = new File(versionFilePath);//创建版本目录
        if(!dir.exists())dir.mkdirs();
        // Parts larger than 4 KB are buffered as temporary files in the version directory itself.
        factory.setRepository(new File(versionFilePath));
        factory.setSizeThreshold(1024*4);
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Any single file over 10 MB makes parseRequest throw, so no records are saved for that
        // request.
        upload.setFileSizeMax(1024*1024*10);
        List<FileItem> list = upload.parseRequest(AppContext.getRequest());
        HashMap<String,String> formFields = new HashMap<String, String>();
        for (FileItem item : list) {
            if (item.isFormField()) {
                formFields.put(item.getFieldName(), item.getString());
            }
        }
        for(FileItem item : list) {
            if (!item.isFormField()) {

                // Only the last path segment of the client name is kept: "C:\\pkg\\crm.zip" is
                // saved as crm.zip.
                String fileName = FilenameUtils.getName(item.getName());//文件名称,去掉客户端提供的路径部分
                String fullFilePath = versionFilePath+"/" + fileName;//文件保存的完整文件路径

                File file = new File(fullFilePath);

                //保存或更新到数据库
                P_AppVersionEntry verObj = new P_AppVersionEntry();
                verObj.setAppId(appId);//应用ID
                verObj.setFileName(fileName);//文件名称
                verObj.setPackageAppName(formFields.get("appName"));
                verObj.setPackageAppId(appId);//应用id
                verObj.setVersionNo("");//版本
                // Size in whole kilobytes by integer division, so an upload under 1024 bytes is
                // recorded as "0".
                verObj.setFileSize(String.valueOf(item.getSize()/1024));//文件大小KB
                AppVersionUtil.versionDao.save(verObj);
                //存储到版本目录
                item.write(file);
            }
        }
        // True is also returned when the request had no file parts.
        return true;
    }
}
