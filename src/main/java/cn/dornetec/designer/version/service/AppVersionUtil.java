package cn.dornetec.designer.version.service;

import cn.dornetec.designer.version.dao.IAppPackageDao;
import cn.dornetec.designer.version.dao.IAppVersionDao;
import cn.dornetec.designer.version.model.P_AppVersionEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.ZipUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 系统资源升级工具类
 * @className AppVersionUtil
 * @packageName cn.dornetec.designer.version.service
 * @classOrderId AppVersionUtil
 */

public class AppVersionUtil {
    /**
     * DAO instances are looked up once, when the class is initialised, and shared by every static
     * method; VersionReceiver also saves records through versionDao.
     */
    public static IAppVersionDao versionDao = (IAppVersionDao)BeanFactory.getBean(IAppVersionDao.class);

    public static IAppPackageDao packageDao = (IAppPackageDao)BeanFactory.getBean(IAppPackageDao.class);

    public static IApplicationConfigDao appDao=(IApplicationConfigDao)BeanFactory.getBean(IApplicationConfigDao.class);


    /**
     * 根据指定的应用ID删除一个应用
     * @param appId     //应用ID
     * @param packageBakFile  //是否打包备份
     * @throws Exception 异常
     */
    public static void deleteApp(String appId,boolean packageBakFile)throws Exception {
        // Only the app's config entry is removed here; the second argument is passed as false and
        // the packageBakFile flag is not used.
        appDao.deleteByAppId(appId,false);
    }

    /**
     * 从一个应用版本安装文件安装一个应用
     * @param versionFilePath//版本文件路径
     * @param addClassFileFlag//是否添加Class文件
     * @throws Exception 异常
     * @return 0代表失败
     */
    public static int installApp(String versionFilePath,boolean addClassFileFlag) throws Exception {

        // Each install unpacks into a new subdirectory, named with a 12-digit timestamp, under the
        // "installapp" version directory.
        String zipAppDir = AppVersionUtil.getVersionDir("installapp");//应用解压目录路径
        String unZipTempDir = zipAppDir+"/"+ DateTimeUtil.getNow("yyMMddHHmmss");//应用解压临时目录，用完后需要删除
        LogUtil.debug("准备解压到目录:"+unZipTempDir);
        // Counts every row saved to the database, attachment records included; interface records
        // are not counted because they are not saved.
        int docCount=0;//安装文档行数
        File verZipFile = FileUtils.getFile(versionFilePath);

        // A missing version file skips the whole try block and its cleanup, and the method returns
        // 0 at the end.
        if(verZipFile.exists()){
            // The finally block removes the temporary directory on every exit from here: the early
            // returns of 0, the normal return, and any exception.
            try{
        	//解压文件到指定目录
            ZipUtil.unzip(versionFilePath, unZipTempDir,false);

            //读出appId
            String appId="";
            // The app's identity comes from the packaged application config table; without that
            // file nothing is deleted or installed.
            String applicationFilePath=unZipTempDir+"/config/P_ApplicationConfig.json";
            File appFile = FileUtils.getFile(applicationFilePath);
            if(!appFile.exists()){
            	String msg="错误:在版本文件中未找到文件!"+applicationFilePath;
            	LogUtil.info(msg);
            	return 0;
            }
            String jsonData = FileUtils.readFileToString(appFile,"utf-8");
            List<P_ApplicationConfigEntry> appConfigObjs = JsonUtil.jsonArray2BeanArray(jsonData,P_ApplicationConfigEntry.class);
            // An empty config array also gives 0, before the existing app is touched.
            if(appConfigObjs.size()<1)
            	return 0;
            // Only the first entry's appId is used, both for the delete and for the class lookup
            // further down.
            appId=appConfigObjs.get(0).getAppId();

            //把应用从数据库中删除
            AppVersionUtil.deleteApp(appId,false);

            //读出所有config下的json文件列表
            List<Document> attachmentDocs = new ArrayList<Document>();//附件行文档存储记录
            List<Document> interfaceDocs = new ArrayList<Document>();//接口类文档存储记录
            LogUtil.debug("config文件所在目录:"+unZipTempDir+"/config");
            File unZipTempDirObj = FileUtils.getFile(unZipTempDir+"/config");
            if(!unZipTempDirObj.exists())
            {
                LogUtil.debug("目录不存在:"+unZipTempDirObj);
            }
            // A null directory filter means only files directly inside config are read, not
            // subdirectories, and the suffix filter keeps names ending in "json".
            Collection<File> listFiles = FileUtils.listFiles(unZipTempDirObj, FileFilterUtils.suffixFileFilter("json"), null);
            for (File jsonFile : listFiles) {
                String docsJson = FileUtils.readFileToString(jsonFile,"utf-8");
                String fileName = jsonFile.getName();
                // The table name is the text before the first dot, so "P_AppResources.json" is
                // saved into table P_AppResources.
                int spos = fileName.indexOf(".");
                String tableName = fileName.substring(0,spos);//表名
                List<Document> docs = JsonUtil.jsonArray2docs(docsJson);

                //输入到数据库指定表中
                //如果是附件文档行，则后续放入指定的目录中
                if(tableName.equalsIgnoreCase("P_InterfaceClassRecord")){
                    interfaceDocs.addAll(docs);
                    continue;
                }else if(tableName.equalsIgnoreCase("P_AttachmentRecord")){
                    // Attachment records are saved like any other table and are also kept so their
                    // files can be copied.
                    attachmentDocs.addAll(docs);
                }

                for (Document doc : docs) {
                    docCount+=1;
                    packageDao.save(tableName,doc);
                }
            }

            //复制附件
            int attachCount=0;
            for (Document fileDoc : attachmentDocs) {
                String filePath = fileDoc.getString("filePath");
                String baseDirId = fileDoc.getString("baseDirId");
                String dirPath = AttachmentUtil.getAttachmentBaseDir(baseDirId);//获取物理路径
                // The zip stores attachments by bare file name, so "/img/logo/a.png" is looked for
                // as attachments/a.png and written back to base dir + "/img/logo/a.png".
                int spos = filePath.lastIndexOf("/");//找到文件名
                String attachFileName = filePath.substring(spos+1,filePath.length());
                String zipFileFullPath = unZipTempDir+"/attachments/"+attachFileName;//压缩文件的文件路径
                String destFileFullPath  = dirPath+filePath;//存到最终的目标路径
                File srcFile = FileUtils.getFile(zipFileFullPath);
                File destFile = FileUtils.getFile(destFileFullPath);
                // The canonical-path check skips any record whose target would resolve outside its
                // attachment base directory, for example through ".." segments.
                if(!isInsideDir(FileUtils.getFile(dirPath), destFile)){
                    LogUtil.info("错误:附件路径超出附件目录,已跳过:"+filePath);
                    continue;
                }
                // Records whose file is not in the zip are skipped and not counted.
                if(srcFile.exists()){
                    FileUtils.copyFile(srcFile,destFile);
                    attachCount+=1;
                }
            }

            //是否添加Class文件,如果添加则把所有的Class文件复制到原处
            if(addClassFileFlag){
                //获取bean配置和接口配置
                IBeanConfigDao beanConfigDao=(IBeanConfigDao)BeanFactory.getBean(IBeanConfigDao.class);
                // Beans are read after the rows were saved above, so this list holds the bean
                // config just installed for this appId.
                List<P_BeanConfigEntry> beans = beanConfigDao.listBeansByAppId(appId);

                // Interface records are wrapped as bean entries carrying only classPath, so the
                // same loop copies both kinds.
                for (Document doc : interfaceDocs) {
                    P_BeanConfigEntry interObj = new P_BeanConfigEntry();
                    interObj.setClassPath(doc.getString("classPath"));
                    beans.add(interObj);
                }

                for (P_BeanConfigEntry beanObj : beans) {
                    String classPath = beanObj.getClassPath();//路径带包名
                    String classFilePath = ClassLoaderUtil.getClassFilePath(classPath);//类文件路径
                    File classFile = FileUtils.getFile(classFilePath);//复制组件文件
                    // The packaged file is found by simple class name: "a.b.Foo" is read from
                    // class/Foo.class and copied to the path the class loader gives for that
                    // class.
                    int spos = classPath.lastIndexOf(".");//找到文件名
                    String classFileName = classPath.substring(spos+1,classPath.length());//文件名
                    String zipClassFileFullPath = unZipTempDir+"/class/"+classFileName+".class";//原文件的存放路径
                    File zipFile = FileUtils.getFile(zipClassFileFullPath);
                    if(zipFile.exists())//复制文件
                        FileUtils.copyFile(zipFile,classFile);
                }
            }

            LogUtil.debug("成功安装文件数:"+(docCount+attachCount));
            // The result is rows saved plus attachments copied; restored class files are not
            // counted, and a non-zero value means success.
            return docCount+attachCount;
            } finally {
                FileUtils.deleteQuietly(FileUtils.getFile(unZipTempDir));//全部搞定,删除临时目录
            }
        }else{
        	LogUtil.info("错误:要安装的版本文件"+versionFilePath+"不存在!");
        }
        return 0;
    }

    /**
     * 根据指定的应用ID打包一个应用
     * @param appId     //应用ID
     * @param packageDirPath //打包目录
     * @param creatVersionFlag  是否创建安装包
     * @param addClassFileFlag  是否包含class文件
     * @throws Exception 异常
     * @return 创建的版本记录文档,未创建版本时为null
     */
    public static Document packageApp(String appId,String packageDirPath,boolean creatVersionFlag,boolean addClassFileFlag) throws Exception {
        // A blank appId returns null before any directory is created.
        if(StringUtils.isBlank(appId))return null;
        String filesTempDir = "";//存放文件的文件临时目录
        //处理windows服务器上目录路径以/开头的问题
        String os =System.getProperty("os.name").toLowerCase();
        // On Windows a path such as "/D:/pkg" becomes "D:/pkg".
        if(packageDirPath.startsWith("/") && File.separator.equals("\\") && os.contains("windows")){
            packageDirPath = packageDirPath.substring(1,packageDirPath.length());
        }

        // Staging directory: for appId "crm" it is <packageDir>/crmver, removed again once the zip
        // is built.
        filesTempDir = packageDirPath+"/"+appId+"ver";

        //根据appId读取应用信息
        P_ApplicationConfigEntry packageAppObj = appDao.getAppByAppId(appId);
        // An unknown app returns null, also before any directory is created.
        if(packageAppObj==null)return null;

        //创建目录
        File file = FileUtils.getFile(filesTempDir);
        if(!file.exists())file.mkdirs();

        //读出所有表
        String filePath="";
        String dbName = AppContext.getSystemMongoDbName();
        List<Document> tableList = MongoUtil.listAllTables(dbName);//获取所有表
        for (Document tableDoc : tableList) {

            String tableName = tableDoc.getString("tableName");//表名
            // Tables whose names end in "log" or "exception", in any case, are left out of the
            // package.
            if(tableName.toLowerCase().endsWith("log")||tableName.toLowerCase().endsWith("exception"))//日志类行不作转入
                continue;

            //在指定表中读出所有指定appId的行,放入生成的文档中,生成文件路径
            filePath = filesTempDir+"/config/"+tableName+".json";
            List<Document> docs = packageDao.listAllAppDocumentsByTableName(tableName, appId);

            // Tables with no rows for this app get no file, so the installer sees only tables that
            // have data.
            if(docs.size()>0){
                String jsonStr = JsonUtil.docs2Json(docs);
                //生成文件
                FileUtils.write (FileUtils.getFile(filePath),jsonStr,"utf-8");
            }
        }

        //添加本应用所有附件文档记录
        List<Document> attachmentDocs = new ArrayList<Document>();//应用附件记录文档
        // Attachments of the app's resource rows and of its config row are found by each row's
        // document id used as the parent id.
        List<Document> docs = packageDao.listAllAppDocumentsByTableName("P_AppResources", appId);
        for (Document doc : docs) {
            String parentDocId = DocumentUtil.getDocumentId(doc);
            attachmentDocs.addAll(AttachmentUtil.listAllFiles(parentDocId));
        }
        //添加应用logo图标等资源附件文档记录
        docs = packageDao.listAllAppDocumentsByTableName("P_ApplicationConfig", appId);
        for (Document doc : docs) {
            String parentDocId = DocumentUtil.getDocumentId(doc);
            attachmentDocs.addAll(AttachmentUtil.listAllFiles(parentDocId));
        }


        // This file replaces any P_AttachmentRecord.json that the table loop above wrote for this
        // app.
        if(attachmentDocs.size()>0){
            //加入到文件表中
            filePath = filesTempDir+"/config/P_AttachmentRecord.json";
            String jsonStr = JsonUtil.docs2Json(attachmentDocs);
            //生成文件
            FileUtils.write (FileUtils.getFile(filePath),jsonStr,"utf-8");
        }

        //复制附件文件到指定目录
        for (Document doc : attachmentDocs) {
            filePath = doc.getString("filePath");
            String baseDirId = doc.getString("baseDirId");//路径ID
            String basePath = AttachmentUtil.getAttachmentBaseDir(baseDirId);//附件目录
            String srcFileFullPath = basePath+filePath;//源文件路径
            File srcFile = FileUtils.getFile(srcFileFullPath);
            if(srcFile.exists()){
                // Files are flattened to their bare name under attachments/, matching the lookup
                // in installApp.
                int spos = filePath.lastIndexOf("/");//找到文件名
                String newFileName = filePath.substring(spos+1,filePath.length());
                String newFileFullPath = filesTempDir + "/attachments/" + newFileName;//新文件路径
                File destFile = FileUtils.getFile(newFileFullPath);
                FileUtils.copyFile(srcFile,destFile);
            }
        }

        //是否包含Class文件
        if(addClassFileFlag){
            List<Document> interfaceDocs = new ArrayList<Document>();//应用Class记录文档
            //获取bean配置和接口配置
            IBeanConfigDao beanConfigDao=(IBeanConfigDao)BeanFactory.getBean(IBeanConfigDao.class);
            // Each bean's class file is copied, then each interface the class directly implements,
            // found through the loaded class.
            List<P_BeanConfigEntry> beans = beanConfigDao.listBeansByAppId(appId);

            for (P_BeanConfigEntry beanObj : beans) {
                String classPath = beanObj.getClassPath();//类路径
                String classFilePath = ClassLoaderUtil.getClassFilePath(classPath);
                //构造文档
                File srcFile = FileUtils.getFile(classFilePath);
                if(srcFile.exists()){//有类文件
                    // The file name is taken after the last "/" of the class file path, so the
                    // class keeps its simple name plus ".class".
                    int spos = classFilePath.lastIndexOf("/");//找到文件名
                    String newFileName = classFilePath.substring(spos+1,classFilePath.length());
                    String newFileFullPath = filesTempDir+"/class/"+newFileName;//新文件路径
                    File destFile = FileUtils.getFile(newFileFullPath);//复制组件文件
                    FileUtils.copyFile(srcFile,destFile);

                    Class<?> cls=ClassLoaderUtil.loadClass(classPath);//加载Class文件
                    //查找接口文件
                    for(Class<?> inte:cls.getInterfaces()){
                        String intePath = inte.getName();
                        String inteFilePath = ClassLoaderUtil.getClassFilePath(intePath);
                        File srcInteFile = FileUtils.getFile(inteFilePath);
                        if(srcInteFile.exists()){//有类文件
                            spos =inteFilePath.lastIndexOf("/");//找到文件名
                            newFileName = inteFilePath.substring(spos+1,inteFilePath.length());
                            newFileFullPath = filesTempDir+"/class/"+newFileName;//新文件路径
                            destFile = FileUtils.getFile(newFileFullPath);//复制组件文件
                            FileUtils.copyFile(srcInteFile,destFile);

                            //添加到接口记录列表
                            Document doc = new Document();
                            // Interface records keep the full class name, which installApp uses to
                            // work out where the class file goes back.
                            doc.put("classPath", intePath);
                            doc.put("interfaceName", newFileName);//接口名称
                            interfaceDocs.add(doc);
                        }else{
                            //不存在提示信息
                            LogUtil.info("提示:接口Class不存在="+intePath);
                        }
                    }
                }
                else{
                    //不存在提示信息
                    LogUtil.info("提示:类文件不存在="+classFilePath);
                }
            }

            //写入到文件
            if(interfaceDocs.size()>0){
                //加入到文件表中
                filePath = filesTempDir+"/config/P_InterfaceClassRecord.json";
                String jsonStr = JsonUtil.docs2Json(interfaceDocs);
                //生成文件
                FileUtils.write (FileUtils.getFile(filePath),jsonStr,"utf-8");
            }
        }

        //准备压缩文件到包目录下,压缩包名称为appId+时间串
        String versionNo =  DateTimeUtil.getNow("yyyyMMddHHmmss");
        // The same 14-digit timestamp is both the version number and part of the zip name, e.g.
        // crm plus the timestamp plus ".zip".
        String zipFileName = appId+versionNo;//压缩文件名称
        String zipFileFullPath = packageDirPath+"/"+zipFileName+".zip";
        // The zip is written to packageDirPath itself, next to the staging directory.
        ZipUtil.zip(filesTempDir, packageDirPath, zipFileName+".zip");
        LogUtil.info("成功打包一个应用到:"+zipFileFullPath);
        //删除所建目录
        FileUtils.deleteDirectory(file);
        //创建版本
        if(creatVersionFlag){
            //获取文件信息
            file = FileUtils.getFile(zipFileFullPath);
            // Size in whole kilobytes by integer division: a 1536-byte zip is stored as "1".
            String zipSize = String.valueOf(FileUtils.sizeOf(file)/1024);//KB

            //保存或更新到数据库
            P_AppVersionEntry verObj = new P_AppVersionEntry();
            verObj.setAppId(appId);//应用ID
            verObj.setFileName(zipFileName+".zip");//文件名称
            verObj.setPackageAppName(packageAppObj.getAppName());//应用名称
            verObj.setPackageAppId(packageAppObj.getAppId());//应用id
            verObj.setVersionNo(versionNo);//版本
            verObj.setFileSize(zipSize);//文件大小KB
            // The saved version document is returned; without creatVersionFlag the zip is still
            // written but the result is null.
            return versionDao.save(verObj);
        }
        else
            return null;
    }

    /**
     * 判断文件是否位于指定目录之内
     * @param baseDir 基础目录
     * @param file 文件
     * @return true代表位于目录内
     * @throws IOException 异常
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links before the comparison.
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/attic/x from matching base
        // /data/att; the base directory itself does not count as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * 获取版本路径
     * @param appId 应用ID
     * @throws Exception 异常
     */
    public static String getVersionDir(String appId)throws Exception{
    	// The path is <attachment base>/appversion/<appId>, with a leading "/" added when it lacks
    	// one.
    	String folder = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH)+"/appversion/"+appId;
    	if(folder.startsWith("/"))
    		return folder;
    	else
    		return "/"+folder;
    }
}
