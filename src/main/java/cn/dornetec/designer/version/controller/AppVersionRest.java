/*
 * REST handlers for managing packaged application versions. They list version records, keeping
 * only those whose app passes the designer-user check, and they delete, fetch and download
 * records. They import an uploaded attachment into an app's version directory, install an app from
 * an upload or a stored version, package a new version, export init data and bundle-API configs,
 * and back up the system Mongo database as a zip. The import, download, install and package
 * handlers all build paths from AppVersionUtil.getVersionDir(appId). A file that importVersion
 * copies there under its attachment name is found again through the record's file name. Both DAO
 * fields are only read here and must be populated before any handler runs.
 */
package cn.dornetec.designer.version.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.designer.version.dao.IAppVersionDao;
import cn.dornetec.designer.version.model.P_AppVersionEntry;
import cn.dornetec.designer.version.service.AppVersionUtil;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.ZipUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *
 * @Bean 应用资源数据服务
 *
 */
@BeanConfig(appId = "core", beanId = "AppVersionRest", beanName = "应用资源服务类", beanType = "Controller")
public class AppVersionRest{

	/**
	 * Access to the stored P_AppVersionEntry records; every version handler reads or writes
	 * through it.
	 */
	private IAppVersionDao dao;

	/**
	 * Used only by listByPage, to load each version's application config and apply the
	 * designer-user check.
	 */
	private IApplicationConfigDao applicationConfigDao;

	/**
	 *
	 * @RestApi(分页列出应用版本数据)
	 *
	 **/
	@RestConfig(configName = "分页列出应用版本数据" ,method = "GET", url = "/rest/core/appVersions/list")
	public DocAndView listByPage() throws Exception {
		// Paging happens before filtering, so a returned page can hold fewer entries than the dao
		// fetched.
		IBasePageBean<P_AppVersionEntry> pageBean = dao.listByPage();
		List<P_AppVersionEntry> objs = pageBean.getPageBeans();
		// An explicit Iterator is used so entries can be dropped during traversal; calling remove
		// on the list inside a for-each would throw ConcurrentModificationException.
		Iterator<P_AppVersionEntry> it = objs.iterator();
		while (it.hasNext()){
			P_AppVersionEntry versionConfig = it.next();
			String appId = versionConfig.getAppId();
			P_ApplicationConfigEntry appConfig = applicationConfigDao.getAppByAppId(appId);
			// Any version whose application config fails isDesignerUser is removed from the page's
			// entry list.
			if (!this.applicationConfigDao.isDesignerUser(appConfig)) it.remove();
		}
		return ViewUtil.getJsonView(pageBean);
	}

	/**
	 *
	 * @RestApi(删除应用版本)
	 *
	 **/
	@RestConfig(configName = "删除应用版本", method = "POST", url = "/rest/core/appVersions/delete")
	public DocAndView deleteById() throws Exception {
		// All ids arrive as one request string and are split, if at all, by the dao.
		String ids = RequestUtil.getString("ids");
		int deleted = this.dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		// The count of deleted records is returned under the "number" key.
		docAndView.getDoc().put("number", deleted);
		return docAndView;
	}

	/**
	 *
	 * @RestApi(根据id获取应用版本信息)
	 *
	 **/
	@RestConfig(configName = "根据id获取应用版本信息", method = "GET", url = "/rest/core/appVersions/{id}")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		P_AppVersionEntry obj = this.dao.getById(id);
		DocAndView dv;
		// A missing record gives an error view naming the id; otherwise the entry's JSON is
		// returned.
		if (obj == null) {
			dv = ViewUtil.getErrorView("Can't found the data by " + id);
		}else{
			dv = ViewUtil.getJsonView(obj.toJson());
		}
		return dv;
	}

	/**
	 *
	 * @RestApi(根据下载指定的版本文件)
	 *
	 **/
	@RestConfig(configName = "下载版本文件", method = "GET", url = "/rest/core/appVersions/download")
	public DocAndView downloadFile() throws Exception {
		String id = RequestUtil.getString("id");
		P_AppVersionEntry versionObj = dao.getById(id);
		if(versionObj == null) return ViewUtil.getErrorView("错误的id号");
		String fileName = versionObj.getFileName();
		// Same layout that importVersion writes to: the entry's version directory plus its stored
		// file name.
		String downLoadFullPath = AppVersionUtil.getVersionDir(versionObj.getAppId()) + "/" + fileName;
		return ViewUtil.getFileView(fileName, downLoadFullPath);
	}

	/**
	 * 直接上传一个应用并安装
	 *
	 **/
	@RestConfig(configName = "直接上传一个应用并安装", method = "POST", url = "/rest/core/appVersions/install/file")
	public DocAndView installAppFromAppFile() throws Exception{
		String fileList = RequestUtil.getString("fileList");
		String installOption = RequestUtil.getString("installOption");
		boolean addClassFileFlag  = true;
		// Only the value "false", in any letter case, turns class-file installation off; every
		// other value keeps it on.
		if(installOption.equalsIgnoreCase("false")) addClassFileFlag = false;
		if(StringUtils.isNotBlank(fileList)) {
			// Here fileList carries a single attachment id.
			P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
			String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
			String srcFullPath = baseFileDir + attachObj.getFilePath();
			File appFile = FileUtils.getFile(srcFullPath);
			// If the file is absent, control falls through to the generic failure message.
			if(appFile.exists()) {
				// The result is the count of installed application records; zero or less is
				// treated as failure, and the upload is deleted in both branches.
				int count = AppVersionUtil.installApp(srcFullPath, addClassFileFlag);
				if(count > 0) {
					appFile.delete();
					return ViewUtil.getSuccessView("成功安装(" + count + ")条应用数据!");
				} else {
					appFile.delete();
					return ViewUtil.getErrorView("应用安装失败,请查看后台管理日记!");
				}
			}
		}
		return ViewUtil.getErrorView("应用安装失败");
	}

	/**
	 * 导入版本文件
	 *
	 **/
	@RestConfig(configName = "导入版本文件", method = "POST", url = "/rest/core/appVersions/import")
	public DocAndView importVersion() throws Exception{
		String appId = RequestUtil.getString("appId");
		String appName = RequestUtil.getString("appName");
		String fileName = "";
		String fileSize = "";
		String fileList = RequestUtil.getString("fileList");
		if(StringUtils.isNotBlank(fileList)){
			// appId becomes a directory name, so it must equal its own FilenameUtils.getName and
			// must not be "..". For example "a/b" yields "b", which differs, so it is rejected.
			if(!StringUtils.equals(appId, FilenameUtils.getName(appId)) || "..".equals(appId)) {
				return ViewUtil.getErrorView("错误的appId");
			}
			P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
			String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
			String srcFullPath = baseFileDir + attachObj.getFilePath();
			fileName = attachObj.getFileName();
			String versionDir = AppVersionUtil.getVersionDir(appId);
			String destFullPath = versionDir + "/" + attachObj.getFileName();
			File srcFile  = FileUtils.getFile(srcFullPath);
			File destFile = FileUtils.getFile(destFullPath);
			// The canonical destination must lie under the canonical version directory, which
			// rejects attachment names such as "../x.zip".
			if(!isInsideDir(FileUtils.getFile(versionDir), destFile)) {
				return ViewUtil.getErrorView("错误的文件名");
			}
			// The size is whole kilobytes taken from the source before copying, using integer
			// division: 1500 bytes gives "1".
			fileSize = String.valueOf(FileUtils.sizeOf(srcFile) / 1024);
			FileUtils.copyFile(srcFile,destFile);
			// The attachment record is deleted once its file has been copied into the version
			// directory.
			AttachmentUtil.getDao().delete(attachObj);
		}
		// A record is still saved when fileList is blank, with an empty file name and size.
		P_AppVersionEntry verObj = new P_AppVersionEntry();
		verObj.setAppId(appId);
		verObj.setFileName(fileName);
		verObj.setPackageAppName(appName);
		// installAppFromVersion locates the file through packageAppId, so it is set to the same
		// appId whose directory received the copy.
		verObj.setPackageAppId(appId);
		verObj.setVersionNo("");
		verObj.setFileSize(fileSize);
		dao.save(verObj);
		return ViewUtil.getSuccessView("ok");
	}

	/**
	 *
	 * @RestApi(从版本管理中安装一个应用)
	 *
	 **/
	@RestConfig(configName = "从版本管理中安装一个应用", method = "POST", url = "/rest/core/appVersions/install")
	public DocAndView installAppFromVersion() throws Exception{
		String id = RequestUtil.getString("id");
		if(StringUtils.isBlank(id)) return ViewUtil.getErrorView("id不能为空");
		P_AppVersionEntry verObj = dao.getById(id);
		if(verObj == null) return ViewUtil.getErrorView("错误的id号");
		// The directory comes from packageAppId, not appId, matching what importVersion stores.
		String appId = verObj.getPackageAppId();
		String zipAppDir = AppVersionUtil.getVersionDir(appId);
		String fileName = verObj.getFileName();
		String fileFullPath = zipAppDir + "/" + fileName;
		// Class files are never added on this path, and the stored version file is kept, unlike
		// the upload install, which deletes its file.
		int count = AppVersionUtil.installApp(fileFullPath, false);
		if(count > 0) {
			return ViewUtil.getSuccessView("成功安装(" + count + ")条应用数据!");
		} else {
			return ViewUtil.getErrorView("应用安装失败!");
		}
	}

	/**
	 *
	 * @RestApi(打包应用为一个新的版本)
	 *
	 **/
	@RestConfig(configName = "打包应用为一个新的版本", method = "POST", url = "/rest/core/appVersions/newVersion")
	public DocAndView packageApp() throws Exception{
		String appId = RequestUtil.getString("appId");
		if(StringUtils.isBlank(appId)) return ViewUtil.getErrorView("appId不能为空");
		String zipAppDir = AppVersionUtil.getVersionDir(appId);
		// The new package is written into the same version directory that download and install
		// read from.
		AppVersionUtil.packageApp(appId,zipAppDir,true,true);
		return ViewUtil.getSuccessView("ok");
	}

	/**
	 *
	 * @RestApi(导出系统初始化数据包)
	 *
	 **/
	@RestConfig(configName = "导出系统初始化数据包", method = "POST", url = "/rest/core/appVersions/outinitdata")
	@Params({
			@Param(id="appIds", name = "要导出的应用appIds(多个逗号分隔,all表示所有)", required = true, defaultValue = "all")
	})
	public DocAndView outInitSystemData(String appIds) throws Exception{
		// appIds is a comma-separated list or "all"; the exporter's message is returned as the
		// success text.
		String msg = InitSystemDataUtil.exportInitTableData(appIds);
		return ViewUtil.getSuccessView(msg);
	}

	/**
	 *
	 * @RestApi(备份系统数据包到服务器)
	 *
	 **/
	@RestConfig(configName = "备份系统数据包到服务器", method = "GET", url = "/rest/core/system/backup")
	public DocAndView backupData() throws Exception{
		// The minute-precision timestamp names both the temporary folder and the zip, so two
		// backups in the same minute share both names.
		String dayNum = DateTimeUtil.getNow("yyyyMMddHHmm");
		String dbName = AppContext.getSystemMongoDbName();
		List<Document> tableList = MongoUtil.listAllTables(dbName);
		String baseFolder = InitSystemDataUtil.getInitDataExportFilePath();
		String dataFilePath = baseFolder + "/" + dayNum;
		LogUtil.info("导出应用数据到:" + baseFolder);
		// Each collection is written as <tableName>.json inside the timestamped folder.
		for(Document tableDoc: tableList){
			String tableName = tableDoc.getString("tableName");
			String filePath = dataFilePath + "/" + tableName + ".json";
			List<Document> docs = MongoUtil.listAllDocs(dbName,tableName);
			// Empty collections produce no file.
			if(docs.size() > 0){
				String jsonStr = JsonUtil.docs2Json(docs);
				File file = FileUtils.getFile(filePath);
				FileUtils.writeStringToFile(file, jsonStr, "utf-8");
			}
		}
		String fileName = dayNum;
		String zipPath = baseFolder + "/backup";
		File backupFile = new File(zipPath);
		if(!backupFile.exists()) backupFile.mkdir();
		String fullPath = zipPath + "/" + fileName + ".zip";
		// The timestamped folder is zipped into backup/<timestamp>.zip, which is the path fullPath
		// points to.
		ZipUtil.fileToZip(dataFilePath, zipPath, fileName);
		// The temporary JSON folder is removed after zipping; the zip stays on the server.
		FileUtils.deleteDirectory(new File(dataFilePath));
		// The stream is opened here and passed to the view, which sends it as the download.
		InputStream inputStream = new FileInputStream(new File(fullPath));
		return ViewUtil.getFileStreamView(fileName + ".zip", inputStream);
	}

	/**
	 *
	 * @RestApi(导出最近修改的JavaBean以及API列表)
	 *
	 **/
	@RestConfig(configName = "导出最近修改的JavaBean以及API列表", method = "GET", url = "/rest/core/appVersions/output/javabeansandapis")
	@Params({
			@Param(id="startDataTime", name = "指定要导出的日期(空表示导出所有)", required = false, sampleValue = "2021-01-01"),
			@Param(id="core", name = "1表示只导出核心应用的,0表示导出所有应用", defaultValue = "1", required = false)
	})
	public DocAndView outChangeJavaBeanAndApis(String startDateTime,String core) throws Exception{
		// Only these two configuration collections are exported.
		String[] tableList = {"P_ActionUrlConfig","P_BeanConfig"};
		Bson filters = null;
		// With a start time, documents with editTime at or after it are kept; otherwise every
		// document whose appId is not empty.
		if(StringUtils.isNotBlank(startDateTime)) {
			filters = Filters.gte("editTime",startDateTime);
		} else {
			 filters = Filters.ne("appId","");
		}
		List<Document> allOutdocs = new ArrayList<Document>();
		for(String tableName : tableList) {
			List<Document> outdocs = MongoUtil.listDocs(AppContext.getSystemMongoDbName(),tableName,filters);
			for(Document outdoc : outdocs) {
				String appId = outdoc.getString("appId");
				// Action URL entries belonging to the "gateway" app are always skipped.
				if(tableName.equals("P_ActionUrlConfig") && appId.equals("gateway")) continue;
				// When core is "1", documents from applications outside
				// ServerContext.getCoreAppIds() are skipped.
				if(!ServerContext.getCoreAppIds().contains(appId) && core.equals("1")) continue;
				// Each document is wrapped under its collection name, for example {"P_BeanConfig":
				// {...}}, so the source collection stays recorded in the mixed list.
				Document tmpoutdoc = new Document();
				tmpoutdoc.put(tableName,outdoc);
				allOutdocs.add(tmpoutdoc);
			}
		}
		String filePath = ExportDataService.exportDesingerData("JavaBeanAndApis",allOutdocs);
		return ViewUtil.getSuccessView(filePath);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The separator is appended
	 * so that a sibling with a shared prefix fails: for base /v/app, the path /v/app2/x does not
	 * start with "/v/app/".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

}
