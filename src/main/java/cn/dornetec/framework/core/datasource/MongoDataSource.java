/*
 * Holds MongoDB clients keyed by data source config id, along with the database names other code
 * reads from public static fields. init fills those names from local configuration with fixed
 * defaults, some of which fall back to the core or log database name. getMongoClient returns a
 * cached client or, on a miss, asks DataSourceConnector to connect the config. The connector
 * stores the new client here through setMongoClient, and getMongoClient then reads it back.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import com.mongodb.MongoClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class MongoDataSource {
	
	/**
	 * Key used when a caller gives no config id or a blank one.
	 */
	public static String DEFAULTCLIENT = "default";
	
	public static String LOGCLIENT = "logClient";
			
	/**
	 * ConcurrentHashMap lets threads read and replace clients without locks. It rejects null keys
	 * and values, so putting a null client throws NullPointerException.
	 */
	private static final ConcurrentHashMap<String, MongoClient> clientMap = new ConcurrentHashMap<String, MongoClient>();
	
	public static String MOGODB_CORE_DBNAME;//核心库
	
	public static String MOGODB_CORE_LOGDBNAME;//日志库
	
	public static String MOGODB_CORE_ORGDBNAME;//基础组织库
	
	public static String MOGODB_CORE_APIPORTALDBNAME;//门户核心库
	
	public static String MOGODB_CORE_OPENAPIDBNAME;//开放API库
	
	public static String MOGODB_CORE_TESTERDBNAME;//接口测试库
	
	public static String MOGODB_CORE_ESBDBNAME;//esb库
	
	public static String MOGODB_CORE_ETLDBNAME;//etl库
	
	public static String MOGODB_CORE_ETLTRANSDBNAME;//etl数据转换库
	
	public static String MOGODB_CORE_MQLOGDBNAME; 
	
	public static String MOGODB_CORE_PUBLICDBDBNAME;//公共服务库

	
	
	
	public static void init(){
		try{
			// The core name is set first because the apiportal, openapi, public and org names
			// default to it. The MQ log name likewise defaults to the log name. So if only
			// spring.data.mongodb.database=X is configured, those four become X.
			MOGODB_CORE_DBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.database","RC_SysConfig");
			MOGODB_CORE_LOGDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.log.database","RC_ApiLog");	
			MOGODB_CORE_APIPORTALDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.apiportal.database",MOGODB_CORE_DBNAME);	           
            MOGODB_CORE_OPENAPIDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.openapi.database",MOGODB_CORE_DBNAME);	
			MOGODB_CORE_TESTERDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.tester.database","RC_ApiTestLog");	
			MOGODB_CORE_ESBDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.esb.database","RC_ESBLog");	
			MOGODB_CORE_ETLDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.etl.database","RC_ETLLog");	
			MOGODB_CORE_ETLTRANSDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.etl.transdata.db","ETL_DATALOG");
			MOGODB_CORE_MQLOGDBNAME =  ConfigUtil.getLocalConfig("spring.data.mongodb.mq.database",MOGODB_CORE_LOGDBNAME);
			MOGODB_CORE_PUBLICDBDBNAME =  ConfigUtil.getLocalConfig("spring.data.mongodb.public.database",MOGODB_CORE_DBNAME);
			MOGODB_CORE_ORGDBNAME = ConfigUtil.getLocalConfig("spring.data.mongodb.org.database",MOGODB_CORE_DBNAME);	
		}catch(Exception e){
			// An exception stops the assignments where it occurs; fields after that point keep
			// their earlier values, which are null before any successful init.
			e.printStackTrace();
		}
		
	}

	public static void setMongoClient(String configId,MongoClient mongoClient){
		getClientMap().put(configId, mongoClient);
	}
	
	public static void setMongoClient(MongoClient mongoClient){
		getClientMap().put(DEFAULTCLIENT, mongoClient);
	}


	public static String getMOGODB_CORE_DBNAME() {
		
		return MOGODB_CORE_DBNAME;
	}

	public static ConcurrentHashMap<String, MongoClient> getClientMap() {
		return clientMap;
	}


	public static void setMOGODB_CORE_DBNAME(String mOGODB_CORE_DBNAME) {
		MOGODB_CORE_DBNAME = mOGODB_CORE_DBNAME;
	}
	
	/**
	 * The key set is a live view of the map, so it reflects clients added or replaced later.
	 */
	public static Set<String> getMongoClientConfigIds(){
		if(getClientMap() != null){
			return getClientMap() .keySet();
		}else{
			return null;
		}
	}
	
	public static MongoClient getMongoClient(){
		return getMongoClient(DEFAULTCLIENT);
	}
	
	/**
	 * Reads the map only, without getMongoClient's lazy connect; DataSourceConnector uses it to
	 * find a previous client to close.
	 */
	protected static MongoClient getMongoClientFromCache(String configId){
		if(StringUtils.isBlank(configId)){
    		configId = DEFAULTCLIENT;
    	}    	
    	return getClientMap().get(configId);
	}
	
	
	public static MongoClient getMongoClient(String configId){		
		if(StringUtils.isBlank(configId)){
    		configId = DEFAULTCLIENT;
    	}    	
		// Only the default id is gated this way; named configs still connect.
		if(configId.equalsIgnoreCase(DEFAULTCLIENT) && !AppContext.getDataInMongo()){//非MongoDB模式，不需要数据库服务			
			return null;
		}		
    	MongoClient client = getClientMap().get(configId);
    	// On a miss, the connector loads the config and, for a MongoDB type, stores a new client
    	// under this id. A disabled config or another type leaves the map without an entry, so
    	// null is returned.
    	if(client == null){//连接
    		try {
				DataSourceConnector.getDataSourceOrConnectioin(configId);
				client = getClientMap().get(configId);
			} catch (Exception e) {
				// Lookup or connection failures are logged, and the method returns null.
				ExceptionUtil.log(e);
			}
    	}    	
    	return client;
	}
	
}
