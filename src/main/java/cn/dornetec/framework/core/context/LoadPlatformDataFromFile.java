/*
 * Loads the platform's base JSON data into the in-memory JSON store at startup, choosing the
 * source by how the application runs. load picks one of three sources: a configured folder, an
 * initdata folder beside the jar, or JSON entries packed inside the jar itself.
 * loadDataFromInitData and loadDataFromJarFile each turn every JSON array file into a list of
 * documents and register it with JsonDbUtil under the lowercased file name. process reads a jar
 * entry's stream into one string for the jar path.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.springboot.SpringbootApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.boot.system.ApplicationHome;

public class LoadPlatformDataFromFile {
	public static void load(){
		boolean inJarFlag=false;
		ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
		//获取在容器jar包所在的文件夹路径
		String homePath = home.getSource().getParentFile().toString();
		// The resource path of the classpath root contains ".jar" only when running from a
		// packaged jar, which is how inJarFlag is set.
		String classPath = SpringbootApplication.class.getClassLoader().getResource("").getPath();
		if(classPath.indexOf(".jar")!=-1) {
			inJarFlag=true;
		}
		try {
			if (inJarFlag) {
				// Inside a jar, a configured platform.data.location.path takes precedence over
				// both the initdata folder and the packed data.
				String jarFilePath=ConfigUtil.getLocalConfig("platform.data.location.path");
				if(StringUtils.isNotBlank(jarFilePath)) {
					loadDataFromInitData(jarFilePath);
				}else {
					//先看同级下是否有文件夹initdata
					String filePath=homePath+"/initdata";
					File file= FileUtils.getFile(filePath);
					//文件夹存在，则使用内置到文件夹
					if(file.exists()&&file.isDirectory()) {
						loadDataFromInitData(filePath);
					}
					//文件夹不存在，说明不是使用文件夹内置到模式，而是使用jar包中的Json数据文件。
					else {
						// For a path such as "file:/opt/my+app.jar!/BOOT-INF/classes!/", the slice
						// from the first "/" to the first "!" is "/opt/my+app.jar". Plus signs are
						// escaped to "%2B" first so URLDecoder keeps them as "+" instead of
						// turning them into spaces.
						int spos=classPath.indexOf("/");
						int epos=classPath.indexOf("!");
						jarFilePath=URLDecoder.decode(classPath.substring(spos,epos).replace("+", "%2B"), "UTF-8");
						loadDataFromJarFile(jarFilePath);
					}
				}
			} else {
				String folderPath=ConfigUtil.getLocalConfig("platform.data.location.path");
				// Outside a jar the configured folder is used directly; a blank value is handled
				// inside loadDataFromInitData by falling back to the default export path.
				loadDataFromInitData(folderPath);
			}
		}catch (Exception ex){
			// Any failure stops the loading and is only printed, so startup goes on with whatever
			// tables were already registered.
			ex.printStackTrace();
		}
	}
	/**
	 * 以Jar包方式内置平台基础数据
	 * @param filePath
	 * @throws Exception
	 */
	private static void loadDataFromJarFile(String filePath) throws Exception {
		LogUtil.info("消息：准备从Jar文件中载入平台数据:"+filePath);
		ZipFile jar=new ZipFile(filePath);
		try {
		Enumeration<? extends ZipEntry> enumration =jar.entries();
		while(enumration.hasMoreElements()){
			ZipEntry zipEntry=enumration.nextElement();
			//只处理initdata目录下的JSON文件
			String name=zipEntry.getName();
			// Only entries under BOOT-INF/classes/initdata/ that end in ".json" are read;
			// directories and other resources are skipped.
			if(name.indexOf("BOOT-INF/classes/initdata/")>-1){
				if(name.endsWith(".json")){
					String process = process(jar.getInputStream(zipEntry));
					CopyOnWriteArrayList<Document> docList=new CopyOnWriteArrayList<Document>();
					// An empty entry yields an empty table without calling the JSON parser.
					if(!process.isEmpty()&&!process.equals("")){
						docList.addAll(JsonUtil.jsonArray2docs(process));
					}
					//将数据存储到内存中
					String tableName=name.substring(name.lastIndexOf("/")+1,name.lastIndexOf("."));
					JsonDbUtil.addJsonData(tableName.toLowerCase(),docList,false);
					LogUtil.info("消息:成功读取数据文件:"+name.substring(name.indexOf("/initdata/"))+",数据量为:"+docList.size());
				}
			}
		}
		} finally {
		// Closing in finally releases the jar even when an entry fails to parse.
		jar.close();
		}
	}
	private static void loadDataFromInitData(String dirPath) throws IOException {
		if(StringUtils.isBlank(dirPath)) {
			//配置文件没有相关配置时，使用默认的数据导出路径寻找平台的基础数据。
			dirPath=InitSystemDataUtil.getInitDataExportFilePath();
		}
		LogUtil.info("消息：准备从文件夹中载入平台数据:"+dirPath);
		File initDataDir=new File(dirPath);
		if(initDataDir.exists()) {
			//获取所有平台数据存储子目录
			File[] subDataDirList = initDataDir.listFiles();
			// Only files inside the subfolders of dirPath are read; files lying directly in
			// dirPath are ignored.
			for(File subDirItem:subDataDirList) {
                if(subDirItem.isDirectory()) {
                    //获取子目录中的所有JSON文件
                    File[] fileList=subDirItem.listFiles();
                    for(File fileItem:fileList) {
                        if(!fileItem.getName().endsWith(".json")) continue;
                        String josnStr = FileUtils.readFileToString(fileItem, "utf-8");
                        CopyOnWriteArrayList<Document> docs=new CopyOnWriteArrayList<Document>();
                        docs.addAll(JsonUtil.jsonArray2docs(josnStr));
                        //将数据存储到内存中
                        String tableName=fileItem.getName();
                        // Every JSON file in a subfolder is parsed as a JSON array. The table name
                        // is the part before the first ".json".
                        tableName=tableName.substring(0, tableName.indexOf(".json"));
						// Files of the same table in several group folders are appended, as from the jar.
						JsonDbUtil.addJsonData(tableName.toLowerCase(), docs, false);
                        LogUtil.info("消息:成功读取数据文件:"+tableName+" 数据量为:"+docs.size());
                    }
                }
            }
		} else {
			//文件夹不存在时忽略，不进行数据加载。
			LogUtil.info("未找到本地JSON数据初始化文件:"+InitSystemDataUtil.getInitDataExportFilePath());
		}
	}
    //将流中的数据转为字符串
    private static String process(InputStream input) throws IOException{
    	InputStreamReader isr=new InputStreamReader(input,"UTF-8");
    	BufferedReader reader=new BufferedReader(isr);
    	StringBuffer buf=new StringBuffer();
    	String line;  
    	// readLine drops the line breaks, so the lines are joined with nothing between them; JSON
    	// stays parseable since its strings cannot hold raw line breaks.
    	while((line=reader.readLine())!=null){
    		buf.append(line);
    	}
    	reader.close();
    	return buf.toString();
    }
}
