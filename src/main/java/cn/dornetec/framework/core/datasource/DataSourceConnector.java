/*
 * Builds database and cache connections from stored data source configs, choosing the path by
 * config type and, for relational pools, by a substring of the pool class name.
 * connectInitDataSource walks every config at startup and registers the resulting pools with
 * RdbDataSource. getDataSourceOrConnectioin looks one config up by id and returns whatever that
 * type produces. MongoDB clients are never returned; they are stored in MongoDataSource's client
 * map, and MongoDataSource.getMongoClient reads that map after calling back here. Each path
 * decrypts the stored password with DesUtil and parses extra settings from newline-separated
 * key=value text.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

public class DataSourceConnector {

	/**
	 * Class loaders for driver jars, keyed by config id; all reads and writes happen inside
	 * synchronized(loaderMaps) because HashMap is not thread-safe. Once a loader is stored, later
	 * connections for that id reuse it and do not read the jar path again.
	 */
	private static HashMap<String, URLClassLoader> loaderMaps = new HashMap<String, URLClassLoader>();
	
	/**
	 * 初始化所有的数据连接池
	 */
	public static void connectInitDataSource(){
		// The outer try covers the DAO lookup and listAll. The inner try catches a failure in one
		// config so the remaining configs still connect.
		try {
			IDataSourceConfigDao dataSourceConfigDao           = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
			List<P_DataSourceConfig> dataSources = dataSourceConfigDao.listAll();
			for(P_DataSourceConfig dataSourceConfig:dataSources){
				try {
				// Only configs flagged for connection at startup are opened here; the others can
				// be opened later through getDataSourceOrConnectioin.
				if(dataSourceConfig.getInitConnFlag()){
					DataSource ds = connectDataSource(dataSourceConfig);
					// A null result (disabled, MongoDB, or unknown type) is not registered. An
					// exception is logged and the loop goes on with the next config.
					if(ds != null){
						RdbDataSource.regDataSource(dataSourceConfig.getConfigId(), ds);
					}			
				}
				} catch (Exception e) {
					ExceptionUtil.log(e);
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
			
	}
	
	/**
	 * 创建一个连接池
	 * @param dataSourceConfig
	 * @throws Exception 
	 */
	public synchronized static DataSource connectDataSource(P_DataSourceConfig dataSourceConfig) throws Exception{
			
		// State "1" marks an enabled config; any other state yields null without connecting. Only
		// RDB and MongoDB are handled here, so Driver and Redis configs also give null. The method
		// is synchronized, so concurrent callers build pools one at a time.
		if(!dataSourceConfig.getState().equals("1")){
			return null;
		}
		String configType = dataSourceConfig.getConfigType();			
		if(configType.equalsIgnoreCase("RDB")){
			return connectRdbDataSource(dataSourceConfig);
		}else if(configType.equalsIgnoreCase("MongoDB")){
			return connectMongoDBDataSource(dataSourceConfig);
		}
		return null;
	}
	
	/**
	 * 连接数据源
	 * @param configId
	 * @return
	 * @throws Exception
	 */
	public static Object getDataSourceOrConnectioin(String configId) throws Exception{
		// The result depends on configType: RDB gives a pooled DataSource, Driver a new
		// java.sql.Connection, Redis a JedisPool or ShardedJedisPool, and MongoDB null after the
		// client is stored in MongoDataSource. An unknown id throws, while a disabled config or an
		// unmatched type returns null. Each call builds a new pool or connection, and type names
		// are compared case-insensitively.
		IDataSourceConfigDao dataSourceConfigDao           = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(configId);
		if(dataSourceConfig == null){
			throw new Exception("数据源("+configId+")不存在!");
		}		
		if(!dataSourceConfig.getState().equals("1")){
			return null;
		}
		String configType = dataSourceConfig.getConfigType();		
		if(configType.equalsIgnoreCase("RDB")){
			return connectRdbDataSource(dataSourceConfig);		
		}else if(configType.equalsIgnoreCase("Driver")){
			return connectDriverManager(dataSourceConfig);		
		}else if(configType.equalsIgnoreCase("MongoDB")){
			return connectMongoDBDataSource(dataSourceConfig);
		}else if(configType.equalsIgnoreCase("Redis")){
			return connectRedisDataSource(dataSourceConfig);
		}
		return null;
	}
	
	/**
	 * 驱动管理连接
	 * @throws Exception
	 */
	private static Object connectDriverManager(P_DataSourceConfig dataSourceConfig) throws Exception {			
		// A configured jar path takes the isolated class loader route. Otherwise the driver class
		// must already be on the application classpath, and Class.forName loads it so it can
		// register with DriverManager.
		if(StringUtils.isNotBlank(dataSourceConfig.getDriverJarPath())){
			return connectionDriverManagerByJar(dataSourceConfig);
		}
		String driverClass = dataSourceConfig.getDriverClass();
		Class.forName(driverClass);
		String username = dataSourceConfig.getUserId();
		String password = DesUtil.decrypt(dataSourceConfig.getPassword());
		String url = dataSourceConfig.getJdbcUrl();
		
		// Extra props lines are applied only when a user name is set. Without one, only the URL is
		// passed and the props text is ignored.
		if(StringUtils.isNotBlank(username)){//如果用户名不为空，那么使用用户名和密码				
			Properties props = new Properties();	
	        props.put("user", username);
	        props.put("password", password);
			if(StringUtils.isNotBlank(dataSourceConfig.getProps())){
				String[] propsArray = StringUtils.split(dataSourceConfig.getProps(), "\n");
				for(String item :propsArray){					
					// Each line splits at its first '=': "loginTimeout=30" gives key loginTimeout
					// and value 30, "a=b=c" gives key a and value b=c. Lines without '=' are
					// skipped; every props parser in this class uses the same rule.
					int spos = item.indexOf("=");
					if(spos < 0){
						continue;
					}
					String key = item.substring(0,spos);
					String value = item.substring(spos+1,item.length());
					props.put(key,value);
				}
			}			
			return  DriverManager.getConnection(url, props);
		}else{
			return  DriverManager.getConnection(url);
		}
		
	}
	
	private static Object connectionDriverManagerByJar(P_DataSourceConfig dataSourceConfig) throws Exception {			
		String driverClass = dataSourceConfig.getDriverClass();
		URLClassLoader loader;
		synchronized(loaderMaps){
		loader = loaderMaps.get(dataSourceConfig.getConfigId());
		if(loader == null){
			String jarFilePath = dataSourceConfig.getDriverJarPath();//jar路径或者目录
			// The path may hold several comma-separated entries. A directory contributes only the
			// .jar files directly inside it, because a null directory filter keeps listFiles out
			// of subdirectories. Any other entry is added as given.
			String[] jarFilePathArray = StringUtils.split(jarFilePath, ",");
			
			List<URL> urlLists = new ArrayList<URL>();
			for(String filePath:jarFilePathArray){
		        File file = new File(filePath);
		        if(file.isDirectory()) { 
		            Collection<File> files = FileUtils.listFiles(file, FileFilterUtils.suffixFileFilter(".jar"), null);
		            for(File fileItem : files) {
		                urlLists.add(fileItem.toURL());
		            }
		        } else {
		            urlLists.add(file.toURL());
		        }
			}			
			URL[] urls = new URL[urlLists.size()]; 
			for(int i=0;i<urlLists.size();i++ ){
				urls[i] = urlLists.get(i);
			}	
			// A null parent means the loader sees only bootstrap classes plus these jars, so the
			// driver and everything it needs must be in the listed jars. This keeps each config's
			// driver classes apart from the application's and from other configs'.
			loader = new URLClassLoader(urls, null);
			loaderMaps.put(dataSourceConfig.getConfigId(), loader);
		}
		}
        // The driver is instantiated and called directly, since DriverManager only hands out
        // drivers whose class is visible to the caller's class loader.
        Class<?> driverMc = loader.loadClass(driverClass);		
		Driver driver = (Driver) driverMc.newInstance();//装载类
		
		String username = dataSourceConfig.getUserId();
		String password = DesUtil.decrypt(dataSourceConfig.getPassword());
		String url = dataSourceConfig.getJdbcUrl();
		Properties props = new Properties();	
		// On this path the props text is not read; only user and password are sent.
		if(StringUtils.isNotBlank(username)){//如果用户名不为空，那么使用用户名和密码				
	        props.put("user", username);
	        props.put("password", password);
		}	
		// Under the JDBC contract, connect returns null when the driver does not accept the URL,
		// and that null is passed back to the caller.
		Connection conn = driver.connect(url, props); //连接数据库	
        return conn;
	}

	/**
	 * 连接RDB
	 * @param dataSourceConfig
	 * @throws Exception 
	 */
	private static DataSource connectRdbDataSource(P_DataSourceConfig dataSourceConfig) throws Exception{		
		DataSource returnDataSource = null;
		String dataSourceClass = dataSourceConfig.getDataSource();
		// Dispatch tests substrings of the configured pool class name in the order c3p0, dbcp,
		// druid. For example, com.mchange.v2.c3p0.ComboPooledDataSource takes the C3P0 path, and a
		// name matching none of them throws.
		if(dataSourceClass.indexOf("c3p0") != -1){
			returnDataSource = connectC3P0DataSoucre(dataSourceConfig);
		}else if(dataSourceClass.indexOf("dbcp") != -1){
			returnDataSource = connectDBCPDataSoucre(dataSourceConfig);
		}else if(dataSourceClass.indexOf("druid") != -1){
			returnDataSource = connectDruidDataSoucre(dataSourceConfig);
		}else{
			throw new Exception("不支持的数据库链接池"+dataSourceClass);
		}
		return returnDataSource;
	}
	
	
	private static DataSource connectDruidDataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception{		
		String props = dataSourceConfig.getProps();
		Properties  prop = new Properties();
		if(StringUtils.isNotBlank(props)){
			String[] propsArray = StringUtils.split(props, "\n");
			for(String item :propsArray){					
				int spos = item.indexOf("=");
				if(spos < 0){
					continue;
				}
				String key = item.substring(0,spos);
				String value = item.substring(spos+1,item.length());
				prop.put(key,value);
			}
		}
		
		// The connection fields are put after the parsed props, so they override props lines with
		// the same key.
		prop.put("username", dataSourceConfig.getUserId());
		prop.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
		prop.put("url", dataSourceConfig.getJdbcUrl());
		prop.put("driverClassName", dataSourceConfig.getDriverClass());
		DruidDataSource druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(prop);
		// Without the reconnect flag, a failed acquisition is not retried and the pool stops
		// trying. With the flag, Druid waits 60000 ms (one minute) between reconnection attempts.
		if(!dataSourceConfig.getReConnectionFlag()){
			druidDataSource.setConnectionErrorRetryAttempts(0);  
			druidDataSource.setBreakAfterAcquireFailure(true);  
		}else{
			druidDataSource.setTimeBetweenConnectErrorMillis(60000); 
		}
		return druidDataSource;
}
	
	private static DataSource connectC3P0DataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception{
		String props = dataSourceConfig.getProps();
		// A bson Document serves as the Map that BeanUtils.populate copies onto the pool's bean
		// properties by name, so props keys must match the pool's setter names. The four
		// connection keys are put last and override props.
		Document doc = new Document();
		if(StringUtils.isNotBlank(props)){
			String[] propsArray = StringUtils.split(props, "\n");
			for(String item :propsArray){					
				int spos = item.indexOf("=");
				if(spos < 0){
					continue;
				}
				String key = item.substring(0,spos);
				String value = item.substring(spos+1,item.length());
				doc.put(key,value);
			}
		}
		doc.put("user", dataSourceConfig.getUserId());
		doc.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
		doc.put("jdbcUrl", dataSourceConfig.getJdbcUrl());
		doc.put("driverClass", dataSourceConfig.getDriverClass());
		String dataSourceClass = dataSourceConfig.getDataSource();
		// The pool is created by reflection from the configured class name, which needs a public
		// no-arg constructor and must implement DataSource.
		DataSource ds =  (DataSource) Class.forName(dataSourceClass).newInstance();
		BeanUtils.populate(ds, doc);
		return ds;
	}
	private static DataSource connectDBCPDataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception {		
			String props = dataSourceConfig.getProps();
			Properties  prop = new Properties();
			if(StringUtils.isNotBlank(props)){
				String[] propsArray = StringUtils.split(props, "\n");
				for(String item :propsArray){					
					int spos = item.indexOf("=");
					if(spos < 0){
						continue;
					}
					String key = item.substring(0,spos);
					String value = item.substring(spos+1,item.length());
					prop.put(key,value);
				}
			}
			
			prop.put("username", dataSourceConfig.getUserId());
			prop.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
			prop.put("url", dataSourceConfig.getJdbcUrl());
			prop.put("driverClassName", dataSourceConfig.getDriverClass());
			// Props keys here follow BasicDataSourceFactory's property names; username, password,
			// url and driverClassName override any props with those keys.
			return BasicDataSourceFactory.createDataSource(prop);
	}
	
	
	private static DataSource  connectMongoDBDataSource(P_DataSourceConfig  dataSource) throws Exception{
		String configId = dataSource.getConfigId();
		String jdbcUrl = dataSource.getJdbcUrl();
		String password = DesUtil.decrypt(dataSource.getPassword());
    	String userId = dataSource.getUserId();
    	jdbcUrl = jdbcUrl.replace("$password", password);
    	jdbcUrl = jdbcUrl.replace("$userId", userId);
    	jdbcUrl = jdbcUrl.replace("{password}", password);
    	jdbcUrl = jdbcUrl.replace("{userId}", userId);
		
		// A client already cached under this id is closed before the new one replaces it, so
		// reconnecting does not leave the old client's connections open.
		MongoClient client = MongoDataSource.getMongoClientFromCache(configId);
		if(client != null){
			client.close();
		}
		
	 	MongoClientURI connectionString = new MongoClientURI(jdbcUrl); 
	 	client = new  MongoClient(connectionString); 
	 	MongoDataSource.setMongoClient(configId, client);
		
		// The client is published only through MongoDataSource's map; this method returns null on
		// every path.
		return null;
	}
	
	/**
	 * 连接Redis
	 * @param dataSourceConfig
	 * @return
	 * @throws Exception 
	 */
	private static Object connectRedisDataSource(P_DataSourceConfig dataSourceConfig) throws Exception {
		// The cluster flag picks a sharded pool over a single-node pool.
		if(dataSourceConfig.getClusterFlag()){
			return connectShardedRedisDataSource(dataSourceConfig);
		}else{		
			return connectSingleRedisDataSource(dataSourceConfig);
		}
		
	}	
	/**
	 * 单节点Redis连接池
	 * @param dataSourceConfig
	 * @return
	 * @throws Exception 
	 */
	private static JedisPool connectSingleRedisDataSource(P_DataSourceConfig dataSourceConfig) throws Exception{
		JedisPool jedisPool = null;
		JedisPoolConfig config = new JedisPoolConfig();
		String password = DesUtil.decrypt(dataSourceConfig.getPassword());
		String[] jdbcUrlArray = dataSourceConfig.getJdbcUrl().split(":");
		if(jdbcUrlArray.length < 2 ){
			throw new Exception("Redis服务器地址格式配置错误:"+dataSourceConfig.getJdbcUrl()+" 正确格式为：IP:port");
		}
		String ip = jdbcUrlArray[0];
		int port = Integer.parseInt(jdbcUrlArray[1]);
		
		String props = dataSourceConfig.getProps();
		Properties  prop = new Properties();
		if(StringUtils.isNotBlank(props)){
			String[] propsArray = StringUtils.split(props, "\n");
			for(String item :propsArray){					
				int spos = item.indexOf("=");
				if(spos < 0){
					continue;
				}
				String key = item.substring(0,spos);
				String value = item.substring(spos+1,item.length());
				prop.put(key,value);
			}
		}
		
		// maxActive and maxIdle are required in props. A missing one reaches Integer.valueOf as
		// null and throws NumberFormatException before any pool is built.
		setJedisPoolConfig(config, prop);
		
		// The timeout is in milliseconds: 30000 unless a "timeout" props line overrides it.
		int timeout = 30000;
		if(StringUtils.isNotBlank(prop.getProperty("timeout"))){
			timeout = Integer.parseInt(prop.getProperty("timeout"));
		}
		
		
		// A blank decrypted password creates the pool without a password.
		if(StringUtils.isNotBlank(password)){
			jedisPool = new JedisPool(config, ip, port, timeout, password);		
		}else{
			jedisPool = new JedisPool(config, ip, port, timeout);
		}
		
		return jedisPool;
	}
	
	/**
	 * 按props设置redis连接池参数,单节点与分片连接池共用
	 */
	private static void setJedisPoolConfig(JedisPoolConfig config, Properties prop) {
		//控制一个pool可分配多少个jedis实例   
		config.setMaxTotal(Integer.valueOf(prop.getProperty("maxActive")));
		//控制一个pool最多有多少个状态为idle(空闲)的jedis实例   
		config.setMaxIdle(Integer.valueOf(prop.getProperty("maxIdle")));
		// 保证每次都可用的
		config.setTestOnBorrow(Boolean.valueOf(prop.getProperty("testOnBorrow")));
		// Boolean.valueOf gives false for a missing value or anything other than "true" in any
		// case, so both tests stay off unless set.
		config.setTestOnReturn(Boolean.valueOf(prop.getProperty("testOnReturn")));				
		
		//控制一个pool最少有多少个状态为idle(空闲)的jedis实例。   
		if(prop.getProperty("minIdle") != null){
			// Optional keys are applied only when present; otherwise JedisPoolConfig keeps its own
			// defaults.
			config.setMinIdle(Integer.valueOf(prop.getProperty("minIdle")));
		}
		
		//表示当borrow一个jedis实例时，最大的等待时间   
		if(prop.getProperty("maxWait") != null){
			// maxWait is read in milliseconds.
			config.setMaxWaitMillis(Long.valueOf(prop.getProperty("maxWait")));
		}
		
		if(prop.getProperty("minEvictableIdleTimeMillis") != null){
			config.setMinEvictableIdleTimeMillis(Long.parseLong(prop.getProperty("minEvictableIdleTimeMillis")));
		}
		
		if(prop.getProperty("timeBetweenEvictionRunsMillis") != null){
			config.setTimeBetweenEvictionRunsMillis(Long.parseLong(prop.getProperty("timeBetweenEvictionRunsMillis")));
		}
		
		if(prop.getProperty("numTestsPerEvictionRun") != null){
			config.setNumTestsPerEvictionRun(Integer.valueOf(prop.getProperty("numTestsPerEvictionRun")));
		}
	}
	
	/**
	 * 分片多节点redis连接池
	 * @param dataSourceConfig
	 * @return
	 * @throws Exception 
	 */
	private static ShardedJedisPool connectShardedRedisDataSource(P_DataSourceConfig dataSourceConfig) throws Exception{		
		
		ShardedJedisPool jedisPool = null;
    	JedisPoolConfig config = new JedisPoolConfig();
		String password = DesUtil.decrypt(dataSourceConfig.getPassword());
		// jdbcUrl lists shards as comma-separated host:port or host:port:name. For example,
		// "h1:6379,h2:6380:s2" gives two shards, the second named s2. An entry without a port
		// throws ArrayIndexOutOfBoundsException.
		String[] serverIPAndPorts = dataSourceConfig.getJdbcUrl().split(",");
		
		
		String props = dataSourceConfig.getProps();
		Properties  prop = new Properties();
		if(StringUtils.isNotBlank(props)){
			String[] propsArray = StringUtils.split(props, "\n");
			for(String item :propsArray){					
				int spos = item.indexOf("=");
				if(spos < 0){
					continue;
				}
				String key = item.substring(0,spos);
				String value = item.substring(spos+1,item.length());
				prop.put(key,value);
			}
		}
		
		setJedisPoolConfig(config, prop);
				 
    	List<JedisShardInfo>  redisServerList = new LinkedList<JedisShardInfo>();
		for(String serverConfig : serverIPAndPorts){
			String[] serverInfoArray = serverConfig.split(":");
			String ip = serverInfoArray[0];
			String port = serverInfoArray[1];
			JedisShardInfo jedisShardInfo = null;
			
			if(serverInfoArray.length > 2){//多个实例名称时
				String name = serverInfoArray[2];
				jedisShardInfo = new JedisShardInfo(ip, Integer.valueOf(port), name);
			}else{
				jedisShardInfo = new JedisShardInfo(ip, Integer.valueOf(port));
			}	
			
			if(StringUtils.isNotBlank(password)){
				// Every shard gets the same password.
				jedisShardInfo.setPassword(password);
			}
			redisServerList.add(jedisShardInfo);				
		}
        
        // One pool config, built from the props, applies to the whole sharded pool.
        jedisPool = new ShardedJedisPool(config, redisServerList);
		return jedisPool;
	}
	
}
