/*
 * Holds the MongoDB database names the platform uses, seeded from MongoDataSource constants and
 * kept in static fields shared by every caller in the package. Most getters return the stored name
 * unchanged. The log and ETL getters expand a {pattern} suffix with the current date, and the ETL
 * getter also asks MongoIndexsUtil to create indexes on the resolved database each time it is
 * called. Only the ESB, log and public names have setters.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoIndexsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Rest平台系统参数对象
 * 
 *
 */
public class SystemValueObject {
	private static String systemMongoDbName = MongoDataSource.MOGODB_CORE_DBNAME;
	private static String systemMongoLogDbName = MongoDataSource.MOGODB_CORE_LOGDBNAME;
	private static String systemMongoOrgDbName = MongoDataSource.MOGODB_CORE_ORGDBNAME;
	private static String systemApiPortalDbName = MongoDataSource.MOGODB_CORE_APIPORTALDBNAME;
	private static String systemOpenApiDbName = MongoDataSource.MOGODB_CORE_OPENAPIDBNAME;
	private static String systemTesterDbName = MongoDataSource.MOGODB_CORE_TESTERDBNAME;
	private static String systemESBDbName = MongoDataSource.MOGODB_CORE_ESBDBNAME;
	private static String systemETLDbName = MongoDataSource.MOGODB_CORE_ETLDBNAME;
	private static String systemPublicDbName = MongoDataSource.MOGODB_CORE_PUBLICDBDBNAME;
	
	/**
	 * 获取Mongodb系统日志库名称
	 * @return
	 */
	protected static String getSystemMongoLogDbName() {
		String dateFormatStr="";
		String logDbName = systemMongoLogDbName;
		// A name such as log{yyyyMM} resolves to log followed by the current year and month, so
		// the target database changes as the date moves on.
		int spos = logDbName.indexOf("{");
		if(spos != -1){
			String realLogDbName = StringUtils.substringBefore(logDbName,"{");
			String fmtStr = StringUtils.substringBetween(logDbName,"{","}");
			// WEEK is matched case-insensitively; any other brace text is handed to
			// DateTimeUtil.getNow as a date pattern.
			if(fmtStr.equalsIgnoreCase("WEEK")){
				dateFormatStr = DateTimeUtil.getNow("yyyy-MM") +"-"+DateTimeUtil.getNowWeekOfYear(); //WEEK索引 格式样例:2020-12-52 表示2020年12月是年的第52周				
			}else{
				dateFormatStr = DateTimeUtil.getNow(fmtStr);
			}
			logDbName=realLogDbName + dateFormatStr;
		}
		return logDbName;
	}
	
	/**
	 * 获取Mongodb系统ETL库名称
	 * @return
	 */
	protected static String getSystemETLDbName() {
		String dateFormatStr="";
		String logDbName = systemETLDbName;
		int spos = logDbName.indexOf("{");
		if(spos != -1){
			int epos = logDbName.indexOf("}");
			String srcLogDbName = StringUtils.substringBefore(logDbName,"{");
			// Unlike the log getter, the pattern is cut by index between the first { and the first
			// }.
			String fmtStr = logDbName.substring(spos+1, epos);
			
			if(fmtStr.equalsIgnoreCase("WEEK")){
				dateFormatStr = DateTimeUtil.getNow("yyyy-MM") +"-"+DateTimeUtil.getNowWeekOfYear();//WEEK索引 格式样例:2020-12-52 表示2020年12月是年的第52周				
			}else{
				dateFormatStr = DateTimeUtil.getNow(fmtStr);
			}
			logDbName =srcLogDbName + dateFormatStr;
		}
		// Runs on every call, with or without a pattern, so a newly dated ETL database gets its
		// indexes when its name is first resolved.
		MongoIndexsUtil.createETLLogIndexs(logDbName);//创建ETL日志库的MongoDB索引
		return logDbName;
	}
	
	/**
	 * 设置ESB数据库名称
	 * @param systemESBDbName
	 */
	protected static void setSystemESBDbName(String systemESBDbName) {
		SystemValueObject.systemESBDbName = systemESBDbName;
	}
	
	/**
	 * 设置Mongodb日志数据库名称
	 * @param systemMongoLogDbName
	 */
	protected static void setSystemMongoLogDbName(String systemMongoLogDbName) {
		// Changes the name every later log lookup resolves, including any {pattern} suffix it
		// carries.
		SystemValueObject.systemMongoLogDbName = systemMongoLogDbName;
	}
	
	/**
	 * 获取Mongodb系统数据库名称
	 * @return
	 */
	protected static String getSystemMongoDbName() {
		return systemMongoDbName;
	}

	protected static String getOrgMongoDbName() {
		return systemMongoOrgDbName;
	}
	
	protected static String getApiProtalDbName() {
		return systemApiPortalDbName;
	}
	
	protected static String getOpenApiDbName() {
		return systemOpenApiDbName;
	}
	
	protected static String getSystemTesterDbName() {
		return systemTesterDbName;
	}
	
	protected static String getSystemPublicDbName() {
		return systemPublicDbName;
	}
	protected static void setSystemPublicDbName(String systemPublicDbName) {
		SystemValueObject.systemPublicDbName = systemPublicDbName;
	}
	
	
}
