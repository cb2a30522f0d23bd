/*
 * Mirrors the database tables whose names start with "p_" into the in-memory JSON store. load
 * enumerates the tables on the platform connection and calls loadDataByTableName for each match.
 * That method first creates a missing table with a fixed schema, then reads every row. It uses the
 * parsed jsonBody column as the document when that column is present, and registers the list under
 * the lowercased table name.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 将数据库中以p_开头的平台基础数据表加载到内存中
 */
public class LoadPlatformDataFromRdb {
    private static String JSONBODY="jsonBody";
    /**
     * Exposes the column name that holds a row's JSON document.
     */
    public static String getJSONBODY() {
        return JSONBODY;
    }
    /**
     * Table names are lowercased for the "p_" test only, so "P_Foo" is loaded too (as named, since
     * table names are case-sensitive on some databases), under the key "p_foo".
     */
    public static void load(){
        try{
            //查询所有平台依附的表
            List<Document> tableDocs = RdbMetaDataUtil.listAllTables(AppContext.getPlatformConnection(),"");
            for (Document doc : tableDocs) {
                String tableName=doc.getString("tableName");
                if(tableName.toLowerCase().startsWith("p_")) {
                    // An empty database name is passed; downstream it only appears in log text.
                    LoadPlatformDataFromRdb.loadDataByTableName("",tableName);
                }
            }
        }catch(Exception ex){
            ExceptionUtil.log(ex);
        }
    }
    //根据表名加载平台的基础数据到内存中来
    public static CopyOnWriteArrayList<Document> loadDataByTableName(String dbName, String tableName){
        // 首先判断表是否存在，如果不存在，则尝试创建表
        if(!tableIsExists(dbName,tableName)){
            //尝试创建表
            try{
                createMySqlTable(dbName,tableName);
            }catch(Exception ex){
                LogUtil.info("创建表("+dbName+"."+tableName+")时出错"+ex.getMessage());
            }
        }
        //开始加载数据
        String sql="select * from "+tableName;
        CopyOnWriteArrayList<Document> dataDocs = new CopyOnWriteArrayList<>();
        try{
            List<Document> sqlDocs = RdbUtil.listDocs(AppContext.getPlatformConnection(),sql);
            for(Document sqlDoc:sqlDocs){
                //获取数据体
                String jsonBody=DocumentUtil.getStringIgnoreCase(sqlDoc,JSONBODY);
                // A row with a non-blank jsonBody (column name matched case-insensitively)
                // contributes the parsed JSON; any other row contributes its columns as the query
                // returned them.
                if(StringUtils.isNotBlank(jsonBody)){
                    dataDocs.add(JsonUtil.json2doc(jsonBody));
                }else{
                    dataDocs.add(sqlDoc);
                }
            }
            //加载到内存中，这相当于表就是JSONDB表
            JsonDbUtil.getJsonDataHashMap().put(tableName.toLowerCase(),dataDocs);
            LogUtil.info("消息:成功加载数据库表中的数据:"+tableName+",数据量为:"+dataDocs.size());
        }catch(Exception ex){
            LogUtil.info("消息:加载数据库表中的数据失败:"+tableName+","+ex.getMessage());
            ExceptionUtil.log(ex);
        }
        // On a failure the returned list holds whatever rows were added before it, and it is not
        // registered.
        return dataDocs;
    }
    //判断表是否存在
    private static boolean tableIsExists(String dbName,String tableName){
        String sql="select count(*) from "+tableName;
        try{
            // Only whether the query throws matters; the count itself is ignored.
            RdbUtil.getColumnValue(AppContext.getPlatformConnection(),sql);
            return true;
        }catch(Exception ex){
            LogUtil.info("提示:表不存在:"+tableName+","+ex.getMessage());
            return false;
        }
    }
    /**
     * 创建MySql数据库的基础数据表
     * @param dbName:MySql数据库的名称
     * @param tableName：表名
     * @throws Exception
     */
    public static void createMySqlTable(String dbName,String tableName) throws Exception {
        //创建表
        String sql=""
                +"CREATE TABLE "+tableName+"(\r\n"
                +"  `id` varchar(50) NOT NULL,\r\n"
                +"  `appId` varchar(50) DEFAULT NULL,\r\n"
                +"  `applicationId` varchar(50) DEFAULT NULL,\r\n"
                +"  `creator` varchar(50) DEFAULT NULL,\r\n"
                +"  `createTime` varchar(50) DEFAULT NULL,\r\n"
                +"  `editTime` varchar(50) DEFAULT NULL,\r\n"
                +"  `editor` varchar(50) DEFAULT NULL,\r\n"
                +"  `jsonBody` mediumtext,\r\n"
                +"  PRIMARY KEY (`id`),\r\n"
                +"  UNIQUE KEY `id` (`id`)\r\n"
                +")";
        try {
            // Failures are logged and swallowed here, so callers never see the exception the
            // signature declares.
            RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(), sql);
            LogUtil.info("提示:成功创建一张表"+tableName);
        }catch(Exception ex) {
            LogUtil.info("提示:创建表失败,可能表已经存在:"+tableName);
        }
    }
}
