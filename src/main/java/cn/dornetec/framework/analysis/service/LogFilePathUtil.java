/*
 * Builds the filesystem location of access-log files and the MongoDB database name for a tenant's
 * API logs. getLogFilePath calls getLogFileFolder, which appends an api subfolder to the
 * configured log directory, and then adds a timestamped file name. Both path methods return null
 * when no log directory is configured. formatTentantLogDbName does not depend on the path methods.
 */
package cn.dornetec.framework.analysis.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoIndexsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Title: LogFilePathUtil.java
 * @Package cn.dornetec.framework.analysis.service
 * @Description: TODO(计算访问日志文件的路径及日志数据库名称)
 */
public class LogFilePathUtil {
	
	/***************************************************************
	 * 
	 * @Title: getLogFileFolder
	 * @Description: TODO(获得日志文件夹路径)
	 * @return StringBuilder    返回类型
	 * @throws
	 * ***********************************************************
	 */
	public static StringBuilder getLogFileFolder(){
		
		String logPath=LogUtil.getLogFileDir();
		// A blank or null directory setting yields null rather than a bare "/api" path, and
		// getLogFilePath passes that null on to its caller.
		if(StringUtils.isBlank(logPath)) {
			return null;
		}
		
		StringBuilder fileFolder = new StringBuilder();
		fileFolder.append(logPath)
			 	  .append("/api");
		
		return fileFolder;
	}
	
	/***************************************************************
	 * 
	 * @Title: getLogFilePath
	 * @Description: TODO(获得日志文件路径)
	 * @return String    返回类型
	 * @throws
	 * ***********************************************************
	 */
	public static String getLogFilePath(){
		StringBuilder fileFullPath = new StringBuilder();
		StringBuilder fileFolder=getLogFileFolder();
		if(fileFolder==null) {return null;}
		
		StringBuilder fileName = new StringBuilder();
		// Example: with log directory "logs" the result has the form
		// "logs/api/<yyyy-MM-dd-HH-mm-ss-SSS>.log". Names are distinct only to the millisecond, so
		// two calls in the same millisecond produce the same path.
		fileName.append("/")
			    .append(DateTimeUtil.getNow("yyyy-MM-dd-HH-mm-ss-SSS"))
			    .append(".log");

		fileFullPath.append(fileFolder).append(fileName);
		return fileFullPath.toString();
	}
	
	
	/*****************************************************************
	 * 
	 * @Title: formatTentantLogDbName 
	 * @Description: TODO(根据租户标识符来计算日志数据库名称)
	 * @param tenant
	 * @return String    返回类型
	 * @throws
	 *****************************************************************
	 */
	public static String formatTentantLogDbName(String tenant) {
		// The comparison ignores case. Any other tenant, e.g. "t1", becomes "apilog_t1", and index
		// creation runs on every such call, not just the first. A null tenant throws
		// NullPointerException here.
		if(!tenant.equalsIgnoreCase(AppContext.getSystemLogDbName())) {
			tenant="apilog_"+tenant;	
			
			//日志根据租户不同而存储在指定分表中，这张表需要单独创建索引
			MongoIndexsUtil.createApiLogTableIndexs(tenant);
		}
		return tenant;
	}
	
}
