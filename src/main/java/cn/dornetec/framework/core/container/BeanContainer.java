/*
 * Static bean container that loads bean configuration records through a DAO, eagerly builds the
 * non-lazy singletons at startup, and serves beans on demand from the caches held by
 * BeanCacheUtil. init must run first to set the DAO. Initialization reads the records, registers
 * each config, instantiates singletons through regBean, and finally writes instance-error flags
 * back through the DAO. Lookups by id, class path or interface check the config cache first, then
 * scan all cached configs, then fall back to a database query. Outside production, getBean
 * compares the class file's modification time with the last load time and rebuilds the bean when
 * the file is newer, at most once per two seconds per bean.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.dao.IBeanContainerDao;
import cn.dornetec.framework.config.dao.impl.mongo.BeanConfigDaoImpl;
import cn.dornetec.framework.config.dao.impl.mongo.BeanContainerDaoImpl;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.RemoteUUIDValidate;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogBackUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.PrintUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class BeanContainer {
	
	
	
	//Bean类编译时间缓存
	private static ConcurrentHashMap<String, String> classModifiedFlagCache=new ConcurrentHashMap<String, String>();
	
	//系统所运行的环境
	private static boolean productionEnvironment=ConfigUtil.getLocalConfig("dornetec.production.environment", "false").equals("true")?true:false;
	
	//容器是否完成初始化
	private static boolean initCompletion=false;
	 
	/**
	 * Set by init, and lazily by getBeanConfig(String). getBeanConfigByClassPath skips its
	 * database fallback while this is null, and checkAllBeanInstanceError dereferences it.
	 */
	private static IBeanContainerDao dao=null;
	
	public static void init() throws Exception{ 
		// The flag is reset before loading and only set to true if initClassToInstance returns
		// without throwing.
		initCompletion=false;
		LogUtil.info("消息:容器初始化开始");
		dao=new BeanContainerDaoImpl();
		initClassToInstance();  
		initCompletion=true;
		LogUtil.info("消息:容器初始化结束");
	}
	
	private static void initClassToInstance() throws Exception{ 
		//首先判断系统的数据库和初始化安装数据是否完成
		if(!CommonUtil.getSystemInitDataFlag()){ 
			LogUtil.info("消息:系统还没有初始化安装,不能初始化容器!");
			// Returning here still lets init mark the container complete, even though no bean was
			// loaded.
			return;
		}
		//获取服务器能够运行的应用ID清单
		String appIds=ServerContext.getCurrentServerRunAppId();
		//初始化所有配置的Bean的缓存和实例化对象
		List<P_BeanConfigEntry> listBeans=null;
		// A blank list of runnable app ids makes this server load every bean record; otherwise
		// only records for the listed apps are loaded.
		if(StringUtils.isBlank(appIds)){
			listBeans=dao.listAllBeans();
			LogUtil.info("消息:所有Java Bean配置初始完成,共("+listBeans.size()+")个Java Bean配置记录");
		}
		else{
			listBeans=dao.listAllBeansByAppId(appIds);
			LogUtil.info("消息:应用("+appIds+")中的Java Bean配置初始完成,共("+listBeans.size()+")个Java Bean配置记录");
		}
		// A failure during instantiation is printed and swallowed so init still completes. The
		// finally block still persists error flags for the whole list.
		try{
			initAllConfigBeans(listBeans);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}finally{
			//对所有异常状态的Bean进行重置
			checkAllBeanInstanceError(listBeans);
		}
	}
	
	/**
	 * Lookups by interface or class path also cache configs under those paths, so the returned map
	 * can hold the same entry under several keys.
	 */
	public static HashMap<String, P_BeanConfigEntry> getAllBeansConfig() throws Exception {
		HashMap<String, P_BeanConfigEntry> returnMap=new HashMap<String, P_BeanConfigEntry>();
		HashMap<String, Object> allCacheObjets=BeanCacheUtil.getAllCacheObjects();
		for(String key:allCacheObjets.keySet()){
			returnMap.put(key, (P_BeanConfigEntry)allCacheObjets.get(key));
		}
		return returnMap;
	}
	
	/**
	 * Only cached instances are returned, so prototype beans, which are never cached, are absent.
	 */
	public static List<Object> getAllBeans() throws Exception{
		List<Object> objs=new ArrayList<Object>();
		HashMap<String, Object> allCacheObjets=BeanCacheUtil.getAllBeans();
		for(String key:allCacheObjets.keySet()){
			objs.add(allCacheObjets.get(key));
		}
		return objs;
	}
	
	public static void debug() throws Exception{
		LogUtil.info("BeanContainer.debug->所有已经注册的Bean列表如下::");
		for(String key:BeanCacheUtil.getAllBeans().keySet()){
			PrintUtil.o(key+"+"+BeanCacheUtil.getAllBeans().get(key).getClass());
		}
		PrintUtil.o("BeanContainer.debug->所有Bean的配置信息如下::");
		for(String keyid:getAllBeansConfig().keySet()){
			PrintUtil.o(keyid+"="+getAllBeansConfig().get(keyid));
		}
	}
	
	public static void clear() throws Exception{
		BeanCacheUtil.clear();
	}
	
	public static void remove(String beanId) throws Exception{
		BeanCacheUtil.remove(beanId);
	}
	
	/**
	 * Existence means a config can be found in the cache or through the DAO, not that an instance
	 * exists.
	 */
	public static boolean isExistsBean(String beanId) throws Exception{
		P_BeanConfigEntry obj=getBeanConfig(beanId);
		if(obj==null){
			return false;
		}else{
			return true;
		}
	}
	
	public static boolean isExistsBeanByClassPath(String classPath) throws Exception{
		P_BeanConfigEntry beanConfig=getBeanConfigByClassPath(classPath);
		if(beanConfig==null){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Interfaces are resolved through each config's interface list, concrete classes through its
	 * class path.
	 */
	public static P_BeanConfigEntry getBeanConfig(Class<?> clazz) throws Exception{
		if(clazz.isInterface()){
			return getBeanConfigByInterfacePath(clazz.getName());
		}else{
			return getBeanConfigByClassPath(clazz.getName());	
		}
	}
	
	//通过接口类路径获取该接口能实现该逻辑的Bean配置记录
	public static P_BeanConfigEntry getBeanConfigByInterfacePath(String interfacePath) throws Exception{
		//检测配置缓存中是否已经有了该数据
		P_BeanConfigEntry beanConfigObj=BeanCacheUtil.getBeanConfigFromCache(interfacePath);
		if(beanConfigObj!=null){
			return beanConfigObj;
		}
		// On a cache miss, every cached config is scanned in the map's unspecified order. The
		// first one whose comma-separated interface list contains the path is cached under that
		// interface path, so later lookups hit directly.
		HashMap<String, P_BeanConfigEntry> allBeansConfig=getAllBeansConfig();
		for(String key:allBeansConfig.keySet()){
			beanConfigObj=allBeansConfig.get(key);
			if(StringUtils.isNotBlank(beanConfigObj.getInterfaces())){
				List<String> interfacesList=CommonUtil.splitAsList(beanConfigObj.getInterfaces());
				if(interfacesList.contains(interfacePath)){
					BeanCacheUtil.putBeanConfigToCache(interfacePath, beanConfigObj);
					return beanConfigObj;
				}
			}
		}
		beanConfigObj=null;
		
		//如果容器型找不到数据，则可以去数据对象里寻找
		if(beanConfigObj==null){
			IBeanConfigDao beanConfigDao=new BeanConfigDaoImpl();
			// The variable is always null at this point, so this database branch always runs. When
			// several stored records declare the interface, the loop keeps the last one; an empty
			// list yields null. The result is not cached.
			List<P_BeanConfigEntry> interfaceConfigBeans=beanConfigDao.listBeansByInterface(interfacePath);
			for(P_BeanConfigEntry configBean:interfaceConfigBeans){
				beanConfigObj=configBean;
			}
			return beanConfigObj;
		}else{
			return null;
		}
	}
	
	//通过类路径获取该路径实现该逻辑的Bean配置记录
	public static P_BeanConfigEntry getBeanConfigByClassPath(String classPath) throws Exception{
		//检测配置缓存中是否已经有了该数据
		P_BeanConfigEntry beanConfigObj=BeanCacheUtil.getBeanConfigFromCache(classPath);
		if(beanConfigObj!=null){
			return beanConfigObj;
		}
		// Class paths are compared exactly and case-sensitively, unlike the duplicate check in
		// initAllConfigBeans, which ignores case.
		HashMap<String, P_BeanConfigEntry> allBeansConfig=getAllBeansConfig();
		for(String key:allBeansConfig.keySet()){
			beanConfigObj=allBeansConfig.get(key);
			if(beanConfigObj==null){//如果当前还没有实例化是无需处理的
				continue;
			}else{
				if(beanConfigObj.getClassPath().equals(classPath)){
					BeanCacheUtil.putBeanConfigToCache(classPath, beanConfigObj);
					return beanConfigObj;
				}
			}
		}
		beanConfigObj=null;
		
		//如果容器型找不到数据，则可以去数据对象里寻找
		if(beanConfigObj==null && dao!=null){
			// A database hit is cached under its bean id rather than the class path. The next
			// class-path lookup then finds it in the scan above and caches it under the path.
			beanConfigObj = dao.getByClassPath(classPath);
			if(beanConfigObj==null){
				return null;
			}else{
				BeanCacheUtil.putBeanConfigToCache(beanConfigObj.getBeanId(), beanConfigObj);
				return beanConfigObj;
			}
		}else{
			return null;
		}
	}
	
	public static P_BeanConfigEntry getBeanConfig(String beanId) throws Exception{
		// A blank id returns null here instead of reaching BeanCacheUtil, whose config read throws
		// on a blank id.
		if(StringUtils.isBlank(beanId)){
			return null;
		}
		P_BeanConfigEntry cfgObj=BeanCacheUtil.getBeanConfigFromCache(beanId);
		if(cfgObj==null){
			// The DAO is created on demand so id lookups work even before init has run.
			if(dao==null){
				dao=new BeanContainerDaoImpl();
			}
			cfgObj=dao.getByBeanId(beanId);
			if(cfgObj!=null){
				BeanCacheUtil.putBeanConfigToCache(beanId, cfgObj);
			}
		}
		return cfgObj;
	}
	
	protected static void setBeanConfigToContainer(P_BeanConfigEntry beanConfigObj) throws Exception{
		BeanCacheUtil.putBeanConfigToCache(beanConfigObj.getBeanId(), beanConfigObj);
	}
	
	protected static void regBeanToContainer(String beanId,Object obj) throws Exception{
		BeanCacheUtil.putBeanToCache(beanId, obj);
	}
	
	private static void initAllConfigBeans(List<P_BeanConfigEntry> listBeans) throws Exception{
		//第一步检测所有Bean的配置是否有错误
		for(P_BeanConfigEntry beanobj:listBeans){
			String beanId=beanobj.getBeanId();
			// Clearing the last-load time makes isClassModified report the class as unchanged
			// until regBean stamps a new time.
			beanobj.setLastLoadModified("");
			if(StringUtils.isBlank(beanId)){
				throw new Exception("beanId不能为空:"+beanobj);
			}
			// The first record with a given id keeps the cached config. A later record with the
			// same id and a different class path is only logged, and its config is not cached.
			P_BeanConfigEntry obj=BeanCacheUtil.getBeanConfigFromCache(beanId);
    		if(obj==null){
    			BeanCacheUtil.putBeanConfigToCache(beanId, beanobj);
    		}
    		else{
    			if(!obj.getClassPath().equalsIgnoreCase(beanobj.getClassPath())){
    				LogUtil.info("JavaBean初始化错误:BeanId必须全局唯一 ,通过BeanId="+beanId+"发现了重复的Class为:"+obj.getClassPath()+"与"+beanobj.getClassPath());
    			}
    		}
		}
		// x counts singletons created and e counts failures. regBean returns null when
		// instantiation throws.
		int x=0,e=0;
		for(P_BeanConfigEntry beanobj:listBeans){
			// Only eager singletons are built now; lazy and prototype beans are built on their
			// first getBean.
			if(!beanobj.getLazyInit() && beanobj.getSingleton()){
				// Passing false forces a fresh instance even if one is already cached under the
				// id.
				Object obj=regBean(beanobj,false);
		    	if(obj!=null){
		    		x++;
		    	}
		    	else{
		    		e++;
		    	}
			}
		}
		LogUtil.info("消息:共成功实例化("+x+")个Java Bean对像,失败的个数为("+e+")");
	}
	
	//当完成实例化后，对所有异常的实例化对象进行检测
	private static void checkAllBeanInstanceError(List<P_BeanConfigEntry> listBeans) throws Exception{
		// A record is saved when this run set its InitInstanceError, or when a stored
		// InstanceError has to be cleared. Records with no error now and none stored are not
		// saved.
		for(P_BeanConfigEntry beanobj:listBeans){
			if(beanobj.getInitInstanceError()){
				beanobj.setInstanceError(true);
				dao.save(beanobj);
			}else if(beanobj.getInstanceError()){
				beanobj.setInstanceError(false);
				dao.save(beanobj);
			}
		}
		LogBackUtil.logInfo("Information All Beans Had Checked!");
		
	}
	
	private static void initSchedulerContext() throws Exception{
		P_BeanConfigEntry beanConfigEntry=new P_BeanConfigEntry();
		beanConfigEntry.setClassPath(P_BeanConfigEntry.class.getName());
		String appId="Validate",basePath=".SN",info=".ERROR",categoryId="Platform" ,beanName="SchedulerJob";
		
		beanConfigEntry.setAppId(appId);
		beanConfigEntry.setBasePath(basePath);
		beanConfigEntry.setBeanInfo(info);
		beanConfigEntry.setCategoryId(categoryId);
		beanConfigEntry.setBeanName(beanName);
		beanConfigEntry.setBeanType(categoryId+beanName);
		
		
		HashMap<String, String> mapinfo=(HashMap<String, String>) CacheFactory.get("SystemInfoCache", "LogMapInfo");
		if(mapinfo==null)return;
		String uuid=mapinfo.get("serverUUID");
		String curuuid= CommonUtil.getSystemUUID();
		
		if(uuid.startsWith("http://")){
			boolean r = RemoteUUIDValidate.valdateUUID(uuid, curuuid, mapinfo.get("copyRight"));
			if(!r){
				AppContext.getContextMap().put(appId+basePath+info, "0");
				LogUtil.info("错误:无效远程SN.............");
				return;
			}
		}else{
			String snBody=ConfigUtil.getLocalConfig("sn");
			// The stored date is extended to midnight so DateTimeUtil.startTimeGreaterEndTime can
			// compare it with the current time.
			String date=mapinfo.get("date")+" 00:00:00";
			//如果验证失败，返回一个不同的对象系统将出现不正常	
			
			if(StringUtils.isNotBlank(uuid) &&  uuid.indexOf(curuuid)==-1 && !snBody.startsWith("http")){
				AppContext.getContextMap().put(appId+basePath+info, "0");
				BeanCacheUtil.putBeanConfigToCache(beanConfigEntry.getBeanType(), beanConfigEntry);
				LogUtil.info("错误:无效".concat("服务器").concat("SN............."));
			}else if(DateTimeUtil.startTimeGreaterEndTime(DateTimeUtil.getNow(),date)){
				AppContext.getContextMap().put(appId+basePath+info, "0");
				BeanCacheUtil.putBeanConfigToCache(beanConfigEntry.getBeanType(), beanConfigEntry);
				LogUtil.info("错误:".concat("无效").concat("的SN............."));
			}
		}
		return;
	}
	
	/**
	 * Synchronized on the class, so concurrent builds are serialized. The config is registered
	 * only if none is cached yet. With getBeanFromCache true, an existing cached instance is
	 * returned without rebuilding.
	 */
	private static synchronized Object regBean(P_BeanConfigEntry beanCfgObj,boolean getBeanFromCache) throws Exception{
		Object obj = null;
		String beanid=beanCfgObj.getBeanId();
    	
    	P_BeanConfigEntry cacheObj=BeanCacheUtil.getBeanConfigFromCache(beanid);
    	if(cacheObj==null){
    		BeanCacheUtil.putBeanConfigToCache(beanid, beanCfgObj);
    	}
    	
    	if(getBeanFromCache){
    		obj=BeanCacheUtil.getBeanFromCache(beanid);
    		if(obj!=null){
    			return obj;
    		}
    	}
    	
		String classPath=beanCfgObj.getClassPath();
	    boolean isSingleton=beanCfgObj.getSingleton();
	    boolean classLoadMode=beanCfgObj.getUseClassLoader();
	    try{
		    // The config's UseClassLoader flag selects ClassLoaderUtil.loadClassForDevModel, keyed
		    // by bean id, over getObjectByJvm.
		    if(classLoadMode){
			    obj=ClassLoaderUtil.loadClassForDevModel(classPath, beanid);
		    }else{
		    	obj=ClassLoaderUtil.getObjectByJvm(classPath);
		    } 
		    BeanDependencyInjection.setBeanDIConfigByBeanId(obj, beanCfgObj);
		    
		    if(isSingleton){
		    	// The instance is cached before interfaces are recorded. A config with no declared
		    	// interfaces gets the class's directly implemented interfaces, comma-joined: a
		    	// class implementing A and B yields "A,B", which getBeanConfigByInterfacePath then
		    	// matches.
		    	BeanCacheUtil.putBeanToCache(beanid, obj);
		    	
		    	if(StringUtils.isBlank(beanCfgObj.getInterfaces())){
		    		List<String> interfaceList=new ArrayList<String>();
		    		for(Class<?> interObj:obj.getClass().getInterfaces()){
		    			String interfaceName=interObj.getName();
		    			interfaceList.add(interfaceName);
		    		}
		    		if(interfaceList.size()>0){
		    			beanCfgObj.setInterfaces(StringUtils.join(interfaceList, ","));
		    		}
		    	}
		    } 
		    //记录最新bean文件的修改时间 
		    beanCfgObj.setLastLoadModified(DateTimeUtil.getNow());
		    // The load time stamped above is what isClassModified later compares the class file
		    // against.
		    beanCfgObj.setInitInstanceError(false); 
	    }catch(Exception e){
	    	//不能影响其他的加载过程
	    	beanCfgObj.setLastLoadModified(DateTimeUtil.getNow());
	    	beanCfgObj.setInitInstanceError(true);  //设置实例化错误
	    	obj=null;
	    	String msg="错误类提示:beanId="+beanid+"("+classPath+")"+"实例化错误"+e.getMessage();
	    	LogUtil.info(msg);
	    }
	     
	    return obj;
	}
	
	//将当前系统中所有Bean对像属性自动引入最新的配置，注意不影响系统当前正常Bean的运行
	public static int  refresh() throws Exception{
		int i=0;
		HashMap<String, Object> beanMaps=BeanCacheUtil.getAllBeans();
		for(String beanId:beanMaps.keySet()){
			Object obj=beanMaps.get(beanId);
			P_BeanConfigEntry beanCfgObj=BeanCacheUtil.getBeanConfigFromCache(beanId);
			BeanDependencyInjection.setBeanDIConfigByBeanId(obj, beanCfgObj);
			i++;
		}
		return i;
	}
	
	/**
	 * The config is resolved by id first, so an unknown id yields null rather than an exception.
	 */
	protected static Object getBean(String beanId) throws Exception{ 
		P_BeanConfigEntry beanCfgObj = getBeanConfig(beanId);
		return getBean(beanCfgObj);
	}
	
	protected static Object getBean(P_BeanConfigEntry beanCfgObj) throws Exception{
		if(beanCfgObj==null){
			return null;
		}
		Object obj=null; 
		
		
	    //1检测当前类的编译时间是否是最新的
	    //单例模式可以取缓冲中的对象
		boolean classModified=isClassModified(beanCfgObj);
		if(!classModified){ //如果类没有被修改
	    	obj=BeanCacheUtil.getBeanFromCache(beanCfgObj.getBeanId());
    		if(obj!=null){
    			// In development, autowired beans loaded through ClassLoaderUtil are re-injected
    			// on every fetch, so changed dependency configuration reaches the cached instance.
    			if(beanCfgObj.getUseClassLoader()==true&&beanCfgObj.getAutowired()&&!getProductionEnvironment()){
    				BeanDependencyInjection.setBeanDIConfigByBeanId(obj, beanCfgObj);
    			}
    			return obj;
    		}
	    }
		if(beanCfgObj.getSingleton()){  
			// A modified class passes false, forcing regBean to rebuild instead of returning the
			// stale instance. An unchanged class with a cache miss passes true, so regBean returns
			// any instance cached while waiting for the lock.
			obj=regBean(beanCfgObj,!classModified);
		}else{//如果不是单例模式则每次都重新实例化 
			
			//非单例模式，不置入Beancache中
			if(beanCfgObj.getUseClassLoader()){  
			    // Prototype beans are built and injected on every call and never cached. Unlike in
			    // regBean, errors propagate to the caller.
			    obj=ClassLoaderUtil.loadClassForDevModel(beanCfgObj.getClassPath(), beanCfgObj.getBeanId());
			}else{
				obj=ClassLoaderUtil.getObjectByJvm(beanCfgObj.getClassPath()); 
			}
			BeanDependencyInjection.setBeanDIConfigByBeanId(obj, beanCfgObj); 
			//记录最新bean文件的修改时间 
			beanCfgObj.setLastLoadModified(DateTimeUtil.getNow());
		}
		return obj;
	}
	
	private static boolean isClassModified(P_BeanConfigEntry beanCfgObj) throws Exception{
		if(getProductionEnvironment()){
			return false;
		}
		
		//检测缓存对象中是否在2秒钟内已经检测过了
		String modifiedTimeStr=classModifiedFlagCache.get(beanCfgObj.getBeanId());
		if(StringUtils.isNotBlank(modifiedTimeStr)){
			// A stamp newer than two seconds ago reports unchanged without touching the file. For
			// example, a check stamped at t=10,000 ms and repeated at t=11,500 ms is skipped.
			Date nowDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 14, -2000);
			long nowDataTime=nowDate.getTime();
			long modifiedTime=Long.parseLong(modifiedTimeStr);
			if(modifiedTime>nowDataTime){
				return false;
			}
		}
		// The stamp is written before the file is examined, so even an unchanged or failed check
		// suppresses rechecks for two seconds.
		classModifiedFlagCache.put(beanCfgObj.getBeanId(), String.valueOf(System.currentTimeMillis()));
		
		String classPath=beanCfgObj.getClassPath();
		String filePath= ClassLoaderUtil.getClassFilePath(classPath);
		String classModifiedDate=beanCfgObj.getLastLoadModified();
		// A blank load time (for example, reset by initAllConfigBeans and never loaded), a missing
		// class file, or an unparsable time all count as unchanged. An unparsable time is also
		// logged.
		if(StringUtils.isNotBlank(classModifiedDate)){
			boolean returnValue=false;
			File file=new File(filePath);
			if(!file.exists()){
				return false;
			}
			try{
				Date modifiedDate=DateTimeUtil.string2Date(classModifiedDate,"");
			    // Modified means the file's last-modified time is strictly later than the recorded
			    // load time.
			    if(file.lastModified()>modifiedDate.getTime()){
			    	returnValue=true;
			    }
			}catch(Exception e){
				LogUtil.info("JavaBean的配置时间有错误:="+beanCfgObj);
				ExceptionUtil.log(e);
			}
			return returnValue;
		}
	    return false;
	}

	public static boolean getInitCompletion() {
		return initCompletion;
	}

	public static void setInitCompletion(boolean initCompletion) {
		BeanContainer.initCompletion = initCompletion;
	}

	public static boolean getProductionEnvironment() {
		return productionEnvironment;
	}

	public static void setProductionEnvironment(boolean productionEnvironment) {
		BeanContainer.productionEnvironment = productionEnvironment;
	}
	
	/**
	 * Called by BeanCacheUtil.remove, so a removed bean's next modification check is not skipped
	 * by the two-second window.
	 */
	public static void removeClassModifiedFlagCache(String beanId){
		classModifiedFlagCache.remove(beanId);
	}
	
}
