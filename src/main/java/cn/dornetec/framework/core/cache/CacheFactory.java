/*
 * Holds the names of the built-in in-memory caches as static strings and, at startup, registers
 * each of them in the store of the CacheManager it extends. Each field's value, not its Java name,
 * is the key in the store, e.g. SystemCoreInfoCache registers as SystemInfoCache, the literal name
 * that CacheManager.removeOverdueCache skips. The fields are not final, so reassigning one before
 * initApplicationCache runs changes the name that gets registered.
 */
package cn.dornetec.framework.core.cache;

import cn.dornetec.framework.core.util.LogUtil;

/**
 * 缓存模块对外提供操作缓存的方法
 */
public class CacheFactory extends CacheManager {
	
	//----系统运行时的缓存配置名称,注意:在此处定义的缓存配置只能用于纯内存式的缓存使用，不要用来保持大量的数据对象--------
	
	/**
	 * 系统核心信息缓存（永不过期）
	 * 注：用来存储到应用配置等相关信息
	 */
	public static String SystemCoreInfoCache="SystemInfoCache"; 
	
	/**Bean容器缓存名称*/
	public static String BeanCache="BeanContainer";

	/**Bean容器配置缓存名称*/
	public static String BeanConfigCache="BeanContainerBeanConfigMap";
	
	/**执行Action方法的缓存*/
	public static String ActionMapConfigCache="ActionConfigDao";
	
	/**执行Action方法的缓存*/
	public static String ActionFiltersConfigCache="ActionFiltersConfigDao";
	/**
	 * 系统性能分析统计
	 */
	public static String ServicePerformanceAnalysis="UrlPerformanceAnalysis"; 
	
	/**系统登录用户信息缓存*/
	public static String PersonContextCache="PersonContext";
	
	/*核心配置属性缓存*/
	public static String CorePropertiesCache="CorePropertiesCache";
	
	/*服务URL状态缓存*/
	public static String ServiceUrlStatusCache="ServiceUrlStatusCache"; 
	
	//用于缓存请求流量控制信息
	public static String RequesFlowControlCache="RequestFlowControlCache"; 
	
	//用于缓存视图模版
	public static String ViewTemplateCache="ViewTemplateCache"; 
	
	/**记录服务运行结果*/
	public static String ServiceRunResultCache="ServiceRunResultCache";
	
	/**缓存系统运行过程中的一些临时数据*/
	public static String DefaultCache="DefaultCache";

	/**配置中心缓存*/
	public static String ConfigCenterCache="ConfigCenterCache";
	
	/**缓存网关配置运行过程中的一些临时数据*/
	public static String GatewayConfigCache="GatewayConfigCache";
	
	/**暂无本地服务名缓存（不用频繁在本地调用查看）*/
	public static String DisLocalServiceNamesCache="DisLocalServiceNamesCache";
	
	/**缓存API服务的参数配置数据*/
	public static String ServiceAPIParamsConfigCache="ServiceAPIParamsConfigCache";
	
	/**缓存应用组件的相关的配置信息，如果appGroupName*/
	public static String ApplicationConfigCache="ApplicationConfigCache";
	
	/**权限与资源的对应关系缓存*/
	public static String PermissionMapResourceCahe="PermissionMapResourceCahe";
	
	/**定时任务运行的次数缓存*/
	public static String SchedulerJobRunNum="SchedulerJobRunNum";
	
	/**服务注册的错误主机的缓存*/
	public static String DiscoveryErrorHostCache="DiscoveryErrorHostCache";
	
	/**API门户调用服务接口的相关的信息缓存*/
	public static String ApiProtalCallAppyCache="ApiProtalCallAppyCache";
	
	/**数据表的字段序对应关系缓存*/
	public static String RdbTableMetaColumnsCache="RdbTableMetaColumnsCache";
	
	/**动态数据模型配置对应关系缓存*/
	public static String DataModelConfigCache="DataModelConfigCache";

	/**RdbSqlConfig执行的性能分析*/
	public static String RdbSqlConfigPerformanceCache="RdbSqlConfigPerformanceCache";
	
	/**RdbSqlConfig读取配置列表缓存*/
	public static String RdbSqlConfigListCache="RdbSqlConfigListCache";
	
	/**模拟数据源数据缓存*/
	public static String MockDataConfigCache="MockDataConfigCache";
		
	/**
	 * 系统启动时，应用缓存模块的初始化代码
	 * @throws Exception
	 */
	public static void initApplicationCache() throws Exception {
		// Every name is registered with 0 seconds, so removeOverdueCache never expires its
		// entries, and with remoteCache false, so removals in it are broadcast to other cluster
		// nodes.
		LogUtil.info("消息:系统缓存初始化开始");
		// reg returns an already registered config unchanged, keeping its earlier seconds and
		// remoteCache; start then sets status to 1, which matters only for an existing config
		// paused by stopCache, since a new one already starts at 1.
		reg(CacheFactory.BeanCache, 0, false).start();
		reg(CacheFactory.BeanConfigCache, 0, false).start();
		reg(CacheFactory.ActionMapConfigCache, 0, false).start();
		reg(CacheFactory.ActionFiltersConfigCache, 0, false).start();
		reg(CacheFactory.ServicePerformanceAnalysis, 0, false).start();
		reg(CacheFactory.PersonContextCache, 0, false).start();
		reg(CacheFactory.CorePropertiesCache, 0, false).start();
		// Because removeOverdueCache skips this name, entries put into it with a positive seconds
		// value are still never purged.
		reg(CacheFactory.SystemCoreInfoCache, 0, false).start();
		reg(CacheFactory.ServiceUrlStatusCache, 0, false).start();
		reg(CacheFactory.RequesFlowControlCache, 0, false).start();
		reg(CacheFactory.ViewTemplateCache, 0, false).start();
		reg(CacheFactory.ServiceRunResultCache, 0, false).start();
		reg(CacheFactory.DefaultCache, 0, false).start();
		reg(CacheFactory.RdbSqlConfigPerformanceCache, 0, false).start();
		reg(CacheFactory.ConfigCenterCache, 0, false).start();
		reg(CacheFactory.GatewayConfigCache, 0, false).start();
		reg(CacheFactory.DisLocalServiceNamesCache, 0, false).start();
		reg(CacheFactory.ServiceAPIParamsConfigCache, 0, false).start();		
		reg(CacheFactory.ApplicationConfigCache, 0, false).start();		
		reg(CacheFactory.PermissionMapResourceCahe, 0, false).start();
		reg(CacheFactory.SchedulerJobRunNum, 0, false).start();
		reg(CacheFactory.DiscoveryErrorHostCache, 0, false).start();
		reg(CacheFactory.ApiProtalCallAppyCache, 0, false).start();
		reg(CacheFactory.RdbTableMetaColumnsCache, 0, false).start();
		reg(CacheFactory.DataModelConfigCache, 0, false).start();
		reg(CacheFactory.RdbSqlConfigListCache, 0, false).start();
		// A name not registered here is still created on demand by its first CacheManager.put,
		// with that call's seconds and remoteCache false.
		reg(CacheFactory.MockDataConfigCache, 0, false).start();
	}
}
