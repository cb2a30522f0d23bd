/*
 * Runs platform start-up from init in a fixed sequence. It sets class and data paths, then loads
 * system data from whichever store AppContext reports: MongoDB, local JSON files or a relational
 * database. After that it scans beans, builds the cache and bean container, scans REST services,
 * starts class file monitoring, connects data sources, starts the scheduler and refreshes the
 * discovery cache. Any exception ends the sequence and is logged rather than thrown, leaving
 * initSuccessFlag false for callers that check getInitSuccessFlag.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.designer.install.service.InitSystemSqlDataUtil;
import cn.dornetec.framework.config.service.DiscoveryLocalCacheMgr;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoIndexsUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.springboot.SpringbootApplication;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.springframework.boot.system.ApplicationHome;

/**
 * RestCloud平台启动参数加载与初始化
 * 
 *
 */
public class ServletInitApplication {
	/**
	 * Becomes true only when a run of init reaches its last step without an exception; the early
	 * return for an uninstalled MongoDB system also leaves it false.
	 */
	private static boolean initSuccessFlag = false;
	/**
	 * 
	 * <b>函数名称：</b> init<br>
	 * <b>功能说明：平台启动参数加载与初始化</b><br>
	 * 
	 */
	public static void init(MongoClient mongoClient,MongoClient logMonogClient,Scheduler scheduler) {
		try {
			LogUtil.info("提示:系统初始化开始...");
			// Both switches default to "true" and are compared case-insensitively, so any other
			// value turns the matching scan off.
			String autoScanAndRegJavaBean = ConfigUtil.getLocalConfig("AutoScanAndRegJavaBean","true");
			String autoScanAndRegService = ConfigUtil.getLocalConfig("AutoScanAndRegService","true");	
			initSystemClassPath(); //初始化系统classpath及调试文件路径
			MongoDataSource.init();//MongoDB初始化
			// The store checks are tried in order MongoDB, JSON file, relational; if none is true
			// no system data is loaded and start-up still continues.
			if(AppContext.getDataInMongo()){
				LogUtil.info("提示:系统数据在MongoDB中...");
				connectPlatformMongoDb(mongoClient,logMonogClient);
				MongoIndexsUtil.startAndCheckSystemDbIndexs();
				InitSystemDataUtil.initInstallTableData(); //检查是否已安装
				// Returning here skips every later step, but the finally block below still runs.
				if(!CommonUtil.getSystemInitDataFlag()){
					System.out.println("提示:系统还没有初始化安装!");
					return;
				}
			}else if (AppContext.getDataInLocalJsonFile()){
				LogUtil.info("提示:系统数据在Json文件中...");
				LoadPlatformDataFromFile.load();
			}else if(AppContext.getDataInRdb()){
				LogUtil.info("提示:系统数据在关系数据库表中...");
				AppContext.setTransaction(false);
				InitSystemSqlDataUtil.initInstallTableData();//检查是否已安装
				LoadPlatformDataFromRdb.load();//RestCloud平台初始化启动加载
			}
			
			//平台自动扫描JavaBean，如果AutoScanAndRegJavaBean为false，则不扫描自动注册
			if(autoScanAndRegJavaBean.equalsIgnoreCase("true")){
				String msg = ScanBeanConfig.scanJavaBean("");
				LogUtil.info(msg);;
			}
			CacheFactory.initApplicationCache();//初始化Cache
			BeanContainer.init();//JavaBean 与 监听对象初始化
			//平台自动扫描REST服务，如果AutoScanAndRegService为false，则不扫描自动注册
			if(autoScanAndRegService.equalsIgnoreCase("true")){
				String msg = ScanRestConfig.scanService("");
				LogUtil.info(msg);
			}
			ClassFileMonitor.startClassFileMonitor(2500L);
			
			//加载本地与外部数据源链接，测试连接情况
			DataSourceConnector.connectInitDataSource();
			SchedulerContext.init(scheduler);
			//把配置内容更新到本地服务发现共享对象缓存
			DiscoveryLocalCacheMgr.updateInitCacheData();
			
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::欢迎使用RestCloud实时数据集成平台!:::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			
			LogUtil.info("Info:System initialization end...");
			
			initSuccessFlag = true;
		} catch (Exception e) {
			// Logged, not rethrown, so the caller carries on even after a failed start-up.
			ExceptionUtil.log(e);// 错误处理
		}finally{
			// Runs on success, failure and early return alike: when the context map holds "0"
			// under Validate.SN.ERROR the bean container is cleared, and an error while clearing
			// is only printed.
			if (AppContext.getContextMap().get("Validate.SN.ERROR") != null
					&& AppContext.getContextMap().get("Validate.SN.ERROR").equals("0")){
				try {
					BeanContainer.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.info("提示:SN已失效请联系开发人员重新生成或获取...");
			}
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private static void connectPlatformMongoDb(MongoClient mongoClient,MongoClient logMonogClient){
		// When no separate log client is given, the log slot reuses the platform client, so log
		// and platform data share one connection.
		MongoDataSource.setMongoClient(mongoClient);//注入平台数据源
		if(logMonogClient!=null){
			MongoDataSource.setMongoClient(MongoDataSource.LOGCLIENT,logMonogClient);
			LogUtil.info("注入指定LOG日志数据源"+logMonogClient);
		}else{
			MongoDataSource.setMongoClient(MongoDataSource.LOGCLIENT,mongoClient);//日志与平台共用数据源
			LogUtil.info("使用平台数据源作为日志数据源");
		}
		
		List<ServerAddress> serverAddress = mongoClient.getAllAddress();
		for(ServerAddress serverAddres : serverAddress){
			LogUtil.info("链接  MongoDB ServerAddress:"+ serverAddres.getHost());
		}		
	}
	
	/**
	 * 获取初始化是否成功的标志
	 * @return
	 */
	public static boolean getInitSuccessFlag(){
		return initSuccessFlag;
	}
	
	/**
	 * 初始化系统调试文件路径
	 */
	private static void initSystemClassPath(){
		
		//初始化工程源文件所在路径
		ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
		// Folder holding the running jar or classes directory, with backslashes turned into
		// slashes so the "/target" search below also matches Windows paths.
		String homePath=home.getSource().getParentFile().toString().replace("\\", "/");
		String localProjectSrcPath = ConfigUtil.getLocalConfig("ProjectSrcPath");		
		// Text before the first /target, e.g. /work/app/target/classes gives /work/app; without
		// /target the whole path is kept.
		String srcJavaFile = StringUtils.substringBefore(homePath,"/target");	
		if(StringUtils.isBlank(localProjectSrcPath)) localProjectSrcPath = srcJavaFile+"/src/main/java";
		System.out.println("项目源文件路径="+localProjectSrcPath);
		ClassFileMonitor.setProjectSrcPath(localProjectSrcPath); //设置工程源程序文件目录		
		
		String localConfigPath = ConfigUtil.getLocalConfig("CompileClassPath");		
	    String compileClassPath = homePath+("/classes/");
	    
	    // A configured CompileClassPath is used unchanged; otherwise a leading slash is added if
	    // missing, e.g. C:/app/target gives /C:/app/target/classes/.
	    if(StringUtils.isBlank(localConfigPath)) {
	    	if(!compileClassPath.startsWith("/")) compileClassPath = "/"+compileClassPath;
	    }else compileClassPath = localConfigPath;
	    System.out.println("Class存放路径="+compileClassPath);
		ClassLoaderUtil.setCompilePath(compileClassPath);
		
		
		
		//判断项目是jar包方式还是war包方式部署
		boolean isJarFile = false;
		boolean isWarFile = false;
		// A class loaded from a jar has a resource URL containing jar:file; any other form is
		// treated as war deployment.
		String path = ConfigUtil.class.getResource("ConfigUtil.class").toString();
		if(path.indexOf("jar:file")!=-1){
			isJarFile = true;
			System.out.println("项目将以jar包方式启动...");
		}else{
			isWarFile = true;
			System.out.println("项目将以war包方式启动...");
		}
		
		
		//初始化应用包数据存放路径
		String initDataPath = "";
		// Under war the data folder sits inside the compiled class path, under jar beside the
		// project root found above.
		if(isWarFile){
			initDataPath = compileClassPath+("initdata");
		}else if(isJarFile){
			initDataPath = srcJavaFile+("/initdata");
		}else{
			initDataPath = srcJavaFile+("/src/main/resources/initdata");
		}
		System.out.println("应用包数据存放路径="+initDataPath);
		// Import and export share the same folder.
		InitSystemDataUtil.setInitDataImportFilePath(initDataPath); //数据导入目录
		InitSystemDataUtil.setInitDataExportFilePath(initDataPath);//数据导出目录

	}	
	

}
