/*
 * Moves system configuration between the system MongoDB database and JSON files, one file per
 * collection. Export writes each collection not on the exclusion list to <export
 * path>/<appId>/<table>.json. Startup import reads such files back. In an IDE run it takes them
 * from one level of subfolders under the same export path, and in a jar run from
 * BOOT-INF/classes/initdata entries. Both import branches match each document on its id field: an
 * existing match gets its fields replaced through $set, and anything else is inserted. The export
 * path is read in both directions, so it must be set through its setter first.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.springboot.SpringbootApplication;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class InitSystemDataUtil
{
    /**
     * initDataExportFilePath 从哪里导出初始化数据文件。
	 *
     */
    private static String  initDataExportFilePath="";
    /**
     * initDataImportFilePath 从哪里导入初始化的数据文件。
	 *
     */
    private static String  initDataImportFilePath="";

    public static String getInitDataExportFilePath() {
        return initDataExportFilePath;
    }

    public static void setInitDataExportFilePath(String initDataExportFilePath) {
        InitSystemDataUtil.initDataExportFilePath = initDataExportFilePath;
    }

    public static String getInitDataImportFilePath() {
        return initDataImportFilePath;
    }

    public static void setInitDataImportFilePath(String initDataImportFilePath) {
        InitSystemDataUtil.initDataImportFilePath = initDataImportFilePath;
    }

    /**
	 * 功能描述:获取不进行打包的表清单。这些表的数据是每个安装的运行环境产生的数据。
	 * @return
	 * @throws Exception
	 */
	private static List<String> getNotPackageTableList() throws Exception
	{
		// A fixed list of tables whose data is generated at runtime, built anew on each call; the
		// result is used only to filter exports.
		List<String> tableList=new ArrayList<String>();
		tableList.add("P_AppDevelopmentLog");
		tableList.add("P_AppTask");
		tableList.add("P_GatewayWaringTriggerHistory");
		tableList.add("P_AppVersion");
		tableList.add("P_AsyncRequestQueue");
		tableList.add("P_AttachmentRecord");
		tableList.add("P_ClusterCommunication");
		tableList.add("P_ClusterServerStatus");
		tableList.add("P_CodeCommitHistory");
		tableList.add("P_CoreSNConfig");
		tableList.add("P_DisConfigCenterLog");
		tableList.add("P_DisConfigSnapshotData");
		tableList.add("P_DiscoveryServerReportData");
		tableList.add("P_DistributedTransaction");
		tableList.add("P_WarningMessageEntry");
		tableList.add("P_TestReportDetails");
		tableList.add("P_TestReport");
		tableList.add("P_TestCaseMapTestPlan");
		tableList.add("P_TestPlanConfig");
		tableList.add("P_TestServiceConfig");
		tableList.add("P_RecycleDocs");
		tableList.add("P_AppNotices");
		tableList.add("P_SerialNumberConfig");
		tableList.add("P_KnowledgeDoc");
		tableList.add("P_KnowledgeTree");
		tableList.add("P_BusinessSystems");
		tableList.add("P_APIChangeLogHistory");

		//通过配置文件获取不打包的表清单,配置项NotPackageAppTableList。
		String noPackageTable=ConfigUtil.getLocalConfig("NotPackageAppTableList");
		// A missing or blank NotPackageAppTableList setting leaves the fixed list unchanged;
		// otherwise its split entries are appended.
		if(StringUtils.isNotBlank(noPackageTable))
		{
			tableList.addAll(CommonUtil.splitAsList(noPackageTable));
		}

		return tableList;
	}

	/**
	 * 功能描述:将数据中心的系统配置数据按指定AppId导出为json文件,AppId为all时导出全部数据.
	 * @param appId 可以指定多个有逗号分隔
	 * @throws Exception
	 */
	public static String	exportInitTableData(String appId) throws  Exception
	{
		int i=0;
		String dbName=AppContext.getSystemMongoDbName();
		List<Document> tableList=MongoUtil.listAllTables(dbName);
		Bson filters;
		List<String> notPackageTable=getNotPackageTableList();
		// Each comma-separated id gets its own folder. For example, "crm,all" writes
		// crm/<table>.json with the documents whose appId is crm, and all/<table>.json with every
		// document ("all" matches in any case).
		String[] appIdArray=appId.split(",");
		for(String appIdItem:appIdArray)
		{
			String baseFolder=getInitDataExportFilePath()+"/"+appIdItem;
			LogUtil.info("导出应用数据到:"+baseFolder);
			for(Document tableDoc:tableList)
			{
				String tableName=tableDoc.getString("tableName");
				// An exact, case-sensitive name match against the exclusion list.
				if(notPackageTable.contains(tableName))
				{
					continue;
				}
				String filePath=baseFolder+"/"+tableName+".json";
				List<Document> docs;
				if(appIdItem.equalsIgnoreCase("all")){
					docs=MongoUtil.listAllDocs(dbName,tableName);
				}else{
					filters=Filters.eq("appId",appIdItem);
					docs=MongoUtil.listDocs(dbName,tableName,filters);
				}

				// Tables with no matching documents produce no file, and older files already in
				// the folder are neither removed nor cleared.
				if(docs.size()>0)
				{
					String jsonStr= JsonUtil.docs2Json(docs);
					File file=FileUtils.getFile(filePath);
					// Commons IO creates missing parent folders and overwrites an existing file.
					FileUtils.writeStringToFile(file,jsonStr,"utf-8");
				}
			}
			i++;
		}

		// Returns the export root, not any per-app folder.
		return getInitDataExportFilePath();
	}

	/**
	 * 功能描述:服务器启动时,将系统配置数据从json文件导入数据库。
	 * @throws Exception
	 */
	public static void initInstallTableData() throws Exception{
		// With the init flag set, StopInitInstallData=true (default false) skips the import
		// entirely; without the flag the import always runs after a log line.
		boolean istest=CommonUtil.getSystemInitDataFlag();
		if(istest){
			String stopInitInstallData= ConfigUtil.getLocalConfig("StopInitInstallData","false");
			if(stopInitInstallData.equalsIgnoreCase("true")){
				LogUtil.info("系统已配置为停止数据包初始化选项StopInitInstallData="+stopInitInstallData);
				return;
			}
		}else{
			LogUtil.info("系统将进行首次启动时的数据包初始化检测.........");
		}

		List<Document> docs;
		String josnStr;
		UpdateOptions options;
		BasicDBObject updateObj;
		Bson filters;
		Document oldDoc;
		String dbName;

		/*判断是否为Jar包运行环境,开发IDE环境下,返回class地址串，如:/D:/IdeaProjects/app/classes/
		Jar包环境下，返回结构如:/opt/app/rcmp-distributed-system.jar!/BOOT-INF/classes!/
		 */
		String classPath = InitSystemDataUtil.class.getClassLoader().getResource("").getPath();
		// A class path containing ".jar" means the application runs from a packaged jar, so the
		// filesystem folder is ignored and the files come from the jar.
		if(classPath.indexOf(".jar")!=-1){
			initInstallTableDataFromJarFie();
			return;
		}
		dbName=AppContext.getSystemMongoDbName();

		// Walks one level of subfolders. Each file name up to ".json" is the collection name; as in
		// the jar branch, other files (such as the system backup zips in backup/) are skipped.
		File initDataDir=new File(getInitDataExportFilePath());
		if(initDataDir.exists()){
			File[] subDataDirList=initDataDir.listFiles();
			for(File subDirItem:subDataDirList)
			{
				if(subDirItem.isDirectory()){
					File[] fileList=subDirItem.listFiles();
					for(File fileItem:fileList)
					{
						// Only the first ".json" counts: "P_Menu.json" loads into P_Menu, and
						// "P_Menu.json.bak" is also read into P_Menu.
						if(fileItem.getName().indexOf(".json")==-1) continue;
						LogUtil.info("消息:准备初始化数据文件:"+StringUtils.substringAfterLast(fileItem.getPath().replace("\\","/"),"/"));
						josnStr = FileUtils.readFileToString(fileItem, "utf-8");
						docs = JsonUtil.jsonArray2docs(josnStr);
						String tableName1=fileItem.getName();
						tableName1=tableName1.substring(0,tableName1.indexOf(".json"));
						MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, tableName1);
						options=new UpdateOptions();
						// One update object serves the whole file; put replaces its $set with the
						// current document on each pass.
						updateObj=new BasicDBObject();
						options.upsert(true);
						int insertCount=0;
						int updateCount=0;
						for(Document doc:docs){
							// Documents are matched on their id field, not _id; the update then
							// targets the _id of the stored match, so only that one row changes.
							String id=doc.getString("id");
							filters= MongoUtil.getIdFilters(id);
							oldDoc=mc.find(filters).first();
							if(oldDoc!=null)
							{
								updateObj.put("$set",doc);
								mc.updateOne(Filters.eq("_id",oldDoc.getObjectId("_id")),updateObj,options);
								updateCount++;
							}else{
								mc.insertOne(doc);
								insertCount++;
							}
						}

						// The insert count plus the update count equals the number of documents in
						// the file.
						LogUtil.info("消息:共成功插入("+insertCount+")条数据,更新("+updateCount+")条数据!");
					}
				}
			}
		}else
		{
			LogUtil.info("未找到数据初始化文件:"+getInitDataExportFilePath());
		}
	}

	/**
	 * 功能描述:从jar文件中导入系统的初始化数据。
	 * @throws Exception
	 */
	private static   void initInstallTableDataFromJarFie() throws Exception{
		List<Document> docs;
		String josnStr;
		UpdateOptions options;
		BasicDBObject updateObj;
		Bson filters;
		Document oldDoc;
		String dbName;
		String classPath = SpringbootApplication.class.getClassLoader().getResource("").getPath();
		// Strips any prefix before the first slash and everything from the first "!", so
		// "file:/opt/app/x.jar!/BOOT-INF/classes!/" gives "/opt/app/x.jar".
		int spos=classPath.indexOf("/");
		int epos=classPath.indexOf("!");

		String jarFilePath=classPath.substring(spos,epos);//  /opt/apprestcloud/apprestcloud-distributed-1.0.jar
		LogUtil.info("消息：准备从Jar文件中初始化平台数据:"+jarFilePath);
		dbName=AppContext.getSystemMongoDbName();
		// The try-with-resources block closes the jar after all entries are read.
		try(ZipFile jar=new ZipFile(jarFilePath)){
		Enumeration<? extends ZipEntry> enumration =jar.entries();
		while(enumration.hasMoreElements())
		{
			ZipEntry zipEntry=enumration.nextElement();
			String fileName=zipEntry.getName();

			// Any entry under initdata whose name contains ".json" is loaded, in any subfolder.
			// The table name is the last path segment up to ".json", so initdata/app1/P_Menu.json
			// loads into P_Menu.
			if(fileName.indexOf("BOOT-INF/classes/initdata")!=-1&&fileName.indexOf(".json")!=-1)
			{
				josnStr = readJsonFromZipFile(jar.getInputStream(zipEntry));
				docs = JsonUtil.jsonArray2docs(josnStr);
				String tableName1=fileName.substring(fileName.lastIndexOf("/")+1,fileName.indexOf(".json"));
				MongoCollection<Document> mc=MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, tableName1);
				options=new UpdateOptions();
				updateObj=new BasicDBObject();
				options.upsert(true);
				int insertCount=0;
				int updateCount=0;
				for(Document doc:docs){
					String id=doc.getString("id");
					filters= MongoUtil.getIdFilters(id);
					oldDoc=mc.find(filters).first();
					if(oldDoc!=null)
					{
						updateObj.put("$set",doc);
						mc.updateOne(Filters.eq("_id",oldDoc.getObjectId("_id")),updateObj,options);
						updateCount++;
					}else{
						mc.insertOne(doc);
						insertCount++;
					}
				}

				LogUtil.info("消息:共成功插入("+insertCount+")条数据,更新("+updateCount+")条数据!");
			}
		}
		}
	}

	/**
	 * Reads the stream as UTF-8 and joins its lines with no separator, so line breaks are dropped;
	 * closing the reader also closes the entry stream passed in.
	 */
	private static String readJsonFromZipFile(InputStream input) throws IOException
	{
		InputStreamReader isr = new InputStreamReader(input, "UTF-8");
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer buf = new StringBuffer();
		String line;
		while((line = reader.readLine())!=null)
		{
			buf.append(line);
		}
		reader.close();
		return buf.toString();
	}

}
