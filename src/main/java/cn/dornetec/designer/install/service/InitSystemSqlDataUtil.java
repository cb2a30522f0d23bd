/*
 * Fills the platform SQL database with its base data on first start. initInstallTableData runs a
 * marker query, and only when that query throws does it run the DDL in /initsql/mysql.sql and then
 * load the JSON files under initdata into tables named after those files. The files come from the
 * unpacked initdata folder or from inside the running jar. Both loaders pass each file to
 * insertInitDataDocs, which creates the table, fills in missing ids, stores each record's JSON in
 * a jsonBody column and commits once per file on a connection whose auto-commit the loader has
 * turned off.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.LoadPlatformDataFromRdb;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.springboot.SpringbootApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 *  SQL数据库数据初始化工具类
 */
public class InitSystemSqlDataUtil {


    /**
     * 是否已初始化过基础数据标记检测
     * @return 是否已执行过初始化
     */
    private static boolean hadInitDataFlag(){
        // The query's success decides the result, not the count it returns: any exception, such as
        // one from a missing table, yields false, otherwise true.
        String sql = "select count(*) from P_ActionUrlConfig where id='123456'";
        try {
            Connection conn = AppContext.getPlatformConnection();
            // A null connection is only logged; execution still goes on to the query below.
            if(conn==null){
                LogUtil.error(InitSystemSqlDataUtil.class,"错误:平台默认数据源("+AppContext.getPlatformConfigDataSourceId()+")链接失败!");
            }
            RdbUtil.getColumnValue(AppContext.getPlatformConnection(),sql);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * 初始化基础数据表数据(来源于initdata/*.json数据初始化文件)
     */
    public static void initInstallTableData() throws Exception {
        if(hadInitDataFlag()){
            LogUtil.info("是否已初始化数据库表检测结果:数据库表已经初始化过...");
            return;
        }
        LogUtil.info("系统将进行首次启动时的数据包初始化到SQL表中,并将自动创建数据库表.........");
        createRdbDaoTables();
        String classPath = InitSystemSqlDataUtil.class.getClassLoader().getResource("").getPath();
        // A class path containing ".jar" means a packaged jar, read as a zip; otherwise the initdata
        // folder is read. Both write into SQL tables.
        if(classPath.indexOf(".jar")!=-1){
            initDataFromJar(); //从系统Jar包中来进行初始化
        }else {
            initDataFormWar();
        }
    }

    /**
     * 创建rdb包中的Dao按列读写的平台表(classpath:/initsql/mysql.sql), 在导入initdata之前执行,
     * 同名的initdata数据文件随后导入这些表中
     */
    private static void createRdbDaoTables() throws Exception {
        String sqls;
        // try-with-resources closes the classpath stream once the whole script has been read.
        try (InputStream in = InitSystemSqlDataUtil.class.getResourceAsStream("/initsql/mysql.sql")) {
            sqls = IOUtils.toString(in, "utf-8");
        }
        // Statements are split on every semicolon, and blank pieces, such as the text after the
        // final semicolon, are skipped.
        for (String sql : StringUtils.split(sqls, ";")) {
            if (StringUtils.isNotBlank(sql)) {
                RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(), sql);
            }
        }
    }

    /**
     *从WAR文件来对数据库进行初始化
     */
    private static void initDataFormWar() throws Exception{
        Connection conn = AppContext.getPlatformConnection();
        // Auto-commit is turned off so that insertInitDataDocs can commit each file's rows as one
        // unit.
        conn.setAutoCommit(false);
        //initdata目录下2层目录结构（第一层为表分组目录，目录名称无特殊含义；
        //第二层文件的名称为表名称
        File initDataDir = new File(InitSystemDataUtil.getInitDataExportFilePath());
        if (initDataDir.exists()) {
            File[] subDataDirList = initDataDir.listFiles();
            for (File subDirItem : subDataDirList) {
                // Loose files at the first level are ignored; only files inside group folders are
                // read.
                if(!subDirItem.isDirectory()){continue;}
                for (File fileItem : subDirItem.listFiles()) {
                    // Only JSON files are data, as in the jar and MongoDB loaders; the app-data
                    // export keeps its zips in initdata/backup.
                    if(fileItem.getName().indexOf(".json")==-1) continue;
                    LogUtil.info("消息:准备初始化数据文件:"+fileItem.getPath());
                    String josnStr = FileUtils.readFileToString(fileItem, "utf-8");
                    List<Document> docs = JsonUtil.jsonArray2docs(josnStr);
                    String tableName = fileItem.getName();
                    // For example, "P_Foo.json" becomes table "P_Foo".
                    tableName = tableName.substring(0,tableName.indexOf(".json"));
                    insertInitDataDocs(conn,tableName,docs);
                }
            }
        }else {
            LogUtil.info("未找到数据初始化文件:" + InitSystemDataUtil.getInitDataExportFilePath());
        }
    }


    /**
     * 建表并把一个数据文件的记录批量插入表中,文件中的记录一起提交
     */
    private static void insertInitDataDocs(Connection conn,String tableName,List<Document> docs) throws Exception{
        // The table is created before any rows are inserted, so each file's table exists when
        // batchInsert runs.
        LoadPlatformDataFromRdb.createMySqlTable(AppContext.getSystemMongoDbName(),tableName);
        //先创建表，再插入数据
        for(Document doc:docs) {
            String id = DocumentUtil.getDocumentId(doc);
            // Records without an id get a new one here, before jsonBody is built, so the stored
            // JSON includes that id.
            if(StringUtils.isBlank(id)){
                doc.put("id", DocumentUtil.getNewDocumentId());
            }
            // doc2Json is evaluated before the put, so jsonBody holds the record's other fields
            // rather than a copy of itself.
            doc.put("jsonBody", JsonUtil.doc2Json(doc));
        }
        // Rows are inserted in batches of up to 10000, and the commit after them relies on the
        // caller having turned off auto-commit.
        RdbUtil.batchInsert(conn,tableName,docs,10000);
        conn.commit();
    }

    /**
     * 从Jar包中读取初始化数据并写入SQL表
     */
    private static void initDataFromJar() throws Exception{
        String classPath = SpringbootApplication.class.getClassLoader().getResource("").getPath();
        // For example, "file:/app/x.jar!/BOOT-INF/classes!/" gives "/app/x.jar": the text from the
        // first slash up to the first exclamation mark.
        int spos = classPath.indexOf("/");
        int epos = classPath.indexOf("!");
        String jarFilePath = classPath.substring(spos,epos);
        LogUtil.info("消息：准备从Jar文件中初始化平台数据:"+jarFilePath);
        Connection conn = AppContext.getPlatformConnection();
        conn.setAutoCommit(false);
        //使用Zip包使用来初始化所有数据:
        ZipFile jar = new ZipFile(jarFilePath);
        try {
        Enumeration<? extends ZipEntry> enumration = jar.entries();
        while (enumration.hasMoreElements()) {
            ZipEntry zipEntry = enumration.nextElement();
            String fileName = zipEntry.getName();
            // Only entries under BOOT-INF/classes/initdata whose names contain ".json" are loaded,
            // so directory entries and other resources are skipped.
            if(fileName.indexOf("BOOT-INF/classes/initdata")==-1 || fileName.indexOf(".json")==-1){
                continue;
            }
            String jsonStr = readJsonFromZipFile(jar.getInputStream(zipEntry));
            List<Document> docs = JsonUtil.jsonArray2docs(jsonStr);
            // For example, "BOOT-INF/classes/initdata/grp/P_Foo.json" gives table "P_Foo".
            String tableName = fileName.substring(fileName.lastIndexOf("/")+1,fileName.indexOf(".json"));
            insertInitDataDocs(conn,tableName,docs);
            LogUtil.info("消息:共成功插入(" + docs.size() + ")条数据!");
        }
        } finally {
            // The finally block closes the jar even when a file fails to parse or insert.
            jar.close();
        }
    }

    /**
     * Joins the lines without separators, so the line breaks in the file are dropped before the
     * JSON is parsed, and closing the reader also closes the entry's stream.
     */
    private static String  readJsonFromZipFile(InputStream input) throws IOException{
        InputStreamReader isr = new InputStreamReader(input,"UTF-8");
        BufferedReader reader = new BufferedReader(isr);
        StringBuffer buf = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            buf.append(line);
        }
        reader.close();
        return buf.toString();
    }

}
