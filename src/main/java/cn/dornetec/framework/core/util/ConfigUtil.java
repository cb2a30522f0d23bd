package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.springboot.SpringbootApplication;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.util.ClassUtils;

/**
 * 获取相关配置属性的工具类
 *
 */
public class ConfigUtil {

	/**
	 * getConfig and getLocalConfig share this one cache region and its keys, so a value cached by
	 * either is what both return later.
	 */
	private static String configCenterCacheName = CacheFactory.ConfigCenterCache;

	//更新缓存的配置信息
	public static void updateConfigCache(String key,String value) throws Exception{
		CacheFactory.put(configCenterCacheName,key, value);
	}

	//获取缓存的配置信息
	public static String getConfigCache(String key) throws Exception{
		return (String)CacheFactory.get(configCenterCacheName,key);
	}

	//移除缓存的配置信息
	public static void removeCache(String configId) throws Exception{
		//清空系统缓存信息
		CacheFactory.remove(configCenterCacheName, configId);
		
	}
	/**
	 * 清除本地缓存的配置
	 * @param configId 配置id
	 * @throws Exception 异常信息
	 */
	public static void clearCache(String configId) throws Exception{
		//启用远程配置时不清空本地缓存，否则清空全部本地配置缓存
		String discoveryConfigEnable = getLocalConfig("discovery.config.enable");
		if("true".equalsIgnoreCase(discoveryConfigEnable)){
			return;
		}else{
			// configId is not used here, and the whole region is cleared.
			CacheFactory.remove(configCenterCacheName);
		}

	}
	
	/**
	 * 根据配置id，获取相应属性的配置内容
	 * 
	 * @param key key
	 * @return 返回属性值
	 */
	public static String getConfig(String key) {	
		return getConfig(key,"");
	}
	/**
	 * 获取配置的静态方法，与getConfig一样的方法，方便在页面中使用的短名称
	 * @param key key
	 * @return 返回获取的配置
	 */
	public static String g(String key) {
		return getConfig(key,"");
	}
	/**
	 * 获取配置的静态方法，方法中defaultValue为默认值
	 * @param key key
	 * @param defaultValue defaultValue
	 * @return 返回获取的配置
	 */
	public static String g(String key,String defaultValue) {
		return getConfig(key,defaultValue);
	}
	/**
	 * 获得平台的运行的环境信息
	 * @return 返回平台的运行的环境信息
	 */
	public static String getPlatformEnvironment(){
		String env = "";
		if(SpringbootUtil.getApplicationContext()!=null){
			// Active profiles are joined with no separator, so {"dev","test"} gives "devtest" and
			// then "DEVTEST".
			env = StringUtils.join(SpringbootUtil.getApplicationContext().getEnvironment().getActiveProfiles());
		}
		if(StringUtils.isBlank(env)){
			// This is used when there is no context yet or no active profile.
			return ConfigUtil.getLocalConfig("discovery.config.environment","").toUpperCase();
		}else{
			return env.toUpperCase();
		}
	}
	
		/**
	 * 根据配置id，获取相应属性的配置内容，参数defalutValue表示默认值
	 * 
	 * @param key key
	 * @param defalutValue defalutValue
	 * @return 返回属性值
	 */
	public static String getConfig(String key,String defalutValue) {	
		// Lookup order is cache, Spring environment, app properties, platform config, then the
		// default. The first non-null value wins and is cached.
		try{
			String configValue = (String)CacheFactory.get(configCenterCacheName,key);
			if(configValue!=null){
				//缓存中已有配置
				return configValue;
			}
			//从spring 的application上下文中获取相关属性
			if(SpringbootUtil.getApplicationContext()!=null){
				configValue = SpringbootUtil.getApplicationContext().getEnvironment().getProperty(key);
				if(configValue==null){
					// A missing key is retried with a prefix, so "port" is looked up again as
					// "dornetec.port".
					configValue = SpringbootUtil.getApplicationContext().getEnvironment().getProperty("dornetec."+key);
				}							
				if(configValue!=null){
					CacheFactory.put(configCenterCacheName,key, configValue);	
					return configValue;
				}
			}				
			//app配置信息中获取的内容
			configValue = getAppConfig(key);
			if(configValue!=null){
				CacheFactory.put(configCenterCacheName,key, configValue);	
				return configValue;
			}
			//得到平台参数的配置信息		
			configValue = getPlatformConfig(key);			
			if(configValue!=null){
				CacheFactory.put(configCenterCacheName,key, configValue);	
				return configValue;
			}		
			//缓存默认值
			CacheFactory.put(configCenterCacheName,key, defalutValue);
		} catch (Exception e) {
			// Failures are printed and swallowed, and the caller gets defalutValue.
			e.printStackTrace();
		}		
		return defalutValue;
	}

	/**
	 * 得到配置属性，参数defaultvalue为默认值
	 *
	 * @param key      key
	 * @param defaultValue defaultValue
	 * @return 返回属性值
	 */
	public static String getLocalConfig(String key, String defaultValue) {

		String value = getLocalConfig(key);
		// Blank values count as missing here, not only null.
		if (StringUtils.isBlank(value))
			value = defaultValue;
		return value;
	}

	/**
	 * 得到本地application.properties配置属性值
	 * 
	 * @param key key
	 * @return 返回属性值
	 */
	public static String getLocalConfig(String key) {
		
		String configValue =null ;
		try{
			
			//得到缓存中的信息方式
			configValue = (String)CacheFactory.get(configCenterCacheName,key);
			if(configValue!=null){
				//缓存中已有配置
				return configValue;
			}			
			//从spring 的application上下文中获取相关属性
			if(SpringbootUtil.getApplicationContext()!=null){
				configValue = SpringbootUtil.getApplicationContext().getEnvironment().getProperty(key);
				if(configValue==null){
					configValue = SpringbootUtil.getApplicationContext().getEnvironment().getProperty("dornetec."+key);
				}				
				if(configValue==null){
					// A key missing from the environment is returned as "" and is not cached
					// here, so getConfig still looks further for it.
					configValue="";
				}					
			}else{	
				//先从应用所在目录读取application.properties，找不到时再从classpath读取
				InputStream inputStream = null;
				String homePath = "";
				try {
					ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
				    // This is the directory holding the jar or classes, with backslashes changed
				    // to "/".
				    homePath = home.getSource().getParentFile().toString().replace("\\","/");
				}catch(Exception e){
					// Without a usable home, the classpath root is used, with a trailing
					// "/classes" removed.
					String springHomePath =ClassUtils.getDefaultClassLoader().getResource("").getPath();
					if(springHomePath.endsWith("/classes")){
						homePath = StringUtils.substringBefore(springHomePath, "/classes");
					}else{
						homePath = springHomePath;
					}
				}
				if(StringUtils.isNotBlank(homePath)){
					String propsFilePath = homePath + "/application.properties";
					File file = new File(propsFilePath);
					if (file.exists()) {
						inputStream = new FileInputStream(file);
					}
				}
				// The classpath copy is read only when the home directory has no
				// application.properties.
				if(inputStream==null){
					String propsFilePath = "/application.properties";
					inputStream = ConfigUtil.class.getResourceAsStream(propsFilePath);
				}
				Properties properties = new Properties();
				try {
					properties.load(inputStream);
					configValue = properties.getProperty(key);
					if(StringUtils.isBlank(configValue)){
						configValue = properties.getProperty("dornetec."+key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
			// This final put skips empty values, keys ending in "password" and the key "sn".
			if(key!=null&&StringUtils.isNotEmpty(configValue)&&!key.endsWith("password")&&!key.equals("sn")){
				CacheFactory.put(configCenterCacheName,key, configValue);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return configValue;
	}
	
	/**
	 * 得到平台参数的配置信息
	 * @param configId configId
	 * @return 返回属性值
	 * @throws Exception  抛出异常
	 */
	private static String getPlatformConfig(String configId) throws Exception{
		// Before the bean container finishes, both DAO lookups return null, so getConfig falls
		// through to the default and caches it.
		if (!BeanContainer.getInitCompletion()) return null;
		IPlatformConfigDao configDao = BeanFactory.getBean(IPlatformConfigDao.class);
		if(configDao!=null){
			return configDao.getByConfigId(configId);
		}else{
			return null;
		}
		
	}	
	/**
	 * app配置信息中获取的内容
	 * 
	 * @param configId configId
	 * @return 返回属性值
	 * @throws Exception  抛出异常
	 */	
	private static String getAppConfig(String configId)  throws Exception{		
		if (!BeanContainer.getInitCompletion()) return null;
		IAppPropertiesDao propertiesDao = BeanFactory.getBean(IAppPropertiesDao.class);
		if(propertiesDao!=null){
			return propertiesDao.getByConfigId(configId);
		}else{
			return null;
		}
		
	}	

	/**
	 *得到平台的平台模板代码
	 * @param configId configId
	 * @return 返回属性值
	 * @throws Exception  抛出异常
	 */
	public static String getPlatformTemplateCode(String configId)  throws Exception{	
		if (!BeanContainer.getInitCompletion()) return null;
		IPlatformTemlateConfigDao configDao = BeanFactory.getBean(IPlatformTemlateConfigDao.class);
		return configDao.getByConfigId(configId);
		
	}		
	
	/**
	 *得到获取应用的应用类型，默认为tomcat
	 * @return 返回属性值
	 *  
	 */
	public static String getAppServerType()   {	
		String serverType = getConfig("AppServerType");
		if(StringUtils.isBlank(serverType)){
			serverType = "tomcat";//默认为tomcat
		}
		return serverType;	
	}	
	/**
	 * 获取项目的字的节码编译路径
	 * @return 返回字节码路径
	 * @throws Exception 抛出异常
	 */
	public static String getProjectClassPath() throws Exception {
		
		return ClassLoaderUtil.getCompilePath();
		
	}
	
}
