/*
 * Reads table, column, primary-key, stored-procedure and product-type metadata from a JDBC
 * connection through DatabaseMetaData and returns it as BSON Document objects. The table, column
 * and procedure lookups resolve a schema with getSchemaByConn when none is given. On Oracle that
 * schema comes from the data source configuration or from a "schema.table" prefix, and the table
 * name is then normalized before the driver is queried. listColumnsMetaMapByTableName joins
 * getPrimaryKeysInfo with the column query into a map keyed by upper-case column id, stores it in
 * the cache region named by cacheKey, and isAutoIncrementField and isAutoInsertField read that
 * map. getColumnTypeName gives lower-case type names for the list form, and getDatabaseProductName
 * classifies the connection by configured and built-in substrings.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * @类名: RdbMetaDataUtil
 * @描述: 关系数据库元数据工具类
 */
public class RdbMetaDataUtil {
    /**
     * Cache region that holds the column maps. Entries within it are keyed by the per-table key
     * built in listColumnsMetaMapByTableName, which declares a local variable of the same name.
     */
    private static String cacheKey = CacheFactory.RdbTableMetaColumnsCache;

    /**
     * Stores a column map under the given entry key in the cacheKey region. It is called only
     * after the whole map has been read without error.
     */
    private static void putTableMetaCache(String tableKey, HashMap<String, Document> tableInfo) throws Exception {
        CacheFactory.put(cacheKey, tableKey, tableInfo);
    }

    /**
     * Returns null whenever the setting "rdb.tablemeta.cache.stop" is "true", which is also its
     * default. So unless that setting is changed, every call reloads metadata from the driver,
     * even though putTableMetaCache still writes the entry.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Document> getTableMetaCache(String tableKey) throws Exception {
        String stop = ConfigUtil.getConfig("rdb.tablemeta.cache.stop", "true");
        if (stop.equals("true")) {
            return null;
        }
        return (HashMap<String, Document>) CacheFactory.get(cacheKey, tableKey);
    }

    /**
     * Upper-cases the name and keeps only the part after the first dot, so "hr.emp" becomes "EMP".
     * Oracle stores unquoted identifiers in upper case, and DatabaseMetaData matches names
     * exactly.
     */
    private static String getOracleTableName(String tableName) throws Exception {
        tableName = tableName.toUpperCase();
        if (tableName.indexOf(".") != -1) {
            tableName = StringUtils.substringAfter(tableName, ".");
        }
        return tableName;
    }

    /**
     * @param conn      数据库
     * @param tableName 表名
     * @return dbUserName
     * @throws Exception
     * @方法名: getSchemaByConn
     * @描述: 获取数据库用户的方案(架构)
     * @返回类型: String
     */
    private static String getSchemaByConn(Connection conn, String tableName) throws Exception {
        String schemaUserId = "";
        // The "oracle" check here ignores case. A null return means no schema filter in the
        // DatabaseMetaData calls that follow.
        if (RdbUtil.getDbType(conn).equalsIgnoreCase("oracle")) {
            // This branch is taken when the name is blank or has no dot. The schema then comes
            // from the data source configuration that AppContext maps to this connection, and it
            // is null when the DAO bean or the config record is missing.
            if (!StringUtils.isNotBlank(tableName) || tableName.indexOf(".") == -1) {
                String configId = AppContext.getDatasourceConfigIdByConn(conn);
                IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
                if (dataSourceConfigDao == null) {
                    return null;
                }
                //p_datasourceconfig中获取内部数据库用户名
                P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(configId);
                if (dataSourceConfig == null) {
                    return null;
                }
                String userId = dataSourceConfig.getUserId();
                schemaUserId = dataSourceConfig.getSchemaUserId();
                if (StringUtils.isNotBlank(schemaUserId)) {
                    userId = schemaUserId;
                }
                // A non-blank schemaUserId overrides the login userId, so tables owned by another
                // user can be read. Upper-casing matches how Oracle stores user names.
                return userId.toUpperCase();
            } else {
                //自定义SQL中获取用户名，格式UserName.Table
                schemaUserId = StringUtils.substringBefore(tableName, ".");
                return schemaUserId.toUpperCase();
            }
        } else {
            // Catching Throwable also covers Errors, such as a driver that does not implement
            // getSchema. In that case null is returned, and the metadata calls then apply no
            // schema filter.
            try {
                schemaUserId = conn.getSchema();
                return schemaUserId;
            } catch (Throwable e) {
                return null;
            }
        }

    }

    /**
     * @param conn 数据库
     * @return
     * @throws Exception
     * @方法名: getProcedures
     * @描述: 读取存储过程
     */
    public static List<Document> getProcedures(Connection conn) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        String schemaUserId = getSchemaByConn(conn, "");
        //获取存储过程的参数列定义
        DatabaseMetaData meta = conn.getMetaData();
        // The "%" patterns match every procedure and every parameter column. The list therefore
        // holds one Document per parameter or result column, not one per procedure, each converted
        // by RdbUtil.resultSet2Doc.
        ResultSet rs = meta.getProcedureColumns(conn.getCatalog(), schemaUserId, "%", "%");
        try {
            while (rs.next()) {
                Document doc = RdbUtil.resultSet2Doc(rs);
                docs.add(doc);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return docs;
    }

    /**
     * @param conn      数据库
     * @param tableName 表名
     * @return
     * @throws Exception
     * @方法名: getPrimaryKeysInfo
     * @描述: 读取主键信息
     */
    public static List<Document> getPrimaryKeysInfo(Connection conn, String catalog, String tableName, String schemaUserId) throws Exception {
        ResultSet rs = null;
        DatabaseMetaData dbmd = conn.getMetaData();
        List<Document> docs = new ArrayList<Document>();
        // Callers that already know the schema, such as listColumnsMetaMapByTableName, pass it in
        // so it is not resolved twice.
        if (StringUtils.isBlank(schemaUserId)) {
            schemaUserId = getSchemaByConn(conn, tableName);
        }
        // Unlike getSchemaByConn, this test is an exact, case-sensitive match on "oracle".
        if (RdbUtil.getDbType(conn).equals("oracle")) {
            tableName = getOracleTableName(tableName);
        }

        try {
            // A catalog passed in by the caller wins. For example, a "db.p_xxx" name was already
            // split into catalog "db" by the column methods.
            if (StringUtils.isBlank(catalog)) {
                catalog = conn.getCatalog();
            }
            rs = dbmd.getPrimaryKeys(catalog, schemaUserId, tableName);
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                short keySeq = rs.getShort("KEY_SEQ");
                String pkName = rs.getString("PK_NAME");
                Document doc = new Document();
                doc.put("colId", columnName);
                doc.put("pkName", pkName);
                doc.put("keySeq", keySeq);
                docs.add(doc);
            }
            return docs;
        } catch (Exception e) {
            LogUtil.info("此数据库驱动不支持读取表结构的主键!" + e.getMessage());
            return docs;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * @param conn 数据库
     * @return
     * @throws Exception
     * @方法名: listAllTables
     * @描述: 读取所有的数据库表
     */
    public static List<Document> listAllTables(Connection conn, String schemaUserId) throws Exception {
        String dbType = RdbUtil.getDbType(conn);
        List<Document> tableList = new ArrayList<Document>();
        //获取数据库连接中的所有表定义
        DatabaseMetaData meta = conn.getMetaData();
        // Only tables and views are requested. A failure in getTables itself happens outside the
        // try below and propagates to the caller.
        String[] types = {"TABLE", "VIEW"};
        ResultSet rs = null;
        if (StringUtils.isBlank(schemaUserId)) {
            schemaUserId = getSchemaByConn(conn, "");
        }
        String catalog = conn.getCatalog();
        LogUtil.info("准备读取数据库表:Catalog=" + catalog + "=>schemaUserId=" + schemaUserId);
        rs = meta.getTables(catalog, schemaUserId, "%", types);
        try {
            while (rs.next()) {
                Document doc = new Document();
                String tableName = rs.getString("TABLE_NAME");
                String tableType = rs.getString("TABLE_TYPE");
                String remarks = rs.getString("REMARKS");
                //系统表
                if (dbType.equalsIgnoreCase("sqlserver")) {
                    if (tableName.startsWith("xml_schema_") || tableName.startsWith("dm_") || tableName.startsWith("service_")) {
                        continue;
                    }
                }
                doc.put("tableName", tableName);
                // "TABLE" and "VIEW" are replaced with the Chinese labels for table and view. Any
                // other type string is kept unchanged.
                if (tableType.equals("TABLE")) {
                    tableType = "表";
                }
                if (tableType.equals("VIEW")) {
                    tableType = "视图";
                }
                doc.put("tableType", tableType);
                doc.put("remarks", remarks);
                tableList.add(doc);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // Sorting by tableName happens after the ResultSet is closed, so it also applies to
        // partial results.
        DocumentsSortUtil.sort(tableList, true, "tableName");
        return tableList;
    }

    /**
     * @param conn
     * @return 数据源属性类型
     * @throws Exception
     * @方法名: getDatabaseProductName
     * @描述: 读取数据源属性类型
     */
    public static String getDatabaseProductName(Connection conn) throws Exception {
        String productType = "";
        // The product name is lower-cased, so substrings in the configuration and in the built-in
        // list must be lower case to match.
        String connProductName = conn.getMetaData().getDatabaseProductName().toLowerCase();
        String databaseProductName = ConfigUtil.getConfig("DatabaseProductName");
        if (StringUtils.isNotBlank(databaseProductName)) {
            // The setting is a comma-separated list of "substring:type" items, and each item needs
            // a colon for itemArray[1] to exist. With "mydb:mytype", a product named "MyDB Server"
            // gives "mytype"; the first matching item wins.
            String[] databaseProductNameArray = databaseProductName.split(",");
            for (String databaseProductNameItem : databaseProductNameArray) {
                String[] itemArray = databaseProductNameItem.split(":");
                String itemProdctTypeStr = itemArray[0];
                String itemProdctTypeName = itemArray[1];
                if (connProductName.indexOf(itemProdctTypeStr) != -1) {
                    productType = itemProdctTypeName;
                    break;
                }
            }
        }
        // The built-in checks run only when no configured item matched, so configuration can
        // override them.
        if (StringUtils.isBlank(productType)) {
            if (connProductName.indexOf("sql server") != -1) {
                productType = "sqlserver";
            } else if (connProductName.indexOf("mysql") != -1) {
                productType = "mysql";
            } else if (connProductName.indexOf("postgresql") != -1) {
                productType = "postgresql";
            } else if (connProductName.indexOf("oracle") != -1) {
                productType = "oracle";
            } else if (connProductName.indexOf("hive") != -1) {
                productType = "hive";
            } else if (connProductName.indexOf("phoenix") != -1) {
                productType = "hbase";
            } else if (connProductName.indexOf("greenplum") != -1) {
                productType = "greenplum";
            } else if (connProductName.indexOf("clickhouse") != -1) {
                productType = "clickhouse";
            } else if (connProductName.indexOf("hana") != -1 || connProductName.indexOf("hdb") != -1) {
                productType = "hdb";
            } else if (connProductName.indexOf("impala") != -1) {
                productType = "impala";
            } else {
                // An unknown product gets the decimal hashCode of its lower-cased name. The result
                // is therefore never blank, and the log message explains how to map the product by
                // name.
                productType = String.valueOf(connProductName.hashCode());
                LogUtil.info("提示:数据库类型(" + connProductName + ")未知,可以在平台参数配置中的DatabaseProductName中增加一项(" + connProductName + ":" + connProductName + ")项解决此问题!");
            }
        }
        return productType;
    }

    /**
     * @param tableColumnsConfig
     * @param columnId
     * @return
     * @throws Exception
     * @方法名: isAutoIncrementField
     * @描述: 是否自增长字段
     */
    public static boolean isAutoIncrementField(HashMap<String, Document> tableColumnsConfig, String columnId) throws Exception {
        boolean isAutoIncrementFieldFlag = false;
        // The lookup uses columnId exactly as given. Maps from listColumnsMetaMapByTableName are
        // keyed in upper case, and an absent column yields false.
        Document doc = tableColumnsConfig.get(columnId);
        if (doc != null) {
            String autoStr = doc.getString("autoIncrement");
            // The value is "NO" unless the driver reported IS_AUTOINCREMENT, so "YES" in any
            // letter case marks the column.
            if (autoStr.equalsIgnoreCase("YES")) {
                isAutoIncrementFieldFlag = true;
            }
        }
        return isAutoIncrementFieldFlag;
    }

    /**
     * @param tableColumnsConfig
     * @param columnId
     * @return
     * @throws Exception
     * @方法名: isAutoInsertField
     * @描述: 是否自动插入字段(BINARY类型且长度为8)
     */
    public static boolean isAutoInsertField(HashMap<String, Document> tableColumnsConfig, String columnId) throws Exception {
        boolean isAutoInsertFieldFlag = false;
        // colType must be the raw int code, as stored by listColumnsMetaMapByTableName.
        // listColumnsMetaInfoByTableName stores a type-name string instead.
        Document doc = tableColumnsConfig.get(columnId);
        if (doc != null) {
            int colType = doc.getInteger("colType");
            int colLength = doc.getInteger("colLength");
            // -2 is java.sql.Types.BINARY, so this matches BINARY(8) columns.
            if (colType == -2 && colLength == 8) {
                isAutoInsertFieldFlag = true;
            }
        }
        return isAutoInsertFieldFlag;
    }

    /**
     * @param conn      数据库
     * @param tableName 表名
     * @return
     * @throws Exception
     * @方法名: getAllColumnsNameByTable
     * @描述: 获取某个表中的所有字段
     */
    public static List<String> getAllColumnsNameByTable(Connection conn, String tableName) throws Exception {
        List<String> columnsNames = new ArrayList<String>();
        ResultSet rs = null;
        try {
            // The schema is resolved from the raw name, before the name is normalized, so an
            // Oracle "hr.emp" still yields schema "HR".
            String schemaUserId = getSchemaByConn(conn, tableName);
            String dbType = RdbUtil.getDbType(conn);
            String catalog = conn.getCatalog();
            if (dbType.equalsIgnoreCase("oracle")) {
                tableName = getOracleTableName(tableName);
            } else if (tableName.contains(".")) {
                String tmpTableName = StringUtils.substringAfter(tableName, ".");
                String dbName = StringUtils.substringBefore(tableName, ".");
                if (tmpTableName.toLowerCase().startsWith("p_")) {
                    tableName = tmpTableName;
                    catalog = dbName;
                }
            }
            DatabaseMetaData dmd = conn.getMetaData();
            // A null column pattern returns every column of the table, in the order the driver
            // reports them.
            rs = dmd.getColumns(catalog, schemaUserId, tableName, null);
            while (rs.next()) {
                String colId = rs.getString("COLUMN_NAME");
                columnsNames.add(colId);
            }
            return columnsNames;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * @param tableName 表名
     * @return
     * @throws Exception
     * @方法名: listColumnsMetaMapByTableName
     * @描述: 显示表定义信息(带缓存)
     */
    public static HashMap<String, Document> listColumnsMetaMapByTableName(Connection conn, String tableName) throws Exception {
        String schemaUserId = getSchemaByConn(conn, tableName);
        // The entry key concatenates the unnormalized table name, the catalog and the schema. For
        // example, "orders" with catalog "shop" and schema "public" gives "ordersshoppublic", so
        // the same table spelled differently gets separate entries.
        String cacheKey = tableName + conn.getCatalog() + schemaUserId;
        HashMap<String, Document> columnsMap = getTableMetaCache(cacheKey);
        if (columnsMap == null) {
            columnsMap = new HashMap<String, Document>();
            ResultSet rs = null;
            try {
                String catalog = conn.getCatalog();
                String dbType = RdbUtil.getDbType(conn);
                if (dbType.equalsIgnoreCase("oracle")) {
                    tableName = getOracleTableName(tableName);
                } else {
                    if (tableName.contains(".")) {
                        String tmpTableName = StringUtils.substringAfter(tableName, ".");
                        String dbName = StringUtils.substringBefore(tableName, ".");
                        if (tmpTableName.toLowerCase().startsWith("p_")) {
                            tableName = tmpTableName;
                            catalog = dbName;
                        }
                    }
                }
                // Primary keys are read with the already normalized catalog, table name and
                // schema, so both queries address the same table.
                List<Document> primarykeyDocs = getPrimaryKeysInfo(conn, catalog, tableName, schemaUserId);
                List<String> primaryKeys = new ArrayList<String>();
                for (Document priDoc : primarykeyDocs) {
                    primaryKeys.add(priDoc.getString("colId"));
                }
                DatabaseMetaData dmd = conn.getMetaData();
                rs = dmd.getColumns(catalog, schemaUserId, tableName, null);
                while (rs.next()) {
                    Document doc = new Document();
                    String colId = rs.getString("COLUMN_NAME");
                    int dataType = rs.getInt("DATA_TYPE");
                    int columnSize = rs.getInt("COLUMN_SIZE");
                    int nullAble = rs.getInt("NULLABLE");
                    // Membership is tested on the column name as the driver returns it, so it
                    // relies on both metadata calls using the same letter case.
                    doc.put("primaryKey", primaryKeys.contains(colId));
                    String autoIncrement = "NO";
                    // Oracle always keeps "NO". Other drivers supply IS_AUTOINCREMENT, and a
                    // driver without that column also leaves "NO" because the exception is
                    // ignored.
                    try {
                        if (dbType.equalsIgnoreCase("oracle")) {

                        } else {
                            autoIncrement = rs.getString("IS_AUTOINCREMENT");
                        }
                    } catch (Exception ee) {

                    }
                    doc.put("colId", colId);
                    doc.put("colType", dataType);
                    doc.put("colLength", columnSize);
                    doc.put("noNull", (nullAble == DatabaseMetaData.columnNoNulls));
                    doc.put("autoIncrement", autoIncrement);
                    // Keys are upper-cased so isAutoIncrementField and isAutoInsertField can be
                    // called with upper-case column ids whatever case the driver uses.
                    columnsMap.put(colId.toUpperCase(), doc);

                }
                // The map is cached even when empty. It is cached only after both queries
                // finished, because an exception skips this line.
                putTableMetaCache(cacheKey, columnsMap);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionUtil.log(e);
                // The cause is printed and logged before a new Exception carrying only its message
                // is thrown, so callers lose the original type and stack.
                throw new Exception(e.getMessage());
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            // An empty map usually means the table name, catalog or schema did not match anything
            // the driver knows.
            if (columnsMap.size() == 0) {
                LogUtil.info("错误:从表" + tableName + "中未获取任何字段配置!");
            }
            return columnsMap;
        } else {
            return columnsMap;
        }
    }

    /**
     * @param conn      数据库
     * @param tableName 表名
     * @return
     * @throws Exception
     * @方法名: listColumnsMetaInfoByTableName
     * @描述: 显示表定义信息
     */
    public static List<Document> listColumnsMetaInfoByTableName(Connection conn, String tableName) throws Exception {
        // This is the uncached counterpart of listColumnsMetaMapByTableName. It returns a list in
        // driver order, keeps colId in its original case, and adds colName and defaultValue.
        List<Document> docs = new ArrayList<Document>();
        String dbType = RdbUtil.getDbType(conn);
        ResultSet rs = null;
        try {
            String catalog = conn.getCatalog();
            String schemaUserId = getSchemaByConn(conn, tableName);
            if (dbType.equalsIgnoreCase("oracle")) {
                tableName = getOracleTableName(tableName);
            } else {
                if (tableName.contains(".")) {
                    String tmpTableName = StringUtils.substringAfter(tableName, ".");
                    String dbName = StringUtils.substringBefore(tableName, ".");
                    if (tmpTableName.toLowerCase().startsWith("p_")) {
                        tableName = tmpTableName;
                        catalog = dbName;
                    }
                }
            }
            List<Document> primarykeyDocs = getPrimaryKeysInfo(conn, catalog, tableName, schemaUserId);
            List<String> primaryKeys = new ArrayList<String>();
            for (Document priDoc : primarykeyDocs) {
                primaryKeys.add(priDoc.getString("colId"));
            }
            DatabaseMetaData dmd = conn.getMetaData();
            rs = dmd.getColumns(catalog, schemaUserId, tableName, null);
            while (rs.next()) {
                Document doc = new Document();
                String colId = rs.getString("COLUMN_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int nullAble = rs.getInt("NULLABLE");
                String colName = rs.getString("REMARKS");
                String defaultValue = rs.getString("COLUMN_DEF");
                // A column without REMARKS shows its own id as its display name.
                if (StringUtils.isBlank(colName)) {
                    colName = colId;
                }
                doc.put("colId", colId);
                doc.put("colName", colName);
                // The type is stored as a lower-case name such as "varchar", not the int code, so
                // isAutoInsertField cannot read these documents.
                doc.put("colType", getColumnTypeName(dataType));
                doc.put("colLength", columnSize);
                doc.put("defaultValue", defaultValue);
                doc.put("noNull", (nullAble == DatabaseMetaData.columnNoNulls));
                doc.put("primaryKey", primaryKeys.contains(colId));
                String autoIncrement = "NO";
                // The same autoIncrement rule as the map form applies: Oracle stays "NO", and a
                // missing driver column is ignored.
                try {
                    if (dbType.equalsIgnoreCase("oracle")) {

                    } else {
                        autoIncrement = rs.getString("IS_AUTOINCREMENT");
                    }
                } catch (Exception ee) {

                }
                doc.put("autoIncrement", autoIncrement);
                docs.add(doc);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw new Exception(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return docs;
    }

    /**
     * @param type
     * @return
     * @描述: 将数据的元数据类型转换成程序使用的数据类型
     */
    public static String getColumnTypeName(int type) {
        // Each case assigns a value, and unlisted codes fall to the default, so the result is
        // never empty.
        String dataType = "";
        switch (type) {
            case Types.BIGINT:
                dataType = "BIGINT";
                break;
            case Types.BINARY:
                dataType = "BINARY";
                break;
            case Types.BIT:
                dataType = "BIT";
                break;
            case Types.CHAR:
                dataType = "CHAR";
                break;
            case Types.DATE:
                dataType = "DATE";
                break;
            case Types.DECIMAL:
                dataType = "DECIMAL";
                break;
            case Types.DOUBLE:
                dataType = "DOUBLE";
                break;
            case Types.FLOAT:
                dataType = "FLOAT";
                break;
            case Types.INTEGER:
                dataType = "INT";
                break;
            case Types.NUMERIC:
                dataType = "NUMERIC";
                break;
            case Types.LONGNVARCHAR:
                dataType = "LONGNVARCHAR";
                break;
            case Types.SMALLINT:
                dataType = "SMALLINT";
                break;
            case Types.CLOB:
                dataType = "CLOB";
                break;
            case Types.BLOB:
                dataType = "BLOB";
                break;
            case Types.SQLXML:
                dataType = "XML";
                break;
            case Types.NCLOB:
                dataType = "NCLOB";
                break;
            // TIME is reported as "date", the same as DATE, and INTEGER becomes "int".
            case Types.TIME:
                dataType = "DATE";
                break;
            case Types.TIMESTAMP:
                dataType = "TIMESTAMP";
                break;
            case Types.VARCHAR:
                dataType = "VARCHAR";
                break;
            case Types.LONGVARCHAR:
                dataType = "LONGVARCHAR";
                break;
            // Codes not listed, such as Types.NVARCHAR or Types.TINYINT, become "string".
            default:
                dataType = "STRING";
        }
        // The upper-case labels are lowered here, so Types.TIMESTAMP returns "timestamp".
        return dataType.toLowerCase();
    }

}
