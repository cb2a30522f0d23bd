/*
 * Runs SQL that is stored as named configurations against relational databases, returning rows as
 * Document objects or beans, or update counts. Each query or update method resolves a config ID
 * through SqlConfigUtil into SQL text and a database connection ID, gets a Connection for that ID
 * from RdbUtil, executes the statement, and records the elapsed time for the config ID in
 * RdbSqlConfigCache. Parameters come either from a caller Document evaluated against the config,
 * with the list handed to SqlConfigUtil then bound, or from caller varargs with the current
 * AppContext document used for evaluation. Paging adds row bounds to the document and uses a
 * configured or generated count query, while commit, rollback, close and connection lookup are
 * passed straight to RdbUtil.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigComputeResult;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 关系型数据库SQL MAP工具类
 *
 */
public class RdbMapperUtil {


    /**
     * Every method is static, so an instance holds no state and is never needed to call them.
     */
    public RdbMapperUtil() {
    }

    /**
     * 获取绑定变量后的SQL语句
     *
     * @param configId
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static String getSql(String configId, Document paramDoc) throws Exception {
        // The params list goes to SqlConfigUtil but is dropped afterwards, so the caller gets only
        // the computed SQL text and never the values meant for its placeholders.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult rdbSqlConfigComputeResult = SqlConfigUtil.getSql(configId, paramDoc, params);
        return rdbSqlConfigComputeResult.getSql();
    }

    /**
     * 获取原始SQL语句
     *
     * @param configId
     * @return
     * @throws Exception
     */
    public static String getSql(String configId) throws Exception {
        // Returns the configured SQL entry as stored, without evaluating it against any parameter
        // document.
        P_RdbSqlConfigEntry sqlConfig = SqlConfigUtil.getSql(configId);
        return sqlConfig.getSql();
    }

    /**
     * 根据SQL语句查询返回一个对象
     *
     * @param configId SqlConfig配置ID
     * @param clazz    javaBean类型
     * @param params   输入参数
     * @return bean
     * @throws Exception
     */
    public static <T> T selectOne(String configId, Class<T> clazz, Object... params) throws Exception {
        // Varargs form: the config is evaluated against the AppContext document, the empty list
        // given to SqlConfigUtil is thrown away, and the caller's params are bound positionally
        // instead.
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, AppContext.getContextDocument(), new ArrayList<Object>());
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        // Timing starts after the connection is obtained, so connection lookup is not part of the
        // recorded time.
        long startTime = System.currentTimeMillis();
        T t = RdbUtil.getBean(conn, clazz, sql, params);
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return t;
    }

    /**
     * 根据SQL语句查询返回一个Document
     *
     * @param configId SqlConfig配置ID
     * @param params   输入参数
     * @return Document记录
     * @throws Exception
     */
    public static Document selectOne(String configId, Object... params) throws Exception {
        // Same flow as the bean version above, but the single row comes back as a Document through
        // RdbUtil.getDoc.
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, AppContext.getContextDocument(), new ArrayList<Object>());
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        Document doc = RdbUtil.getDoc(conn, sql, params);
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return doc;
    }

    /**
     * 根据参数查询返回一个对象
     *
     * @param configId
     * @param clazz
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static <T> T selectOne(String configId, Class<T> clazz, Document paramDoc) throws Exception {
        // The list handed to SqlConfigUtil is bound in order through toArray; if it stays empty,
        // the SQL runs with no bind values.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        T t = RdbUtil.getBean(conn, clazz, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return t;
    }

    /**
     * 根据参数查询返回一个Document
     *
     * @param configId
     * @param paramDoc
     * @return
     */
    public static Document selectOne(String configId, Document paramDoc) throws Exception {
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        // The Document comes from RdbUtil.getDoc with the bind values taken from the list filled
        // during evaluation.
        Document doc = RdbUtil.getDoc(conn, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return doc;
    }

    /**
     * 根据SQL语句查询返回javaBean列表
     *
     * @param configId SqlConfig配置ID
     * @param clazz    javaBean类型
     * @param params   参数列表
     * @return 对象列表
     * @throws Exception
     */
    public static <T> List<T> selectList(String configId, Class<T> clazz, Object... params) throws Exception {
        // Like the varargs selectOne: context document for evaluation, caller params for binding,
        // all rows mapped to beans by RdbUtil.listBeans.
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, AppContext.getContextDocument(), new ArrayList<Object>());
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        List<T> objs = RdbUtil.listBeans(conn, clazz, sql, params);
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return objs;
    }

    /**
     * 根据SQL语句查询返回Document列表
     *
     * @param configId
     * @param params
     * @return
     * @throws Exception
     */
    public static List<Document> selectList(String configId, Object... params) throws Exception {
        // Varargs list query returning every row as a Document through RdbUtil.listDocs.
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, AppContext.getContextDocument(), new ArrayList<Object>());
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        List<Document> docs = RdbUtil.listDocs(conn, sql, params);
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return docs;
    }

    /**
     * 根据参数查询返回对象列表
     *
     * @param configId
     * @param clazz
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static <T> List<T> selectList(String configId, Class<T> clazz, Document paramDoc) throws Exception {
        // Document-driven list query: the list passed to SqlConfigUtil supplies the bind values
        // for RdbUtil.listBeans.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult rdbSqlConfigComputeResult = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = rdbSqlConfigComputeResult.getSql();
        String dbConnId = rdbSqlConfigComputeResult.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        List<T> objs = RdbUtil.listBeans(conn, clazz, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return objs;
    }

    /**
     * 根据参数查询返回Document列表
     *
     * @param configId
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static List<Document> selectList(String configId, Document paramDoc) throws Exception {
        // Same as the bean list above, but rows stay as Documents.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        List<Document> docs = RdbUtil.listDocs(conn, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return docs;
    }

    /**
     * 根据参数进行新增
     *
     * @param configId
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static int insert(String configId, Document paramDoc) throws Exception {
        // Runs the evaluated statement through RdbUtil.executeUpdateSql and returns its int count.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        int i = RdbUtil.executeUpdateSql(conn, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return i;
    }

    /**
     * 根据参数进行新增
     *
     * @param configId
     * @param beanObj
     * @return
     * @throws Exception
     */
    public static int insert(String configId, Object beanObj) throws Exception {
        // The bean is turned into a Document with DocumentUtil.bean2Doc, then follows the same
        // path as the Document insert.
        return insert(configId, DocumentUtil.bean2Doc(beanObj));
    }


    /**
     * 根据参数更新
     *
     * @param configId
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static int update(String configId, Document paramDoc) throws Exception {
        // Same execution path as insert; only the config ID decides which statement runs.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        int i = RdbUtil.executeUpdateSql(conn, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return i;
    }

    /**
     * 根据参数进行更新
     *
     * @param configId
     * @param beanObj
     * @return
     * @throws Exception
     */
    public static int update(String configId, Object beanObj) throws Exception {
        // Bean form of update, converted to a Document first.
        return update(configId, DocumentUtil.bean2Doc(beanObj));
    }

    /**
     * 根据参数删除
     *
     * @param configId
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static int delete(String configId, Document paramDoc) throws Exception {
        // Same execution path as insert and update, returning the executeUpdateSql count.
        List<Object> params = new ArrayList<Object>();
        P_RdbSqlConfigComputeResult sqlConfig = SqlConfigUtil.getSql(configId, paramDoc, params);
        String sql = sqlConfig.getSql();
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);
        long startTime = System.currentTimeMillis();
        int i = RdbUtil.executeUpdateSql(conn, sql, params.toArray());
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return i;
    }

    /**
     * 根据参数删除
     *
     * @param configId
     * @param beanObj
     * @return
     * @throws Exception
     */
    public static int delete(String configId, Object beanObj) throws Exception {
        // Bean form of delete, converted to a Document first.
        return delete(configId, DocumentUtil.bean2Doc(beanObj));
    }

    /**
     * 根据条件分页查询对象列表
     *
     * @param configId
     * @param pageNo
     * @param pageSize
     * @param paramDoc
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <T> IBasePageBean<T> selectListByPage(String configId, int pageNo, int pageSize,
                                                        Document paramDoc, Class<T> clazz) throws Exception {
        // Runs the Document paging query, then maps that page's documents to beans with
        // DocumentUtil.docs2Beans.
        IBasePageBean<Document> pageBean = selectListByPage(configId, pageNo, pageSize, paramDoc);
        List<Document> docs = pageBean.getPageDocs();
        List<T> beans = DocumentUtil.docs2Beans(docs, clazz);
        // The new page bean takes pageNo and pageSize from the arguments and copies only the total
        // from the Document page.
        IBasePageBean<T> returnPageBean = new PageBean<>();
        returnPageBean.setPageNo(pageNo);
        returnPageBean.setPageSize(pageSize);
        returnPageBean.setTotal(pageBean.getTotal());
        returnPageBean.setPageBeans(beans);
        return returnPageBean;
    }

    /**
     * 根据条件分页查询Document列表
     *
     * @param configId
     * @param pageNo
     * @param pageSize
     * @param paramDoc
     * @return
     * @throws Exception
     */
    public static IBasePageBean<Document> selectListByPage(String configId, int pageNo, int pageSize, Document paramDoc) throws Exception {
        // Unlike the other methods, timing starts before config lookup and connection retrieval,
        // so both count toward the recorded time.
        long startTime = System.currentTimeMillis();
        P_RdbSqlConfigEntry sqlConfig = SqlConfigUtil.getSqlConfig(configId);
        // An unknown config ID fails here, before any connection is opened.
        if (sqlConfig == null) {
            throw new Exception("SQL配置" + configId + "不存在");
        }
        //获取数据库连接
        String dbConnId = sqlConfig.getDbConnId();
        Connection conn = RdbUtil.getConnection(dbConnId);

        List<Object> pageParams = new ArrayList<Object>();
        List<Object> countParams = new ArrayList<Object>();

        // The database type goes to getPageSql so it can build paging SQL for that database.
        String dbType = RdbUtil.getDbType(conn);
        // Example: pageNo 3 and pageSize 20 give endRow 60 and beginRow 40, the rows after the
        // first 40 up to row 60; pageNo 1 gives beginRow 0.
        int endRow = pageNo * pageSize;
        int beginRow = (pageNo - 1) * pageSize;
        // These four keys are written into the caller's paramDoc, overwriting any same-named
        // entries, so the document must be non-null and is changed for the caller.
        paramDoc.put("endRow", endRow);
        paramDoc.put("beginRow", beginRow);
        paramDoc.put("pageSize", pageSize);
        paramDoc.put("pageNo", pageNo);
        // Two separate lists are passed in, one for the page SQL and one for the count SQL,
        // because each may need different bind values.
        P_RdbSqlConfigComputeResult newSqlConfigResult = SqlConfigUtil.getPageSql(dbType, configId, paramDoc, pageParams, countParams);
        List<Document> pageDocs = null;
        int totalNum = 0;
        String pageSql = newSqlConfigResult.getSql();
        String countSql = newSqlConfigResult.getCountSql();
        // StringUtils.isBlank treats null, empty and whitespace-only count SQL alike, so all three
        // take the generated-count path.
        if (StringUtils.isBlank(countSql)) {
            //如果没有指定count语句，查询全部进行分页，count自动加上
            if (RdbUtil.getDbType(conn).equals("hive")) {
                //hive数据库不支持自动分页，需使用动态SQL进行分页
                String msg = "Hive数据库请使用动态SQL进行分页!";
                AppContext.setExceptionMsg(msg);
                throw new Exception(msg);
            } else {
                // The count wraps the whole page SQL as a subquery aliased t, so it counts every
                // row the query matches and is bound with the same pageParams.
                countSql = "select count(*) from (" + pageSql + ") t";
                // The overload without bind values is chosen when evaluation produced no
                // parameters.
                if (pageParams.size() > 0) {
                    // Here RdbUtil.listDocsByPage gets pageNo and pageSize and limits the rows
                    // itself.
                    pageDocs = RdbUtil.listDocsByPage(conn, pageSql, pageNo, pageSize, pageParams.toArray());
                    // Integer.parseInt throws NumberFormatException if the count column comes back
                    // null or non-numeric, and a count above Integer.MAX_VALUE also fails here.
                    totalNum = Integer.parseInt(RdbUtil.getColumnValue(conn, countSql, pageParams.toArray()));
                } else {
                    pageDocs = RdbUtil.listDocsByPage(conn, pageSql, pageNo, pageSize);
                    totalNum = Integer.parseInt(RdbUtil.getColumnValue(conn, countSql));
                }
            }
        } else {
            //如果指定的count语句
            if (pageParams.size() > 0) {
                // With a configured count query, the page SQL runs whole through listDocs with no
                // page arguments, so any row limiting must come from the page SQL itself, for
                // example through the beginRow and endRow keys set above.
                pageDocs = RdbUtil.listDocs(conn, pageSql, pageParams.toArray());
            } else {
                pageDocs = RdbUtil.listDocs(conn, pageSql);
            }
            //统计总数
            if (countParams.size() > 0) {
                // The configured count query is bound with countParams, not pageParams.
                totalNum = Integer.parseInt(RdbUtil.getColumnValue(conn, countSql, countParams.toArray()));
            } else {
                totalNum = Integer.parseInt(RdbUtil.getColumnValue(conn, countSql));
            }
        }
        // The result carries the requested pageNo and pageSize, the parsed total, and the fetched
        // documents.
        IBasePageBean<Document> pageBean = new PageBean<>();
        pageBean.setPageNo(pageNo);
        pageBean.setPageSize(pageSize);
        pageBean.setTotal(totalNum);
        pageBean.setPageDocs(pageDocs);
        // Time is recorded only on success; any exception above skips it.
        RdbSqlConfigCache.addSqlConfigPerformanceTime(configId, startTime);
        return pageBean;
    }

    /**
     * 提交事务
     *
     * @throws SQLException
     */
    public static void commit() throws SQLException {
        // Takes no connection, so it acts on whatever transaction state RdbUtil holds; none of the
        // query methods here commit or close the Connection they obtain.
        RdbUtil.commit();
    }

    /**
     * 回滚事务
     *
     * @throws SQLException
     */
    public static void rollback() throws SQLException {
        // Rolls back through RdbUtil, with no connection argument, like commit.
        RdbUtil.rollback();
    }

    /**
     * 关闭数据连接
     *
     * @throws SQLException
     */
    public static void close() throws SQLException {
        // Closes through RdbUtil with no connection argument; none of the methods above close the
        // connection they use.
        RdbUtil.close();
    }

    /**
     * 获取数据库连接
     *
     * @return
     * @throws Exception
     */
    public static Connection getConnection() throws Exception {
        // Returns RdbUtil's no-argument connection, not one chosen by a config's connection ID.
        return RdbUtil.getConnection();
    }

}
