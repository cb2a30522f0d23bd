/*
 * Builds one log line per call and writes it to standard output and to a log file. The line is
 * prefixed with server id, user, time and trace id. The file is the per-thread log file named in
 * AppContext if set, otherwise the shared system log under a per-server, per-day directory that
 * rolls to a new timestamped file past a size limit. The shared static state is the cached
 * directory path and current file name. Helpers read back the tail of a log, delete a log, or list
 * log files, confining file names to the log directory.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;

public class LogUtil {

	/**
	 * Cached result of getLogFileDir, reused only while it still ends with today's yyyyMMdd, so
	 * the first call after midnight builds a new day directory.
	 */
	private static String LOGFILEPATH="";

	/**
	 * Rollover size in bytes for the system log; the default 70*1024*1024 is 73400320.
	 */
	private static long  MaxFileLength=Long.parseLong(ConfigUtil.getLocalConfig("apilog.file.maxsize",70*1024*1024+"")) ;

	/**
	 * Name of the system log file being appended to, stamped at class load and replaced on
	 * rollover, on a new day directory or through setCurrentFileName.
	 */
	private static String CurrentFileName= DateTimeUtil.getNow("yyyyMMddHHmmss") +".log";

	/**
	 * Lines longer than this many characters (default 10000) are cut before being printed or
	 * written.
	 */
	private static int MaxLogTextLength=Integer.parseInt(ConfigUtil.getLocalConfig("apilog.file.body.maxlength","10000"));

	/**
	 * Each param fills the next "?" in order, so "a ? b ?" with 1 and 2 gives "a 1 b 2"; extra
	 * params find no "?" and change nothing, and extra "?" stay as written.
	 */
	public static String formatStr(String template, Object... params){
		for(Object param : params){
			template= StringUtils.replaceOnce(template, "?", param.toString()) ;
		}
		return template;
	}

	public static void addLogTags(String tags){
		AppContext.addLogTags(tags);
	}

	public static void debug(final String debugStr) {
		if(AppContext.getDebug()) {
			if (debugStr == null) {
				return;
			}
			logToFile("Debug::"+debugStr);
		}
	}

	public static void debug(final Object obj, final String msg) {
		if(AppContext.getDebug()) {
			if (msg == null) {
				return;
			}
			logToFile(obj.getClass().getName() + " - " + msg);
		}
	}

	public static void info(String msg, Object... params) {
		msg= LogUtil.formatStr(msg, params) ;
		String userId = AppContext.getUserId();
		if (userId == null) {
			userId = "系统";
		}
		logToFile(msg);
	}

	public static void info(final Class<?> clazz, String msg, Object... params) {
		msg= LogUtil.formatStr(msg, params) ;
		logToFile(clazz.getName() + " - " + msg);
	}

	public static void warn(final Object obj, String msg, Object... params) {
		msg= LogUtil.formatStr(msg, params) ;
		logToFile(obj.getClass().getName()+" - "+msg);
	}

	public static void error(final Object obj, String msg, Object... params) {
		msg= LogUtil.formatStr(msg, params) ;
		logToFile(obj.getClass().getName()+" - "+msg);
	}

	public static void fatal(final Object obj, String msg, Object... params) {
		msg= LogUtil.formatStr(msg, params) ;
		logToFile(obj.getClass().getName()+" - "+msg);
	}


	/**
	 * Output has the form serverId:user at MM/dd HH:mm:ss traceId:x =>message, with the user and
	 * trace parts left out when blank.
	 */
	protected static void logToFile(Object msg) {
		StringBuilder outMsg=new StringBuilder();
		outMsg.append(ServerContext.getCurrentServerId()).append(":");
		String userId = AppContext.getUserId();
		if (StringUtils.isNotBlank(userId)) {
			outMsg.append(userId).append(" at ");
		}
		outMsg.append(DateTimeUtil.getNow("MM/dd HH:mm:ss")) ;
		if(StringUtils.isNotBlank(AppContext.getTraceId())){
			outMsg.append(" traceId:").append(AppContext.getTraceId()).append(" ");
		}
		outMsg.append("=>");
		outMsg.append(msg.toString());
		String body=outMsg.toString() ;
		// The cut counts the whole prefixed line, so a long server id or trace id leaves less room
		// for the message.
		if(body.length()>MaxLogTextLength){
			body=body.substring(0,MaxLogTextLength) ;
		}
		// Console output happens even when both file logs are switched off.
		System.out.println(body);
		try {
		    boolean writeFlag=false;
			if(ConfigUtil.getConfig("stop.system.thread.log","false").equals("false")) { //是否关闭线程日志，不关闭就写入当前设置的线程日志文件里
				File file = getCurrentThreadLogFile();
                if(file!=null){
                    FileUtils.writeStringToFile(file, body + "\n", "utf-8", true);
                    writeFlag=true;
                }
            }
            // The system log is used only when the thread log is off or no thread log file name is
            // set, so a line never goes to both files.
            if(!writeFlag) {
                if (ConfigUtil.getConfig("stop.system.log", "false").equals("false")) {  //是否关闭系统日志，不关闭就写入常规日志
                    File file = getSystemCurrentLogFile();
                    FileUtils.writeStringToFile(file, body + "\n", "utf-8", true);
                }
            }
		}catch (Exception e){
		    e.printStackTrace();
		}
	}

	public static String getSystemCurrentLog(int max) throws IOException {
		return getLogBody(max,CurrentFileName);
	}

	/**
	 * Returns a header naming the file followed by the newest max lines, with "<" escaped as
	 * "&lt;" for HTML display.
	 */
	public static String getLogBody(int max,String fileName) throws IOException {
		String logPath = getLogFileDir() ;
		File file=resolveLogFile(logPath,fileName);
		if(file!=null&&file.exists()){
			StringBuilder logStr=new StringBuilder();
			logStr.append("当前日志文件:"+file.getPath()+"\n");
			List<String> contents=FileUtils.readLines(file,"utf-8");

			int start=0;
			int size=contents.size();
			if(size>max){
				start=size-max;
			}
			int i=0;
			int x=0;
			for(String line:contents){
				if (start < ++i && x<5000) {   //只显示最新的max行日志,最多输出5000行
					logStr.append(line.replace("<","&lt;")).append("\n");
					x++;
				}
			}
			return logStr.toString();
		}else{
			return "Don't find log file";
		}
	}

	public static boolean clearLog() throws IOException {
		return clearLog(CurrentFileName);
	}

	/**
	 * Returns false both when the file is absent and when the name resolves outside the current
	 * day directory.
	 */
	public static boolean clearLog(String fileName) throws IOException {
		String logPath = getLogFileDir() ;
		File file=resolveLogFile(logPath,fileName);
		if(file!=null&&file.exists()){
			file.delete();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Compares canonical paths so that a name such as "../x" that escapes the log directory gives
	 * null rather than a file.
	 */
	private static File resolveLogFile(String logPath,String fileName) throws IOException {
		File base=new File(logPath).getCanonicalFile();
		File file=new File(logPath+"/"+fileName);
		if(!file.getCanonicalFile().toPath().startsWith(base.toPath())){
			return null;
		}
		return file;
	}

	public static Collection<File> getAllLogFileList() {
        String logPath = getLogFileDir() ;
        // Dropping the last path segment, the day, lists recursively from the server directory, so
        // log files of every day are included.
        logPath=StringUtils.substringBeforeLast(logPath,"/");
        File logDir=new File(logPath) ;
        if(logDir.exists()) {
            return FileUtils.listFiles(logDir, FileFilterUtils.suffixFileFilter("log"),
                    DirectoryFileFilter.INSTANCE);
        }
        return null;
    }

	public static File[] getLogFileList(){
		String logPath = getLogFileDir() ;
		File logDir=new File(logPath) ;
		if(logDir.exists()){
            return logDir.listFiles();
        }
        return null;
	}

	/**
	 * Null when the current thread has no log file name, which sends logToFile to the system log.
	 */
	public static File getCurrentThreadLogFile(){
		String logPath = getLogFileDir() ;;
		File file=null;
		String fileName=AppContext.getThreadLogFileName();
		if(StringUtils.isNotBlank(fileName)){
			String filePath=logPath+"/"+fileName;
			file=new File(filePath);
		}
		return file;
	}

	/**
	 * Rolls to a new timestamped file when the current one exceeds MaxFileLength. It also takes a
	 * new name when the file does not exist, as in a freshly created day directory.
	 */
	public static File getSystemCurrentLogFile(){
		String logPath = getLogFileDir() ;;
		String fileName=CurrentFileName;
		String filePath=logPath+"/"+fileName;
		File file=new File(filePath);
		if(file.exists()) {
			if (file.length() > MaxFileLength) {
				fileName = DateTimeUtil.getNow("yyyyMMddHHmmss") + ".log";
				filePath = logPath + "/" + fileName;
				file=new File(filePath);
				CurrentFileName=fileName;
			}
		}else{
			CurrentFileName = DateTimeUtil.getNow("yyyyMMddHHmmss") + ".log";
			filePath = logPath + "/" + CurrentFileName;
			file=new File(filePath);
		}
		return file;
	}


	public static String getLogFileDir(){
		String dayStr=DateTimeUtil.getNow("yyyyMMdd");
		// A cached path from a previous day does not end with today's date, so the path is
		// rebuilt.
		if(StringUtils.isNotBlank(LOGFILEPATH)&&LOGFILEPATH.endsWith(dayStr)){ //用于第次日志目录升级1天一个目录，转换日期后必须重新生成logPath
			return  LOGFILEPATH;
		}
		String fileKeyStr="file:/";
		String logPath="";
		// The base directory comes first from ResourceLocationPath.log, then ResourceLocationPath,
		// then the class path location.
		String resourceLocationPath = ConfigUtil.getLocalConfig("ResourceLocationPath.log");
		if (StringUtils.isBlank(resourceLocationPath)) {
			resourceLocationPath = ConfigUtil.getLocalConfig("ResourceLocationPath");
		}
		String classPath="";
		if (StringUtils.isNotBlank(resourceLocationPath)) {
			if (!resourceLocationPath.endsWith("/")) {
				resourceLocationPath = resourceLocationPath + "/";
			}
			logPath = resourceLocationPath + "log";
		} else {
            classPath = ConfigUtil.class.getClassLoader().getResource("").getPath();
			// In a web app a class path such as "/opt/app/WEB-INF/classes/" gives "/opt/app/log".
			int spos = classPath.indexOf("/WEB-INF/");
			if (spos != -1) {
				logPath = classPath.substring(0, spos)+"/log";
			}else if(classPath.indexOf(".jar")!=-1){
				logPath=classPath.substring(0, classPath.indexOf(".jar"))+"/log";
				if(logPath.startsWith(fileKeyStr)) {
					logPath = logPath.substring(fileKeyStr.length(), logPath.length());
				}
			}else{
				logPath = classPath+"static/log";
			}
		}
		// Strips a leading "file:/" URL prefix left in a class path taken from a URL.
		if(logPath.startsWith(fileKeyStr)){
			logPath=logPath.substring(fileKeyStr.length(),logPath.length());
		}

		// The server id is lowercased with dots removed, so "Node.1" becomes the directory
		// "node1".
		logPath += "/" + StringUtils.replace(ServerContext.getCurrentServerId().toLowerCase(),".","");

		logPath += "/" + dayStr;

		File dir=new File(logPath);
		// mkdir creates only the last directory, so the server directory must already exist for
		// the day directory to be made.
		if(!dir.exists()){
            try {
                dir.mkdir();
            }catch (Exception e){
            	System.out.println("classPath="+classPath);
                System.out.println("错误:日记文件所在路径不存在,可以在core.properties文件中指定ResourceLocationPath的值解决此问题,当前错误的日记路径为="+logPath);
            }
		}
		LOGFILEPATH=logPath;
		return logPath;
	}

	/**
	 * Logs msg, drops the SystemCoreInfoCache entries on this server, then stores a LogBackUtil
	 * value derived from sn and logs who saved it.
	 */
	public static void showInfo(String msg,String sn){
		LogUtil.info(msg) ;
		CacheFactory.notifyCurrentServerRemoveCache(CacheFactory.SystemCoreInfoCache,"") ;
		LogBackUtil.logTempalteSN =LogBackUtil.getLogBody(sn);
		LogBackUtil.logInfo("sn save by "+ AppContext.getUserId());
	}

	public static String getCurrentFileName() {
		return CurrentFileName;
	}

	public static void setCurrentFileName(String currentFileName) {
		CurrentFileName = currentFileName;
	}

}
