package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.LoadPlatformDataFromRdb;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.rdb.fieldtypes.DocToStatement;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 数据库操作实用类
 *
 */
public class RdbUtil {
	public static String FIELDBEANID = "FieldDataConverter_";// 转换器命名前缀



	/**
	 * 获取连接 配置表DS_CONFIG的数据源配置
	 * 
	 * @param configId
	 *            连接配置ID 为空则取默认平台配置
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(String configId) throws Exception {
		return AppContext.getConnection(configId.trim());
	}

	/**
	 * 获取平台数据源连接
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection() throws Exception {
		return AppContext.getPlatformConnection();
	}

	/**
	 * 获取新连接 配置表DS_CONFIG的数据源配置
	 * 
	 * @param configId
	 *            连接配置ID 为空则取默认平台配置
	 * @return
	 * @throws Exception
	 */
	public static Connection getNewConnection(String configId)
			throws Exception {
		return AppContext.getNewConnection(configId.trim());
	}

	/**
	 * 切换方案
	 *
	 * @param conn   连接
	 * @param schemaUserId 方案用户
	 * @throws Exception
	 */
	public static void changeSchema(Connection conn, String schemaUserId)
			throws Exception {
		if (StringUtils.isBlank(schemaUserId)) {
			return;
		}
		String dbType = getDbType(conn);
		if (!dbType.equals("oracle")) {
			return;
		}
		Statement stamt = null;
		try {
			stamt = conn.createStatement();
			stamt.execute("ALTER SESSION SET CURRENT_SCHEMA="
					+ schemaUserId.trim());
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw e;
		} finally {
			if (stamt != null) {
				try {
					stamt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 提交
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @throws SQLException
	 */
	public static void commit(Connection conn) throws SQLException {
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/**
	 * 提交
	 *
	 * @throws SQLException
	 */
	public static void commit() throws SQLException {
		HashMap<String, Connection> connMap = AppContext.listAllConnections();
		if (connMap == null) {
			return;
		}
		for (String key : connMap.keySet()) {
			Connection conn = connMap.get(key);
			if (conn == null) {
				continue;
			}
			if (conn.isClosed()) {
				continue;
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		}
	}

	/**
	 * 回滚
	 *
	 * @throws SQLException
	 */
	public static void rollback() throws SQLException {
		HashMap<String, Connection> connMap = AppContext.listAllConnections();
		if (connMap == null) {
			return;
		}
		for (String key : connMap.keySet()) {
			Connection conn = connMap.get(key);
			if (conn == null) {
				continue;
			}
			if (conn.isClosed()) {
				continue;
			}
			conn.rollback();
		}
	}

	/**
	 * 关闭阅读对象
	 * 
	 * @param rs
	 *            结果集
	 * @throws SQLException
     */
	public static void close(ResultSet rs) throws SQLException {
		if (rs != null) {
			Statement stmt = rs.getStatement();
			if (stmt != null) {
				stmt.close();
			}
			rs.close();
		}

	}

	/**
	 * 关闭数据库操作对象
	 * 
	 * @param stmt
	 *            数据库操作对象
	 * @throws SQLException
     */
	public static void close(Statement stmt) throws SQLException {
		if (stmt != null) {
			stmt.close();
		}
	}

	/**
	 * 关闭所有数据库连接
	 *
	 * @throws SQLException
	 */
	public static void close() throws SQLException {
		HashMap<String, Connection> connMap = AppContext.listAllConnections();
		if (connMap == null) {
			return;
		}
		for (String key : connMap.keySet()) {
			Connection conn = connMap.get(key);
			if (conn == null) {
				continue;
			}
			if (conn.isClosed()) {
				continue;
			}
			conn.close();
		}
	}

	/**
	 * 关闭连接
	 *
	 * @param conn
	 *            conn连接
	 */
	public static void closeConn(Connection conn) {
		try {
			boolean rollBack = AppContext.getRollBack();
			if (conn == null) {
				return;
			}
			if (conn.isClosed()) {
				return;
			}
			if (rollBack && !conn.getAutoCommit()) {
				conn.rollback();
				LogUtil.info("事务提示:回滚所有数据........");
			} else {
				if (!conn.getAutoCommit()) {
					conn.commit();
				} else {
					String dbType = getDbType(conn);
					if (dbType.equalsIgnoreCase("oracle")
							&& !conn.getAutoCommit()) {
						conn.commit();
					}
				}
			}
			if (!conn.getAutoCommit()) {
				conn.setAutoCommit(true);
			}

			LogUtil.debug("关闭数据库连接=" + conn);
			conn.close();
		} catch (Exception e) {
			ExceptionUtil.log(e);
			LogUtil.info("数据库链接关闭时出错 conn=" + conn);
			DbUtils.closeQuietly(conn);
		}
	}



	/**
	 * 获取分页实体类
	 * 
	 * @param <T>
	 *            范型
	 * @param clazz
	 *            实体类泛型
	 * @return
     */
	public static <T> IBasePageBean<T> getPageBean(Class<T> clazz) {
		return (IBasePageBean) BeanFactory
				.getBean("PageBean");
	}

	/**
	 * 批量保存实体列表
	 * 
	 * @param tableName
	 *            表名
	 * @param objs
	 *            objs实体列表
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBeans(String tableName, List<Object> objs)
			throws Exception {
		int i = 0;
		for (Object obj : objs) {
			i = i + saveBean(getConnection(), tableName, obj);
		}
		return i;
	}

	/**
	 * 批量保存实体列表
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param objs
	 *            objs实体列表
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBeans(Connection conn, String tableName,
			List<Object> objs) throws Exception {
		int i = 0;
		for (Object obj : objs) {
			i = i + saveBean(conn, tableName, obj);
		}
		return i;
	}

	/**
	 * 保存实体对象
	 * 
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            beanobj实体对象
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBean(String tableName, Object beanobj)
			throws Exception {
		return saveBean(getConnection(), tableName, beanobj);
	}

	/**
	 * 保存实体对象
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            beanobj实体对象
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBean(Connection conn, String tableName, Object beanobj)
			throws Exception {
		Class clazz = beanobj.getClass();
		String keyId = BeanUtil.getBeanKeyId(clazz);
		Document doc = DocumentUtil.bean2Doc(beanobj);
		return saveDoc(conn, tableName, doc, keyId);
	}

	/**
	 * 保存实体对象
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyId
	 *            主键ID
	 * @param beanobj
	 *            beanobj实体
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBean(Connection conn, String tableName, String keyId,
			Object beanobj) throws Exception {
		Document doc = DocumentUtil.bean2Doc(beanobj);
		return saveDoc(conn, tableName, doc, keyId);
	}

	/**
	 * 保存实体对象
	 * 
	 * @param tableName
	 *            表名
	 * @param keyId
	 *            主键ID
	 * @param beanobj
	 *            beanobj实体对象
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBean(String tableName, String keyId, Object beanobj)
			throws Exception {
		Document doc = DocumentUtil.bean2Doc(beanobj);
		return saveDoc(getConnection(), tableName, doc, keyId);
	}

	/**
	 * 批量保存实体对象
	 * 
	 * @param tableName
	 *            表名
	 * @param keyId
	 *            主键ID
	 * @param objs
	 *            objs实体列表
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBeans(String tableName, String keyId, List<Object> objs)
			throws Exception {
		List<Document> docs = DocumentUtil.beans2Docs(objs);
		return saveDocs(getConnection(), tableName, docs, keyId);
	}

	/**
	 * 批量保存实体对象
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyId
	 *            主键ID
	 * @param objs
	 *            objs 实体列表
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveBeans(Connection conn, String tableName, String keyId,
			List<Object> objs) throws Exception {
		List<Document> docs = DocumentUtil.beans2Docs(objs);
		return saveDocs(conn, tableName, docs, keyId);
	}

	/**
	 * 批量保存元素信息
	 * 
	 * @param tableName
	 *            表名
	 * @param docs
	 *            Docs 元素对象列表
	 * @param keyIds
	 *            keyIds 主键ID
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveDocs(String tableName, List<Document> docs,
			String keyIds) throws Exception {
		int i = 0;
		for (Document doc : docs) {
			i = i + saveDoc(tableName, doc, keyIds);
		}
		return i;
	}

	/**
	 * 批量保存元素信息
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param docs
	 *            docs元素对象列表
	 * @param keyIds
	 *            主键ID
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveDocs(Connection conn, String tableName,
			List<Document> docs, String keyIds) throws Exception {
		int i = 0;
		for (Document doc : docs) {
			i = i + saveDoc(conn, tableName, doc, keyIds);
		}
		return i;
	}

	/**
	 * 保存元素信息
	 * 
	 * @param tableName
	 *            表名
	 * @param doc
	 *            元素对象
	 * @param keyIds
	 *            主键ID
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveDoc(String tableName, Document doc, String keyIds)
			throws Exception {
		return saveDoc(getConnection(), tableName, doc, keyIds);
	}

	/**
	 * 保存元素信息 根据主键自动判断是新增还是更新
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param doc
	 *            mongo文档对象
	 * @param keyIds
	 *            主键ID
	 * @return 保存后影响的记录行数
	 * @throws Exception
     */
	public static int saveDoc(Connection conn, String tableName, Document doc,
			String keyIds) throws Exception {
		if (StringUtils.isBlank(keyIds)) {
			throw new Exception("主键Keyids不能为空!");
		}
		keyIds = formatSqlValue(keyIds);
		tableName = formatSqlValue(tableName);

		boolean isExistsDocFlag = isExistsDoc(conn, tableName, doc, keyIds);

		if (isExistsDocFlag) {
			return updateDoc(conn, tableName, doc, keyIds);
		} else {
			return insertDoc(conn, tableName, doc);
		}
	}



	/**
	 * 将doc转换为字符串对象 写入CORE_JSONBODY 字段值
	 *
	 * @param doc
	 *            doc mongo文档
	 * @throws Exception
	 */
	public static void doc2jsonBody(Document doc) throws Exception {
		doc.put(LoadPlatformDataFromRdb.getJSONBODY(), JsonUtil.doc2Json(doc));
	}

	/**
	 * 判断键值对是否存在
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param doc
	 *            文档文件
	 * @param keyIds
	 *            kyeIds 主键ID
	 * @return true存在，否则false
	 * @throws Exception
     */
	public static boolean isExistsDoc(Connection conn, String tableName,
			Document doc, String keyIds) throws Exception {
		HashMap<String, Document> tableColumnsConfig = RdbMetaDataUtil
				.listColumnsMetaMapByTableName(conn, tableName);
		return isExistsDoc(conn, tableName, tableColumnsConfig, doc, keyIds);
	}

	/**
	 * 判断键值对是否存在
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param tableColumnsConfig
	 *            列属性列表
	 * @param doc
	 *            文档文件
	 * @param keyIds
	 *            keyIds 主键ID
	 * @return true存在，否则false
	 * @throws Exception
     */
	public static boolean isExistsDoc(Connection conn, String tableName,
			HashMap<String, Document> tableColumnsConfig, Document doc,
			String keyIds) throws Exception {
		if (StringUtils.isBlank(keyIds)) {
			throw new Exception("主键Keyids不能为空!");
		}
		tableName = formatSqlValue(tableName);
		keyIds = formatSqlValue(keyIds);
		StringBuilder sql = new StringBuilder();
		sql.append("select ").append(keyIds).append(" from ").append(tableName)
				.append(" where ");
		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

		List<String> argValueKeyIds = new ArrayList<String>();
		String sqlWhere = getSqlWhereByDocAndKeyIds(conn, upperDoc, keyIds,
				argValueKeyIds);
		List<Object> keyValues = new ArrayList<Object>();
		for (String fdName : argValueKeyIds) {
			keyValues.add(upperDoc.get(fdName));
		}
		sql.append(sqlWhere);
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql.toString(),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			DocToStatement.setDocValueToStatement(argValueKeyIds,
					tableColumnsConfig, upperDoc, pstmt);

			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			LogUtil.info("执行sql语句报错:" + sql);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
			close(pstmt);
		}
		return true;
	}

	/**
	 * 插入doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param doc
	 *            文档文件
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int insertDoc(Connection conn, String tableName, Document doc)
			throws Exception {
		HashMap<String, Document> tableColumnsConfig = RdbMetaDataUtil
				.listColumnsMetaMapByTableName(conn, tableName);
		DocumentUtil.setDocCoreDefaultValue(doc, true);
		return insert(conn, tableName, tableColumnsConfig, doc);
	}



	/**
	 * 更新doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyId
	 *            主键ID
	 * @param doc
	 *            文档文件
	 * @return 影响的记录行数
	 * @throws Exception
     */
	private static int updateDoc(Connection conn, String tableName,
			Document doc, String keyId) throws Exception {
		DocumentUtil.setDocCoreDefaultValue(doc, false);
		int i = 0;
		i = update(conn, tableName, doc, keyId);
		return i;
	}

	/**
	 * 获取列值
	 *
	 * @param sql
	 *            要执行的sql
	 * @param params
	 *            传入参数
	 * @return String值
	 * @throws Exception
     */
	public static String getColumnValue(String sql, Object... params)
			throws Exception {
		return getColumnValue(getConnection(), sql, params);
	}

	/**
	 * 获取列值 获取第一行数据 拼接回传
	 *
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            要执行的sql
	 * @param params
	 *            传入参数
	 * @return String值
	 * @throws Exception
     */
	public static String getColumnValue(Connection conn, String sql,
			Object... params) throws Exception {
		ResultSet rs = null;
		LogUtil.debug(sql);
		try {
			rs = getResultSet(conn, sql, params);
			if (rs.next()) {
				String resultStr = "";
				Document doc = resultSet2Doc(rs);
				for (String fieldId : doc.keySet()) {
					if (StringUtils.isBlank(resultStr)) {
						resultStr = ObjectUtils.toString(doc.get(fieldId));
					} else {
						resultStr = resultStr + "," + ObjectUtils.toString(doc.get(fieldId));
					}
				}
				return resultStr;
			}
		} catch (Exception e) {
			LogUtil.info("执行sql语句报错:" + sql);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		return null;
	}

	/**
	 * 查询是否包含记录
	 *
	 * @param sql
	 *            要执行的sql
	 * @param params
	 *            传入参数
	 * @return true 存在记录，否则false
	 * @throws Exception
	 */

	public static boolean containRecord(String sql, Object... params)
			throws Exception {
		return containRecord(getConnection(), sql, params);
	}

	/**
	 * 查询是否包含记录
	 *
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            要执行的sql
	 * @param params
	 *            传入参数
	 * @return true 存在记录，否则false
	 * @throws Exception
	 */
	public static boolean containRecord(Connection conn, String sql,
			Object... params) throws Exception {
		ResultSet rs = null;
		LogUtil.debug(sql);
		try {
			rs = getResultSet(conn, sql, params);
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			LogUtil.info("执行sql语句报错:" + sql);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		return true;
	}

	/**
	 * 插入实体类
	 * 
	 * @param <T>
	 *            范型
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            beanobj实体对象
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static <T> int insert(String tableName, T beanobj) throws Exception {
		return insert(getConnection(), tableName, beanobj);
	}

	/**
	 * 插入实体类
	 * 
	 * @param <T>
	 *            范型
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            beanobj实体对象
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static <T> int insert(Connection conn, String tableName, T beanobj)
			throws Exception {
		if (beanobj == null) {
			return 0;
		}
		Document doc = DocumentUtil.bean2Doc(beanobj);
		return insert(conn, tableName, null, doc);
	}

	/**
	 * 插入doc
	 * 
	 * @param tableName
	 *            表名
	 * @param doc
	 *            mongo文档
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int insert(String tableName, Document doc) throws Exception {
		return insert(getConnection(), tableName, null, doc);
	}

	/**
	 * 插入doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param tableColumnsConfig
	 *            列属性配置
	 * @param doc
	 *            mongo文档
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int insert(Connection conn, String tableName,
			HashMap<String, Document> tableColumnsConfig, Document doc)
			throws Exception {
		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

		if (tableColumnsConfig == null) {
			tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
		}

		Set<String> docFields = upperDoc.keySet();
		List<String> allDbFieldIdsConfigs = new ArrayList<String>();
		allDbFieldIdsConfigs.addAll(tableColumnsConfig.keySet());
		/*
		 * 剔除字段列表中doc文档中不存在的字段。
		 * 因为自增长字段在配置表中有配置也会存在于字段列表中，这样直接insert会报错
		 */
		Iterator<String> iterator = allDbFieldIdsConfigs.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!docFields.contains(key)
					|| RdbMetaDataUtil.isAutoIncrementField(tableColumnsConfig, key)
					|| RdbMetaDataUtil.isAutoInsertField(tableColumnsConfig, key)) {
				iterator.remove();
			}
		}

		String sql = getInsertSql(conn, tableName, allDbFieldIdsConfigs,
				tableColumnsConfig);

		PreparedStatement pstmt = null;
		int i = 0;
		String debugSql = "";
		if (AppContext.getDebug()) {
			debugSql = formatParamsToSql(sql, allDbFieldIdsConfigs, upperDoc);
			LogUtil.debug("SQL插入语句:" + debugSql);
		}
		try {
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			DocToStatement.setDocValueToStatement(allDbFieldIdsConfigs,
					tableColumnsConfig, upperDoc, pstmt);
			i = pstmt.executeUpdate();
		} catch (Exception e) {
			ExceptionUtil.debug(e);
			if (StringUtils.isBlank(debugSql)) {
				debugSql = formatParamsToSql(sql, allDbFieldIdsConfigs, upperDoc);
			}
			throw new Exception("执行Insert时出错SQL=" + debugSql + " 错误信息:"
					+ e.getMessage());
		} finally {
			org.apache.commons.dbutils.DbUtils.close(pstmt);
		}
		return i;
	}

	/**
	 * 格式化参数到SQL
	 * 
	 * @param sql
	 *            sql
	 * @param fields
	 *            字段列表
	 * @param upperDoc
	 *            mongo文档对象
	 * @return sql字符串
     */
	private static String formatParamsToSql(String sql, List<String> fields,
			Document upperDoc) {
		String paramsStr = "";
		upperDoc = DocumentUtil.documentFieldsToUpperCase(upperDoc);
		for (String fdName : fields) {
			Object fdValue = upperDoc.get(fdName.toUpperCase());
			if (fdValue == null) {
				paramsStr = StringUtils.isBlank(paramsStr) ? fdName + "=>null"
						: paramsStr + ",\n" + fdName + "=>null";
			} else {
				if (StringUtils.isBlank(paramsStr)) {
					paramsStr = fdName + "[" + fdValue.getClass().getSimpleName()
							+ "]=>" + fdValue;
				} else {
					paramsStr = paramsStr + ",\n" + fdName + "["
							+ fdValue.getClass().getSimpleName() + "]=>" + fdValue;
				}
			}
		}
		return sql + "\n传入参数=>" + paramsStr;
	}

	/**
	 * 格式化参数到SQL
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            参数列表
	 * @return sql字符串
     */
	private static String formatParamsToSql(String sql, Object... params) {
		String paramsStr = "";
		for (Object fdValue : params) {
			if (fdValue == null) {
				paramsStr = paramsStr + "\n值:null";
			} else {
				if (StringUtils.isBlank(paramsStr)) {
					paramsStr = "\n类型:" + fdValue.getClass().getSimpleName()
							+ " 值:" + fdValue;
				} else {
					paramsStr = paramsStr + "\n类型:"
							+ fdValue.getClass().getSimpleName() + " 值:"
							+ fdValue;
				}
			}
		}
		return sql + "\n传入参数如下:" + paramsStr;
	}

	/**
	 * 批量Insert
	 * 
	 * @param conn
	 *            数据库库连接
	 * @param tableName
	 *            表名
	 * @param docs
	 *            docs 文档对象
	 * @param commitNum
	 *            到达commitNum时自动提交
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int batchInsert(Connection conn, String tableName,
			List<Document> docs, int commitNum) throws Exception {
		HashMap<String, Document> tableColumnsConfig = RdbMetaDataUtil
				.listColumnsMetaMapByTableName(conn, tableName);
		List<String> allFieldIdsConfigs = new ArrayList<String>(
				tableColumnsConfig.keySet());

		return batchInsert(conn, tableName, docs, commitNum, tableColumnsConfig,
				allFieldIdsConfigs);
	}

	/**
	 * 批量Insert
	 * 
	 * @param conn
	 *            数据库库连接
	 * @param tableName
	 *            表名
	 * @param docs
	 *            docs 文档对象
	 * @param commitNum
	 *            到达commitNum时自动提交
	 * @param tableColumnsConfig
	 *            列属性配置列表
	 * @param allFieldIdsConfigs
	 *            所有字段ID
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int batchInsert(Connection conn, String tableName,
			List<Document> docs, int commitNum,
			HashMap<String, Document> tableColumnsConfig,
			List<String> allFieldIdsConfigs) throws Exception {

		if (tableColumnsConfig == null) {
			tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
		}
		if (allFieldIdsConfigs == null) {
			allFieldIdsConfigs = new ArrayList<String>(
					tableColumnsConfig.keySet());
		}
		String sql = getInsertSql(conn, tableName, allFieldIdsConfigs,
				tableColumnsConfig);
		PreparedStatement pstmt = null;
		int i = 0;
		try {
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			for (Document doc : docs) {
				if (Thread.interrupted()) {
					docs.clear();
					LogUtil.info("线程被强制终止，退出批量更新.....");
					return i;
				}
				i++;
				Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
				DocToStatement.setDocValueToStatement(allFieldIdsConfigs,
						tableColumnsConfig, upperDoc, pstmt);
				pstmt.addBatch();
				if (commitNum > 0) {
					if ((i % commitNum) == 0) {
						pstmt.executeBatch();
						if (!conn.getAutoCommit()) {
							conn.commit();
						}
					}
				}
			}
			pstmt.executeBatch();
			if (commitNum > 0) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw new RuntimeException("执行批量insert时出错SQL=" + sql);
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
		}
		return i;
	}

	/**
	 * 批量Update
	 * 
	 * @param conn
	 *            数据库库连接
	 * @param tableName
	 *            表名
	 * @param docs
	 *            docs 文档对象
	 * @param commitNum
	 *            到达commitNum时自动提交
	 * @param keyIds
	 *            主键ID
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int batchUpdate(Connection conn, String tableName,
			List<Document> docs, int commitNum, String keyIds) throws Exception {
		HashMap<String, Document> tableColumnsConfig = RdbMetaDataUtil
				.listColumnsMetaMapByTableName(conn, tableName);
		List<String> allFieldIdsConfigs = new ArrayList<String>(
				tableColumnsConfig.keySet());
		return batchUpdate(conn, tableName, docs, commitNum, keyIds,
				tableColumnsConfig, allFieldIdsConfigs);
	}

	/**
	 * 批量Update
	 * 
	 * @param conn
	 *            数据库库连接
	 * @param tableName
	 *            表名
	 * @param docs
	 *            doc文档
	 * @param commitNum
	 *            到达commitNum数时自动提交
	 * @param keyIds
	 *            主键ID
	 * @param tableColumnsConfig
	 *            列属性列表
	 * @param allFieldIdsConfigs
	 *            所有字段ID列表
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int batchUpdate(Connection conn, String tableName,
			List<Document> docs, int commitNum, String keyIds,
			HashMap<String, Document> tableColumnsConfig,
			List<String> allFieldIdsConfigs) throws Exception {

		if (tableColumnsConfig == null) {
			tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
		}
		if (allFieldIdsConfigs == null) {
			allFieldIdsConfigs = new ArrayList<String>(
					tableColumnsConfig.keySet());
		}
		List<String> keyIdsList = CommonUtil.splitAsList(keyIds);
		String sql = getUpdateSql(conn, tableName, allFieldIdsConfigs,
				tableColumnsConfig, keyIds);
		PreparedStatement pstmt = null;
		int i = 0;
		try {
			allFieldIdsConfigs.addAll(keyIdsList);
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			for (Document doc : docs) {
				if (Thread.interrupted()) {
					docs.clear();
					LogUtil.info("线程被强制终止，退出批量更新.....");
					return i;
				}
				i++;
				Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
				DocToStatement.setDocValueToStatement(allFieldIdsConfigs,
						tableColumnsConfig, upperDoc, pstmt);
				pstmt.addBatch();
				if (commitNum > 0) {
					if ((i % commitNum) == 0) {
						if (!conn.getAutoCommit()) {
							pstmt.executeBatch();
							conn.commit();
						}
					}
				}
			}
			pstmt.executeBatch();
			if (commitNum > 0) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
		}
		return i;
	}

	/**
	 * 获取更新SQL
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param fields
	 *            字段列表
	 * @param tableColumnsConfig
	 *            列属性列表
	 * @param keyIds
	 *            主键ID
	 * @return sql字符串
	 * @throws Exception
     */
	private static String getUpdateSql(Connection conn, String tableName,
			List<String> fields, HashMap<String, Document> tableColumnsConfig,
			String keyIds) throws Exception {
		StringBuilder sql = new StringBuilder("update ").append(tableName)
				.append(" set ");
		boolean i = false;
		for (String columnName : fields) {
			if (i) {
				sql.append(",");
			}
			columnName = tableColumnsConfig.get(columnName).getString("colId");
			sql.append(columnName).append("=").append("?");
			i = true;
		}
		if (StringUtils.isNotBlank(keyIds)) {
			sql.append(" where ");
		}
		i = false;
		for (String keyId : keyIds.split(",")) {
			if (i) {
				sql.append(" and ");
			}
			sql.append(keyId + "=?");
			i = true;
		}
		return sql.toString();
	}

	/**
	 * 获取插入SQL
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param allInsertFields
	 *            所有插入字段ID列表
	 * @param tableColumnsConfig
	 *            列属性列表
	 * @return sql字符串
	 * @throws Exception
     */
	private static String getInsertSql(Connection conn, String tableName,
			List<String> allInsertFields,
			HashMap<String, Document> tableColumnsConfig) throws Exception {
		StringBuilder sql = new StringBuilder("insert into ")
				.append(tableName).append("(");
		StringBuilder valueStr = new StringBuilder();
		boolean i = false;
		for (String columnName : allInsertFields) {
			if (i) {
				sql.append(",");
				valueStr.append(",");
			}
			columnName = tableColumnsConfig.get(columnName).getString("colId");
			sql.append(columnName);
			valueStr.append("?");
			i = true;
		}
		sql.append(")values(").append(valueStr).append(")");
		LogUtil.debug(sql.toString());
		return sql.toString();
	}

	/**
	 * 更新doc
	 *
	 * @param tableName  表名
	 * @param doc  文档文件
	 * @param keyId 主键ID
	 * @throws Exception
	 */
	public static int update(String tableName, Document doc, String keyId)throws Exception {
		return update(getConnection(), tableName, doc, keyId);
	}

	/**
	 * 获取联合主键Sql Where语句
	 * 
	 * @param conn
	 *            数据库连接
	 * @param doc
	 *            doc文档文件
	 * @param keyIds
	 *            keyIds 主键ID
	 * @param updateKeyIds
	 *            更新的主键ID
	 * @return sql字符串
	 * @throws Exception
     */
	private static String getSqlWhereByDocAndKeyIds(Connection conn,
			Document doc, String keyIds, List<String> updateKeyIds)
			throws Exception {
		String dbType = getDbType(conn);
		StringBuilder sqlWhere = new StringBuilder();
		List<String> unionKeyIdArray = CommonUtil.splitAsList(keyIds);
		int j = 0;
		for (String unKeyId : unionKeyIdArray) {
			if (j > 0) {
				sqlWhere.append(" and ");
			}
			if (doc.get(unKeyId.toUpperCase()) == null
					|| (dbType.equals("oracle") && StringUtils
							.isBlank(DocumentUtil.getString(doc, unKeyId.toUpperCase())))) {
				sqlWhere.append(unKeyId + " is null ");
				// 因为oracle空字符串会被认为是null
			} else {
				updateKeyIds.add(unKeyId.toUpperCase());
				sqlWhere.append(unKeyId + "=?");
			}
			j++;
		}
		return sqlWhere.toString();
	}

	/**
	 * 更新doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param doc
	 *            文档文件
	 * @param keyIds
	 *            主键id
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int update(Connection conn, String tableName, Document doc,
			String keyIds) throws Exception {
		return update(conn, tableName, doc, keyIds, null);

	}

	/**
	 * 更新doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param doc
	 *            mongo文档文件
	 * @param keyIds
	 *            主键id
	 * @param tableColumnsConfig
	 *            列属性列表
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int update(Connection conn, String tableName, Document doc,
			String keyIds, HashMap<String, Document> tableColumnsConfig)
			throws Exception {
		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

		List<String> needUpdateunionKeyIds = new ArrayList<String>();
		String sqlWhere = getSqlWhereByDocAndKeyIds(conn, upperDoc, keyIds,
				needUpdateunionKeyIds);
		if (tableColumnsConfig == null) {
			tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
		}

		Set<String> docFields = upperDoc.keySet();
		List<String> allUpdateFieldIdsConfigs = new ArrayList<String>();
		allUpdateFieldIdsConfigs.addAll(tableColumnsConfig.keySet());
		/*
		 * 剔除字段列表中doc文档中不存在的字段。
		 * 因为自增长字段在配置表中有配置也会存在于字段列表中，这样直接insert会报错
		 */
		Iterator<String> iterator = allUpdateFieldIdsConfigs.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!docFields.contains(key)
					|| needUpdateunionKeyIds.contains(key)
					|| RdbMetaDataUtil.isAutoIncrementField(tableColumnsConfig, key)
					|| RdbMetaDataUtil.isAutoInsertField(tableColumnsConfig, key)) {// 更新条件的字段不能被更新
				iterator.remove();
			}
		}

		StringBuilder sql = new StringBuilder("update ").append(tableName)
				.append(" set ");
		int i = 0;
		for (String columnName : allUpdateFieldIdsConfigs) {
			if (i == 1) {
				sql.append(",");
			}
			String dbFieldName = tableColumnsConfig.get(columnName).getString(
					"colId");
			sql.append(dbFieldName).append("=").append("?");
			i = 1;
		}
		sql.append(" where ").append(sqlWhere);
		allUpdateFieldIdsConfigs.addAll(needUpdateunionKeyIds);
		String debugSql = "";
		if (AppContext.getDebug()) {
			debugSql = formatParamsToSql(sql.toString(),
					allUpdateFieldIdsConfigs, upperDoc);
			LogUtil.debug(debugSql);
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql.toString(),
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			DocToStatement.setDocValueToStatement(allUpdateFieldIdsConfigs,
					tableColumnsConfig, upperDoc, pstmt);

			i = 0;
			i = pstmt.executeUpdate();
			if (AppContext.getDebug()) {
				LogUtil.debug("Update sql执行结果=" + i);
			}
		} catch (Exception e) {
			if (StringUtils.isBlank(debugSql)) {
				debugSql = formatParamsToSql(sql.toString(),
						allUpdateFieldIdsConfigs, upperDoc);
			}
			throw e;
		} finally {
			DbUtils.close(pstmt);
		}
		return i;
	}

	/**
	 * 获取所有实体对象
	 *
	 * @param <T> 范型
	 * @param clazz 实体类class类型
	 * @param tableName 表名
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listAllBeans(Class<T> clazz, String tableName)
			throws Exception {
		return listAllBeans(getConnection(), clazz, tableName);
	}

	/**
	 * 获取所有实体对象
	 *
	 * @param <T> 范型
	 * @param conn 数据库连接
	 * @param clazz 实体类class类型
	 * @param tableName 表名
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listAllBeans(Connection conn, Class<T> clazz,
			String tableName) throws Exception {
		String sql = "select * from " + tableName;
		QueryRunner qr = new QueryRunner();
		return (List<T>) qr.query(conn, sql, new BeanListHandler(clazz));
	}

	/**
	 * 获取所有doc
	 * 
	 * @param tableName
	 *            表名
	 * @return doc记录列表
	 * @throws Exception
     */
	public static List<Document> listAllDocs(String tableName) throws Exception {
		return listAllDocs(getConnection(), tableName, "*", "", "");
	}

	/**
	 * ResultSet转换成Doc
	 * 
	 * @param rs
	 *            结果集
	 * @return doc文档
	 * @throws Exception
     */
	public static Document resultSet2Doc(ResultSet rs) throws Exception {
		Document doc = new Document();
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();

		for (int i = 1; i <= cols; i++) {
			String columnName = rsmd.getColumnLabel(i);
			if (columnName == null || columnName.length() == 0) {
				columnName = rsmd.getColumnName(i);
			}
			int fdType = rsmd.getColumnType(i);
			if (Types.CLOB == fdType || Types.NCLOB == fdType) {
				doc.put(columnName, rs.getString(i));
			} else {
				if (Types.BLOB == fdType) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Blob blob = rs.getBlob(columnName);
					if (blob != null) {
						InputStream ins = blob.getBinaryStream();
						int b = -1;
						while ((b = ins.read()) != -1) {
							baos.write(b);
						}
						doc.put(columnName, baos.toByteArray());
						ins.close();
					} else {
						doc.put(columnName, null);
					}

				} else {
					if (Types.LONGVARBINARY == fdType) {
						byte[] byteArray = rs.getBytes(columnName);
						doc.put(columnName, byteArray);
					} else {
						if (Types.TIMESTAMP == fdType) {
							Timestamp vobj = rs.getTimestamp(i);
							if (vobj != null) {
								int precision = rsmd.getPrecision(i);
								if (precision == 0) {
									precision = 23;
								}

								String timeStr = DateTimeUtil.formatDateTime(
										vobj,
										("yyyy-MM-dd HH:mm:ss:SSSSSSSSSSSSSSSSSSS")
												.substring(0, precision));
								doc.put(columnName, timeStr);
							} else {
								doc.put(columnName, null);
							}
						} else {
							if (Types.DATE == fdType) {
								Date timeObj = rs.getDate(i);// 10位
								// 去掉时间
								if (timeObj != null) {
									String timeStr = DateTimeUtil.formatDateTime(
											timeObj, "yyyy-MM-dd");
									doc.put(columnName, timeStr);
								} else {
									doc.put(columnName, null);
								}
							} else {
								if (Types.DECIMAL == fdType) {
									BigDecimal bgdec = rs.getBigDecimal(i);
									if (bgdec != null) {
										doc.put(columnName, bgdec);
									} else {
										doc.put(columnName, null);
									}
								} else {
									if (Types.NUMERIC == fdType) {
										BigDecimal bgdec = rs.getBigDecimal(i);
										if (bgdec != null) {
											doc.put(columnName, bgdec);
										} else {
											doc.put(columnName, null);
										}
									} else {
										if (Types.BIT == fdType) {
											doc.put(columnName, rs.getInt(i));
										} else {
											doc.put(columnName, rs.getObject(i));
										}
									}
								}
							}
						}
					}

				}
			}
		}
		return doc;
	}

	/**
	 * ResultSet转换成Docs
	 * 
	 * @param rs
	 *            结果集
	 * @return doc文档
	 * @throws Exception
     */
	public static List<Document> resultSet2Docs(ResultSet rs) throws Exception {
		List<Document> listDocs = new ArrayList<Document>();
		while (rs.next()) {
			listDocs.add(resultSet2Doc(rs));
		}
		return listDocs;

	}

	/**
	 * rs转换成doc
	 * 
	 * @param rs
	 *            结果集
	 * @return doc文档
	 * @throws Exception
     */
	public static Document rs2doc(ResultSet rs) throws Exception {
		Document doc = new Document();
		if (rs.next()) {
			doc = resultSet2Doc(rs);
		}
		return doc;
	}

	/**
	 * 获取所有doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param selectFields
	 *            列字段
	 * @param orderById
	 *            排序字段
	 * @param sortDirection
	 *            排序方式（升序或者降序）
	 * @return doc文档列表
	 * @throws Exception
     */
	public static List<Document> listAllDocs(Connection conn, String tableName,
			String selectFields, String orderById, String sortDirection)
			throws Exception {
		if (StringUtils.isBlank(selectFields)) {
			selectFields = "*";
		}
		StringBuilder sql = new StringBuilder().append("select ")
				.append(selectFields).append(" from ").append(tableName);

		if (StringUtils.isNotBlank(orderById)) {
			if (StringUtils.isBlank(sortDirection)) {
				sortDirection = "ASC";
			}
			sql.append(" order by ").append(orderById).append(" ")
					.append(sortDirection);
		}
		if (AppContext.getDebug()) {
			LogUtil.info(sql.toString());
		}

		List<Document> listDocs = null;
		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql.toString());
			listDocs = resultSet2Docs(rs);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw new Exception(e.getMessage());
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		return listDocs;
	}

	/**
	 * 列出实体对象列表
	 * 
	 * @param <T>
	 *            范型
	 * @param clazz
	 *            clazz实体类class类型
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listBeans(Class<T> clazz, String sql,
			Object... params) throws Exception {
		return listBeans(getConnection(), clazz, sql, params);
	}

	/**
	 * 列出实体对象列表
	 * 
	 * @param <T>
	 *            范型
	 * @param conn
	 *            数据库连接
	 * @param clazz
	 *            实体类class类型
	 * @param sql
	 *            sql
	 * @param params
	 *            传入参数
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listBeans(Connection conn, Class<T> clazz,
			String sql, Object... params) throws Exception {
		QueryRunner qr = new QueryRunner();
		return (List<T>) qr.query(conn, sql, new BeanListHandler(clazz),
				params);
	}

	/**
	 * 获取doc列表
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            传入参数
	 * @return doc文档列表
	 * @throws Exception
	 */
	public static List<Document> listDocs(String sql, Object... params)
			throws Exception {

		return listDocs(getConnection(), sql, params);
	}

	/**
	 * 获取doc列表
	 *
	 * @param conn
	 *            数据库连接
	 * @param sql  sql
	 * @param params 传入参数
	 * @return doc文档列表
	 * @throws Exception
     */
	public static List<Document> listDocs(Connection conn, String sql,
			Object... params) throws Exception {
		if (params != null) {
			if (AppContext.getDebug()) {
				LogUtil.debug(sql);
				LogUtil.debug("SQL传入参数:" + StringUtils.join(params, ","));
			}
		}
		List<Document> listDocs = null;
		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql.toString(), params);
			listDocs = resultSet2Docs(rs);
		} catch (Exception e) {
			LogUtil.error(RdbUtil.class,
					"执行SQL时出错:" + formatParamsToSql(sql, params));
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		return listDocs;
	}

	/**
	 * 获取dataSet列表
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sqls
	 *            sql字符串（多条sql用分号分隔）
	 * @return List<Document>键值对列表
	 * @throws Exception
     */
	public List<List<Document>> listDataSet(Connection conn, String sqls)
            throws Exception {
		List<List<Document>> result = new ArrayList<List<Document>>();
		Statement sm = null;
		ResultSet rs = null;
		try {
			sm = conn.createStatement();
			sm.execute(sqls);

			List<Document> docs = null;
			boolean check = true;
			do {
				rs = sm.getResultSet();
				docs = resultSet2Docs(rs);
				result.add(docs);
				if (!sm.getMoreResults()) {
					check = false;
				}
			} while (check);

		} catch (Exception e) {
			LogUtil.error(RdbUtil.class, "执行SQL时出错:" + sqls);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				DbUtils.close(rs);
				DbUtils.close(sm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 通过keyId获取Doc
	 *
	 * @param tableName 表名
	 * @param keyValue 主键值
	 * @param keyId  主键id
	 * @return Doc对象
	 * @throws Exception
     */
	public static Document getDocByKeyId(String tableName, String keyValue,
			String keyId) throws Exception {
		return getDocByKeyId(getConnection(), tableName, "*", keyValue, keyId);
	}

	/**
	 * 通过keyId获取Doc
	 *
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param selectFields 查询字段列表
	 * @param keyValue 主键值
	 * @param keyId 主键id
	 * @return Doc对象
	 * @throws Exception
     */
	public static Document getDocByKeyId(Connection conn, String tableName,
			String selectFields, String keyValue, String keyId) throws Exception {
		StringBuilder sql = new StringBuilder().append("select ")
				.append(selectFields).append(" from ").append(tableName)
				.append(" where ").append(keyId).append("=?");
		LogUtil.debug(sql.toString());

		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql.toString(), keyValue);
			if (!rs.next()) {
				return null;
			}
			return resultSet2Doc(rs);
		} catch (Exception e) {
			LogUtil.info("执行SQL时出错:" + sql.toString() + " 参数:" + keyValue);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
	}

	/**
	 * 获取复合主键的Doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            查询列表
	 * @param doc
	 *            mongo文档文件
	 * @param keyIds
	 *            主键ID
	 * @return doc文档文件
	 * @throws SQLException
     */
	public static Document getDocByKeyIds(Connection conn, String tableName,
			Document doc, String keyIds) throws Exception {
		if (StringUtils.isBlank(keyIds)) {
			throw new Exception("字段keyIds不能为空!");
		}
		keyIds = formatSqlValue(keyIds);
		tableName = formatSqlValue(tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName).append(" where ");
		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

		List<String> argValueKeyIds = new ArrayList<String>();
		String sqlWhere = getSqlWhereByDocAndKeyIds(conn, upperDoc, keyIds,
				argValueKeyIds);
		sql.append(sqlWhere);
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			if (conn == null || conn.isClosed()) {
				return null;
			}
			HashMap<String, Document> tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
			pstmt = conn.prepareStatement(sql.toString(),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			DocToStatement.setDocValueToStatement(argValueKeyIds,
					tableColumnsConfig, upperDoc, pstmt);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return resultSet2Doc(rs);
		} catch (Exception e) {
			LogUtil.info("执行sql语句报错:" + sql);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
			close(pstmt);
		}
	}

	/**
	 * 通过keyIds列出doc列表
	 * 
	 * @param tableName
	 *            表名
	 * @param keyValues
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @return doc列表
	 * @throws Exception
     */
	public static List<Document> listDocsByKeyIds(String tableName,
			String keyValues, String keyId) throws Exception {
		return listDocsByKeyIds(getConnection(), tableName, keyValues, keyId);
	}

	/**
	 * 通过keyIds列出doc列表
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyValues
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @return doc列表
	 * @throws Exception
	 */
	public static List<Document> listDocsByKeyIds(Connection conn,
			String tableName, String keyValues, String keyId) throws Exception {
		if (StringUtils.isBlank(keyId)) {
			LogUtil.info("RdbUtil.listDocsByIds()必须传入keyId参数");
			return null;
		}
		StringBuilder sql = new StringBuilder("select * from ").append(
				tableName).append(" where ");
		String[] idArray = keyValues.split(",");
		Object[] params = new Object[idArray.length];
		for (int i = 0; i < idArray.length; i++) {
			if (i == 0) {
				sql.append(keyId).append("=?");
			} else {
				sql.append(" or ").append(keyId).append("=?");
			}
			params[i] = idArray[i];
		}
		List<Document> listDocs = null;
		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql.toString(), params);
			listDocs = resultSet2Docs(rs);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		return listDocs;
	}

	/**
	 * 通过keyId获取实体
	 * 
	 * @param <T>
	 *            范型
	 * @param tableName
	 *            表名
	 * @param keyValue
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @param clazz
	 *            实体clazz
	 * @return 实体对象
	 * @throws Exception
     */
	public static <T> T getBeanByKeyId(String tableName, String keyValue,
			String keyId, Class<T> clazz) throws Exception {
		return getBeanByKeyId(getConnection(), tableName, keyValue, keyId, clazz);
	}

	/**
	 * 通过keyId获取实体
	 * 
	 * @param <T>
	 *            范型
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyValue
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @param clazz
	 *            实体clazz
	 * @return 实体对象
	 * @throws Exception
     */
	public static <T> T getBeanByKeyId(Connection conn, String tableName,
			String keyValue, String keyId, Class<T> clazz) throws Exception {
		String sql = "select * from " + tableName + " where " + keyId + "=?";
		QueryRunner qr = new QueryRunner();
		return (T) qr.query(conn, sql, new BeanHandler(clazz), keyValue);
	}

	/**
	 * 通过keyIds获取实体
	 * 
	 * @param <T>
	 *            范型
	 * @param tableName
	 *            表名
	 * @param keyValues
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @param clazz
	 *            实体类class
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listBeansByKeyIds(String tableName,
			String keyValues, String keyId, Class<T> clazz) throws Exception {
		return listBeansByKeyIds(getConnection(), tableName, keyValues, keyId,
				clazz);
	}

	/**
	 * 通过keyIds获取实体
	 * 
	 * @param <T>
	 *            范型
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyValues
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @param clazz
	 *            实体类class
	 * @return 实体对象列表
	 * @throws Exception
     */
	public static <T> List<T> listBeansByKeyIds(Connection conn,
			String tableName, String keyValues, String keyId, Class<T> clazz)
			throws Exception {
		StringBuilder sql = new StringBuilder("select * from ").append(
				tableName).append(" where ");
		String[] idArray = keyValues.split(",");
		Object[] params = new Object[idArray.length];
		for (int i = 0; i < idArray.length; i++) {
			if (i == 0) {
				sql.append(keyId).append("=?");
			} else {
				sql.append(" or ").append(keyId).append("=?");
			}
			params[i] = idArray[i];
		}
		QueryRunner qr = new QueryRunner();
		LogUtil.debug(sql.toString());
		return (List<T>) qr.query(conn, sql.toString(),
				new BeanListHandler(clazz), params);
	}

	/**
	 * 通过SQL获取doc
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return doc文档
	 * @throws Exception
     */
	public static Document getDoc(String sql, Object... params)
            throws Exception {
		return getDoc(getConnection(), sql, params);
	}

	/**
	 * 通过SQL获取doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param params
	 *            传入参数
	 * @return doc文档
	 * @throws Exception
     */
	public static Document getDoc(Connection conn, String sql, Object... params)
			throws Exception {
		if (AppContext.getDebug()) {
			LogUtil.debug(formatParamsToSql(sql, params));
		}
		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql, params);
			if (!rs.next()) {
				return null;
			}
			return resultSet2Doc(rs);
		} catch (Exception e) {
			LogUtil.info("执行sql语句报错:" + formatParamsToSql(sql, params));
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
	}

	/**
	 * 将Clob转换为字符串
	 * 
	 * @param clob
	 *            clob字段
	 * @return String字符串
	 * @throws Exception
     */
	public static String clobToString(Clob clob) throws Exception {
		try {
			if (clob == null) {
				return null;
			}

			if (clob.length() == 0) {
				return null;
			}
			Reader is = clob.getCharacterStream();
			BufferedReader br = new BufferedReader(is);
			char[] cbuf = new char[1024];
			int len = br.read(cbuf);
			StringBuffer buffer = new StringBuffer();
			while (len != -1) {
				buffer.append(cbuf, 0, len);
				len = br.read(cbuf);
			}
			return buffer.toString();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 获取实体对象
	 * 
	 * @param <T>
	 *            范型
	 * @param clazz
	 *            实体类class
	 * @param sql
	 *            sql
	 * @param params
	 *            传入参数
	 * @return 实体对象
     */
	public static <T> T getBean(Class<T> clazz, String sql, Object... params)
			throws Exception {
		return getBean(getConnection(), clazz, sql, params);
	}

	/**
	 * 获取实体对象
	 * 
	 * @param <T>
	 *            范型
	 * @param conn
	 *            数据库连接
	 * @param clazz
	 *            实体类class
	 * @param sql
	 *            sql
	 * @param params
	 *            传入参数
	 * @return 实体对象
	 * @throws Exception
     */
	public static <T> T getBean(Connection conn, Class<T> clazz, String sql,
			Object... params) throws Exception {
		QueryRunner qr = new QueryRunner();
		LogUtil.debug(sql);
		return (T) qr.query(conn, sql, new BeanHandler(clazz), params);
	}

	/**
	 * 根据KeyId删除数据
	 * 
	 * @param tableName
	 *            表名
	 * @param keyValue
	 *            主键值
	 * @param keyId
	 *            keyId 主键id
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteByKeyId(String tableName, String keyValue,
			String keyId) throws Exception {
		return deleteByKeyId(getConnection(), tableName, keyValue, keyId);
	}

	/**
	 * 根据KeyId删除数据
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param keyValue
	 *            主键值
	 * @param keyId
	 *            主键id
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteByKeyId(Connection conn, String tableName,
			String keyValue, String keyId) throws Exception {
		String sql = "delete from " + tableName + " where " + keyId + "=?";
		return executeUpdateSql(conn, sql, keyValue);
	}

	/**
	 * 删除所有数据
	 * 
	 * @param tableName
	 *            表名
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteAll(String tableName) throws Exception {
		String sql = "delete from " + tableName;
		return executeUpdateSql(sql);
	}

	/**
	 * 删除所有数据
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteAll(Connection conn, String tableName)
			throws Exception {
		String sql = "delete from " + tableName;
		return executeUpdateSql(conn, sql);
	}

	/**
	 * 删除记录
	 * 
	 * @param tableName
	 *            表名
	 * @param sqlWhere
	 *            sql条件语句
	 * @param params
	 *            传入参数
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteBySqlWhere(String tableName, String sqlWhere,
			Object... params) throws Exception {
		if (!sqlWhere.trim().toLowerCase().startsWith("where")) {
			sqlWhere = " where " + sqlWhere;
		}
		String sql = "delete from " + tableName + sqlWhere;
		return executeUpdateSql(sql, params);
	}

	/**
	 * 删除记录
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param sqlWhere
	 *            sql删除语句
	 * @param params
	 *            传入参数
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteBySqlWhere(Connection conn, String tableName,
			String sqlWhere, Object... params) throws Exception {
		if (!sqlWhere.trim().startsWith("where")) {
			sqlWhere = " where " + sqlWhere;
		}
		String sql = "delete from " + tableName + sqlWhere;
		return executeUpdateSql(conn, sql, params);
	}

	/**
	 * 根据keyIds删除多条记录 用逗号分隔
	 *
	 * @param tableName 表名
	 * @param keyValues 主键值 支持批量，多个keyValue用逗号分隔
	 * @param keyId 主键id 多个keyId如果是同一种类型，也可以直接逗号分隔，否则应该调用deleteByDoc删除
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteByKeyIds(String tableName, String keyValues,
			String keyId) throws Exception {
		return deleteByKeyIds(getConnection(), tableName, keyValues, keyId);
	}

	/**
	 * 根据keyIds删除多条记录 用逗号分隔
	 *
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param keyValues 主键值 支持批量，多个keyValue用逗号分隔
	 * @param keyId 主键id 多个keyId如果是同一种类型，也可以直接逗号分隔，否则应该调用deleteByDoc删除
	 * @return 影响后的记录行数
	 * @throws Exception
	 */
	public static int deleteByKeyIds(Connection conn, String tableName,
			String keyValues, String keyId) throws Exception {
		if (StringUtils.isBlank(keyValues)) {
			return 0;
		}
		StringBuilder sql = new StringBuilder("delete from ").append(tableName)
				.append(" where ");
		Object[] valueArray = keyValues.split(",");
		for (int i = 0; i < valueArray.length; i++) {
			if (i == 0) {
				sql.append(keyId).append("=?");
			} else {
				sql.append(" or ").append(keyId).append("=?");
			}
		}
		return executeUpdateSql(conn, sql.toString(), valueArray);
	}

	/**
	 * 根据keyIds删除多条记录 用逗号分隔
	 *
	 * @param tableName 表名
	 * @param doc 文档文件  doc内容，即历史的查询条件
	 * @param keyIds keyIds 主键ID 多个keyId用逗号分隔
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteByDoc(String tableName, Document doc, String keyIds)
			throws Exception {
		return deleteByDoc(getConnection(), tableName, null, doc, keyIds);
	}

	/**
	 * 根据keyIds删除多条记录 用逗号分隔
	 *
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param doc 文档文件  doc内容，即历史的查询条件
	 * @param keyIds 主键ID 多个keyId用逗号分隔
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int deleteByDoc(Connection conn, String tableName,
			Document doc, String keyIds) throws Exception {
		return deleteByDoc(conn, tableName, null, doc, keyIds);
	}

	/**
	 * 根据keyIds删除多条记录 用逗号分隔
	 *
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param tableColumnsConfig 表字段属性配置
	 * @param doc 文档文件  doc内容，即历史的查询条件
	 * @param keyIds 主键ID 多个keyId用逗号分隔
	 * @return 影响同的记录行数
	 * @throws Exception
     */
	public static int deleteByDoc(Connection conn, String tableName,
			HashMap<String, Document> tableColumnsConfig, Document doc,
			String keyIds) throws Exception {
		if (StringUtils.isBlank(keyIds)) {
			throw new Exception("主键Keyids不能为空!");
		}
		keyIds = formatSqlValue(keyIds);
		tableName = formatSqlValue(tableName);

		if (tableColumnsConfig == null) {
			tableColumnsConfig = RdbMetaDataUtil
					.listColumnsMetaMapByTableName(conn, tableName);
		}
		List<Object> keyValues = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(tableName).append(" where ");
		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

		List<String> argValueKeyIds = new ArrayList<String>();
		String sqlWhere = getSqlWhereByDocAndKeyIds(conn, upperDoc, keyIds,
				argValueKeyIds);
		for (String fdName : argValueKeyIds) {
			keyValues.add(upperDoc.get(fdName));
		}
		sql.append(sqlWhere);
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql.toString(),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			DocToStatement.setDocValueToStatement(argValueKeyIds,
					tableColumnsConfig, upperDoc, pstmt);
			return pstmt.executeUpdate();
		} catch (SQLException ex) {
			LogUtil.info("执行SQL语句时报错:" + sql);
			throw ex;
		} finally {
			RdbUtil.close(pstmt);
		}

	}

	/**
	 * 删除实体对象
	 * 
	 * @param <T>
	 *            范型
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            beanobj 实体对象
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static <T> int deleteByBean(String tableName, T beanobj)
			throws Exception {
		return deleteByBean(getConnection(), tableName, beanobj);
	}

	/**
	 * 删除实体对象
	 * 
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表名
	 * @param beanobj
	 *            实体对象
	 * @return 影响的记录行数
	 * @throws Exception
     */
	public static int deleteByBean(Connection conn, String tableName,
			Object beanobj) throws Exception {
		Class clazz = beanobj.getClass();
		String keyId = BeanUtil.getBeanKeyId(clazz);
		String id = (String) BeanUtil.getPropertyValue(beanobj, keyId);
		return deleteByKeyId(conn, tableName, id, keyId);
	}


	/**
	 * 列出分页实体对象
	 *
	 * @param <T> 范型
	 * @param pageBean 分页Bean
	 * @param clazz clazz实体类class
	 * @param params 传入参数
	 * @throws Exception
	 */
	public static <T> void listBeansByPage(IBasePageBean<T> pageBean,
			Class<T> clazz, Object... params) throws Exception {
		listBeansByPage(getConnection(), pageBean, clazz, params);
	}

	/**
	 * 列出分页实体对象
	 *
	 * @param <T> 范型
	 * @param conn 数据库连接
	 * @param pageBean 分页Bean
	 * @param clazz 实体类class
	 * @param params 传入参数
	 * @throws Exception
	 */
	public static <T> void listBeansByPage(Connection conn,
			IBasePageBean<T> pageBean, Class<T> clazz, Object... params)
			throws Exception {
		listDocsByPage(conn, pageBean, params);
		List<T> listBeans = new ArrayList<T>();
		List<Document> listDoc = pageBean.getPageDocs();
		for (Document doc : listDoc) {
			listBeans.add(DocumentUtil.doc2Bean(doc, clazz));
		}
		pageBean.setPageBeans(listBeans);
		pageBean.setPageDocs(null);
	}

	/**
	 * 列出分页doc
	 *
	 * @param pageBean 分页Bean
	 * @param params 传入参数
	 * @throws Exception
	 */
	public static void listDocsByPage(IBasePageBean<?> pageBean,
			Object... params) throws Exception {
		listDocsByPage(getConnection(), pageBean, params);
	}
	/**
	 * 列出分页doc
	 *
	 * @param conn 数据库连接
	 * @param pageBean 分页Bean
	 * @param params 传入参数
	 * @throws Exception
	 */

	public static void listDocsByPage(Connection conn,
			IBasePageBean<?> pageBean, Object... params) throws Exception {
		final String ROWNUMBER = "RowNumber";
		String dbType = getDbType(conn);

		if (AppContext.getDebug()) {
			LogUtil.info(JsonUtil.bean2Json(pageBean));
		}
		int pageNo = pageBean.getPageNo();
		int pageSize = pageBean.getPageSize();

		int endRow = pageNo * pageSize;
		int beginRow = (pageNo - 1) * pageSize;

		// 获取记录数
		String sql = "select count(*) as TOTALNUM from "
				+ pageBean.getSqlTableName() + " " + pageBean.getSqlWhere();

		String totalNum = getColumnValue(conn, sql, params);
		if (StringUtils.isBlank(totalNum)) {
			totalNum = "0";
		}
		int totalRecords = Integer.parseInt(totalNum);
		if (StringUtils.isBlank(pageBean.getSqlFields())) {
			pageBean.setSqlFields("*");
		}
		if (pageBean.getSqlFields().equals("*")) {
			if (dbType.equals("oracle")) {
				pageBean.setSqlFields("a.*");
			} else {
				if (dbType.equals("sqlserver")) {
					pageBean.setSqlFields("t.*");
				}
			}
		}
		sql = ConfigUtil.getConfig("ConnUtil.listDocsByPage." + dbType);
		if (StringUtils.isBlank(sql)) {
			String msg = "根据数据库类型"
					+ dbType
					+ "没有找到相应的SQL分页方法,请在平台参数配置中配置ConnUtil.listDocsByPage."
					+ dbType + "的分页SQL语句";
			LogUtil.info(msg);
			throw new Exception(msg);
		} else {
			if (dbType.equals("sqlserver")) {
				// 分页SQL不含offset时起始行需要+1
				if (!sql.toLowerCase().contains(" offset ")) {
					beginRow = beginRow + 1;
				}
			}
		}
		sql = sql.replace("{fieldList}", pageBean.getSqlFields())
				.replace("{tableName}", pageBean.getSqlTableName())
				.replace("{whereSql}", pageBean.getSqlWhere())
				.replace("{orderByStr}", pageBean.getSqlOrderby())
				.replace("{endRow}", String.valueOf(endRow))
				.replace("{beginRow}", String.valueOf(beginRow))
				.replace("{pageSize}", String.valueOf(pageSize));

		if (AppContext.getDebug()) {
			LogUtil.info(sql);
		}
		List<Document> listDocs = null;
		ResultSet rs = null;
		try {
			rs = getResultSet(conn, sql.toString(), params);
			listDocs = resultSet2Docs(rs);
			for (Document doc : listDocs) {
				doc.remove(ROWNUMBER);
			}
		} catch (Exception e) {
			LogUtil.info("分页查询语句出错:" + sql);
			throw e;
		} finally {
			if (rs != null) {
				close(rs);
			}
		}
		pageBean.setTotal(totalRecords);
		pageBean.setPageDocs(listDocs);
	}

	/**
	 * 列出分页doc
	 * 
	 * @param sql
	 *            sql
	 * @param pageNo
	 *            页码
	 * @param pageSize
	 *            每页记录数
	 * @param params
	 *            传入参数
	 * @return doc列表
	 * @throws Exception
     */
	public static List<Document> listDocsByPage(String sql, int pageNo,
			int pageSize, Object... params) throws Exception {
		return listDocsByPage(getConnection(), sql, pageNo, pageSize, params);
	}

	/**
	 * 列出分页doc
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param pageNo
	 *            页码
	 * @param pageSize
	 *            每页记录数
	 * @param params
	 *            传入参数
	 * @return doc列表
	 * @throws Exception
     */
	public static List<Document> listDocsByPage(Connection conn, String sql,
			int pageNo, int pageSize, Object... params) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int i = 1;
			for (Object p : params) {
				pstmt.setObject(i, p);
				i++;
			}

			if (pageNo < 1) {
				pageNo = 1;
			}
			int maxCount = pageNo * pageSize;
			int startNo = (pageNo - 1) * pageSize;
			pstmt.setMaxRows(maxCount);

			rs = pstmt.executeQuery();
			if (startNo < 1) {
				rs.absolute(1);
				rs.previous();
			} else {
				rs.absolute(startNo);
			}

			docs = resultSet2Docs(rs);

		} catch (Exception e) {
			e.printStackTrace();
			if (AppContext.getDebug()) {
				ExceptionUtil.log(e);
			}
			LogUtil.info("SQL执行出错:" + formatParamsToSql(sql, params)
					+ ",当前页:" + pageNo + ",每页数:" + pageSize);
			throw new Exception(e.getMessage());
		} finally {
			if (rs != null) {
				close(rs);
			}
			close(pstmt);
		}
		return docs;
	}

	/**
	 * 执行sql
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return Statement对象
	 * @throws Exception
     */
	public static Statement executeSql(Connection conn, String sql,
			Object... params) throws Exception {
		if (AppContext.getDebug()) {
			LogUtil.debug(formatParamsToSql(sql, params));
		}
		PreparedStatement st = null;
		try {
			st = getPreparedStatement(conn, sql, params);
			st.execute();

		} catch (Exception e) {
			LogUtil.info("执行SQL语句时报错:" + formatParamsToSql(sql, params));
			throw e;
		}
		return st;
	}

	/**
	 * 执行sql
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return Statement对象
	 * @throws Exception
     */
	public static Statement executeSql(String sql, Object... params)
			throws Exception {
		return executeSql(getConnection(), sql, params);
	}

	/**
	 * 执行数据库更新
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int executeUpdateSql(String sql, Object... params)
			throws Exception {
		return executeUpdateSql(getConnection(), sql, params);
	}

	/**
	 * 执行数据库更新
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return 影响后的记录行数
	 * @throws Exception
     */
	public static int executeUpdateSql(Connection conn, String sql,
			Object... params) throws Exception {
		if (AppContext.getDebug()) {
			LogUtil.debug(formatParamsToSql(sql, params));
		}
		PreparedStatement stmt = getPreparedStatement(conn, sql, params);
		int i = 0;
		try {
			i = stmt.executeUpdate();
		} catch (SQLException ex) {
			LogUtil.info("执行SQL语句时报错:" + formatParamsToSql(sql, params));
			throw ex;
		} finally {
			RdbUtil.close(stmt);
		}
		return i;
	}

	/**
	 * 执行批量更新语句
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sqlList
	 *            sql列表
	 * @return 影响行数数组
	 * @throws Exception
     */
	public static int[] executeBatchUpdateSql(Connection conn,
			List<String> sqlList) throws Exception {
		if (AppContext.getDebug()) {
			LogUtil.debug("批量执行SQL=" + StringUtils.join(sqlList, ","));
		}

		Statement stmt = conn.createStatement();
		for (String sql : sqlList) {
			stmt.addBatch(sql);
		}
		int[] i;
		try {
			i = stmt.executeBatch();
		} catch (SQLException ex) {
			LogUtil.info("批量执行SQL语句时报错:" + StringUtils.join(sqlList, ","));
			throw ex;
		} finally {
			RdbUtil.close(stmt);
		}
		return i;
	}

	/**
	 * 执行查询sql
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return ResultSet对象
	 * @throws Exception
     */
	public static ResultSet executeQuerySql(Connection conn, String sql,
			Object... params) throws Exception {
		if (AppContext.getDebug()) {
			LogUtil.debug(formatParamsToSql(sql, params));
		}
		PreparedStatement stmt = getPreparedStatement(conn, sql, params);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
		} catch (SQLException ex) {
			LogUtil.info("执行SQL语句时报错:" + formatParamsToSql(sql, params));
			throw ex;
		}
		return rs;
	}

	/**
	 * 执行查询语句
	 * 
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return ResultSet对象
	 * @throws Exception
	 */
	public static ResultSet executeQuerySql(String sql, Object... params)
			throws Exception {
		return executeQuerySql(getConnection(), sql, params);
	}

	/**
	 * 执行查询语句
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            sql
	 * @param params
	 *            参数
	 * @return ResultSet对象
	 * @throws Exception
     */
	public static ResultSet getResultSet(Connection conn, String sql,
			Object... params) throws Exception {

		if (conn == null) {
			return null;
		}
		if (conn.isClosed()) {
			return null;
		}

		PreparedStatement ps = getPreparedStatement(conn, sql, params);
		if (ps == null) {
			return null;
		}
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
		} catch (SQLException e) {
			close(ps);
			throw e;
		}

		return rs;
	}

	/**
	 * 获取预声明状态
	 *
	 * @param conn 数据库连接
	 * @param sql 要执行的sql
	 * @param params 执行传递的参数
	 * @return PreparedStatement
	 * @throws Exception
     */
	public static PreparedStatement getPreparedStatement(Connection conn,
			String sql, Object... params) throws Exception {
		if (conn == null) {
			return null;
		}
		if (conn.isClosed()) {
			return null;
		}

		PreparedStatement pstmt = conn.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

		int i = 1;
		for (Object p : params) {
			pstmt.setObject(i, p);
			i++;
		}

		return pstmt;
	}

	/**
	 * 判断记录是否存在
	 * 
	 * @param conn  数据库连接
	 * @param sql 要执行的sql
	 * @param params 执行传递的参数
	 * @return  true存在，否则false
	 * @throws SQLException
	 */
	public static boolean isExists(Connection conn, String sql,
			Object... params) throws Exception {
		ResultSet rs = null;
		try {
			if (AppContext.getDebug()) {
				LogUtil.debug(formatParamsToSql(sql, params));
			}
			rs = getResultSet(conn, sql, params);
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw new Exception("SQL执行异常:" + formatParamsToSql(sql, params));
		} finally {
			close(rs);
		}
		return true;
	}

	/**
	 * 获取数据库类型
	 * 
	 * @param conn
	 *            数据库连接
	 * @return 数据库类型
	 * @throws Exception
     */
	public static String getDbType(Connection conn) throws Exception {
		String dbType = AppContext.getConnectionTypeMap().get(
				conn.hashCode());
		if (dbType == null) {
			dbType = "";
		}
		return dbType;
	}

	/**
	 * Sql注入问题过滤
	 * 
	 * @param vStr
	 *            需要过滤的字符串
	 * @return SQL注入过滤后的安全字符串
     */
	public static String formatSqlValue(String vStr) {
		if (StringUtils.isBlank(vStr)) {
			return "";
		}
		if (StringUtils.isNumeric(vStr)) {
			return vStr;
		} else {
			if (vStr.contains("'")) {
				vStr = vStr.replace("'", "''");// 防止sql注入
				return vStr;
			} else {
				if (vStr.toLowerCase().contains(" or ")
						|| vStr.toLowerCase().contains(" and ")) {// 防止sql注入
					vStr = vStr.replace(" ", "");
					return vStr;
				}
			}
		}
		return vStr;
	}

	/**
	 * 设置是否回滚
	 * 
	 * @param rollBack
	 *            rollBack 布尔值
     */
	public static void setRollBack(boolean rollBack) {
		AppContext.setRollBack(rollBack);
	}

}
