/*
 * Finds application classes and registers their REST endpoints. scanService first requires system
 * initialisation and a non-blank AutoScanPackageName setting. It then either reads classes
 * straight from the running jar or walks each comma-separated package through PackageUtil. Both
 * paths end in scanRestConfigByClass, which, for BeanConfig classes whose application has a config
 * document, calls deleteInvalidApiByBeanId for the bean. It then registers each document built by
 * ScanMethodAnnotation through RegRestConfig, and the counts are summed into a summary message.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.PackageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class ScanRestConfig {
    //扫描包服务
	public static String scanService(String scanAppId) throws Exception
	{
		if(!CommonUtil.getSystemInitDataFlag())
		{
			return "消息:系统还没有初始化安装,退出API扫描!";
		}
		String packageName = ConfigUtil.getConfig("AutoScanPackageName");
		if(StringUtils.isBlank(packageName))
		{
			LogUtil.info("消息:未启用java包服务自动扫描功能,因为AutoScanPackageName配置为空值!");
			return "";
		}
		// A code-source path containing .jar means the application runs from a packaged jar.
		String classPath=InitSystemDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        if(classPath.indexOf(".jar") != -1)
        {
           // Jar scanning happens only when update.beanconfig.fromjar is true. Otherwise execution
           // falls through to the package scan even inside a jar.
           if(ConfigUtil.getConfig("update.beanconfig.fromjar", "false").equalsIgnoreCase("true"))
           {   
        	  return scanRestConfigFromJarFile(classPath);
           }           
        }
		LogUtil.info("消息:开始扫描包:"+packageName+"(包名可在core.properties文件中的PackageName中指定多个用逗号分隔)");
		String msg="";
		// Each package's summary is appended directly; the trailing space in each summary is the
		// only separator.
		for(String packageNameItem:packageName.split(","))
		{
			msg+=scanServiceBeanAndRegRest(packageNameItem,scanAppId);
		}
		return msg;
	}
	/**
	 * Returns a summary for one package. Excluded classes and classes that load as null are
	 * skipped. An exception from scanRestConfigByClass is not caught here, so it stops the
	 * remaining classes.
	 */
	public static String scanServiceBeanAndRegRest(String packageName,String scanAppId)throws Exception
	{
		int serviceNum = 0;
		int paramsNum = 0;
		int errorCodeNum=0;
		List<String> classPathList =  PackageUtil.getClasses(packageName);
		for(String classPath:classPathList)
		{  
			if(ScanBeanConfig.inExcludePackage(classPath))//是否在排除包中
			{
				continue;
			}
			Class<?> cls =  ClassLoaderUtil.loadClass(classPath);	
            if(cls!=null)
            {
            	HashMap<String,Integer> infoMap =  ScanRestConfig.scanRestConfigByClass(cls,scanAppId);
            	serviceNum += infoMap.get("serviceNum");
            	errorCodeNum += infoMap.get("errorCodeNum");			            	
            }
		}
		return packageName+"更新或注册("+serviceNum+")个服务、("+paramsNum+")个输入参数、("+errorCodeNum+")个输出编码! ";
	}
	/**
	 * Scans every jar entry whose name contains dornetec and .class. Any Throwable from loading or
	 * scanning, linkage errors included, is logged, so one bad class does not stop the rest.
	 */
	public static String scanRestConfigFromJarFile(String classPath) throws Exception
	{
		int serviceNum = 0;
		int paramsNum = 0;
		int errorCodeNum=0;
		String jarFilePath = "";
		String OS = System.getProperty("os.name").toLowerCase(); //获取操作系统的名字   
        // On Windows the location path begins with a slash before the drive letter, as in
        // /C:/app.jar, and that slash is dropped.
        if(OS.indexOf("windows") >= 0)
        {
            jarFilePath = StringUtils.substringAfter(classPath, "/");
        }
        else
        {
            jarFilePath = classPath;
        }
        // Everything from the first ! on is cut, leaving the outer jar for nested paths such as
        // app.jar!/BOOT-INF/classes!/. Plus signs become %2B first, because URLDecoder turns +
        // into a space.
        jarFilePath = URLDecoder.decode(StringUtils.substringBefore(jarFilePath, "!").replace("+", "%2B"), "UTF-8");
        LogUtil.info("消息：准备从Jar文件扫描所有Class注解:"+jarFilePath);
	    ZipFile jar = new ZipFile(jarFilePath) ;
	    Enumeration<? extends ZipEntry> enumration = jar.entries() ;
	    while(enumration.hasMoreElements()) 
	    {
            ZipEntry zipEntry = enumration.nextElement() ;
            String  fileName = zipEntry.getName();
            if(fileName.indexOf("dornetec")!=-1&&fileName.indexOf(".class")!=-1)
            {
            	String className = "";
            	// Any prefix before cn/dornetec/ is removed, so
            	// "BOOT-INF/classes/cn/dornetec/a/B.class" becomes the class name
            	// "cn.dornetec.a.B".
            	if(fileName.startsWith("cn/dornetec/"))
            	{
            		className = StringUtils.substringBefore(fileName, ".class");
            	}
            	else
            	{
            		className = "cn/dornetec/"+StringUtils.substringBefore(StringUtils.substringAfter(fileName, "cn/dornetec/"), ".class");
            	}
            	className = className.replace("/",".");
                // infoMap starts empty, so when loading or scanning fails the null checks below
                // add nothing.
                HashMap<String,Integer> infoMap =new HashMap<String,Integer>();
                try
                {
                	Class<?> cls = Class.forName(className);
                	infoMap =  ScanRestConfig.scanRestConfigByClass(cls, "");
                }
                catch(Throwable t)
                {
                	ExceptionUtil.log(t);
                }
 
                if(infoMap.get("serviceNum")!=null)
                {
                    serviceNum += infoMap.get("serviceNum");
                }
                if(infoMap.get("errorCodeNum")!=null)
                {
                    errorCodeNum += infoMap.get("errorCodeNum");	
                }					            	
            }
	    }
	    jar.close();
		
		return "从Jar文件中更新或注册("+serviceNum+")个服务、("+paramsNum+")个输入参数、("+errorCodeNum+")个输出编码! ";
	}
	
	/**
	 * Returns serviceNum, paramsNum and errorCodeNum. All three are zero when the class lacks
	 * BeanConfig, belongs to an app other than a non-blank scanAppId, or its app has no config
	 * document.
	 */
	public static HashMap<String,Integer> scanRestConfigByClass(Class<?> cls,String scanAppId) throws Exception
	{
		int serviceNum = 0;
		int paramsNum = 0;
		int errorCodeNum=0;
		HashMap<String,Integer> infoMap = new HashMap<String,Integer>();
		infoMap.put("serviceNum", 0);
		infoMap.put("paramsNum", 0);
		infoMap.put("errorCodeNum", 0);
		BeanConfig beanAnnotation = cls.getAnnotation(BeanConfig.class);
		if(beanAnnotation!=null)
		{
			IActionUrlConfigDao serviceDao=(IActionUrlConfigDao)BeanFactory.getBean(IActionUrlConfigDao.class);
			String appId = beanAnnotation.appId();
			String beanId = beanAnnotation.beanId();
			if(StringUtils.isNotBlank(scanAppId)&&!appId.equals(scanAppId))
			{
				return infoMap;
			}
			// This runs before the app lookup, so it happens even when the app document is missing
			// and nothing is registered afterwards.
			serviceDao.deleteInvalidApiByBeanId(beanId);	
			String appOwner = "";
			Bson filter = Filters.eq("appId", appId);
			// The app's owner is looked up by appId in the collection mapped from
			// P_ApplicationConfigEntry and passed to every registration for this class.
			Document appDoc = MongoUtil.getDoc(BeanUtil.getBeanDbName(P_ApplicationConfigEntry.class), BeanUtil.getBeanTableName(P_ApplicationConfigEntry.class), filter);
			if(appDoc == null)
			{
				return infoMap;
			}
			appOwner = appDoc.getString("owner");
			List<Document> restConfigAnnotationDocs = ScanMethodAnnotation.getMethodAllAnnotations(cls);
			for(Document restConfigDoc:restConfigAnnotationDocs)
			{
				// Each registration is tried separately, so a failing method is logged with its
				// document while the others still register. serviceNum adds whatever regRestConfig
				// returns.
				try
				{
					serviceNum += RegRestConfig.regRestConfig(serviceDao, restConfigDoc, appOwner);
				}
				catch(Exception e)
				{
					LogUtil.info("Class扫描出错:"+cls.getName());
					LogUtil.info("出错的注解方法为:"+restConfigDoc);
					ExceptionUtil.log(e);
				}
			}
		}
		infoMap.put("serviceNum", serviceNum);
		infoMap.put("paramsNum", paramsNum);
		infoMap.put("errorCodeNum", errorCodeNum);
		return infoMap;
	}

}
