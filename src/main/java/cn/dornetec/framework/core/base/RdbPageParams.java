/*
 * Gathers the inputs of a paged relational query: the JDBC connection, table, selected columns,
 * where clause with its ? values, order by clause, page number and page size. The defaults give
 * page 1 and RdbBaseDao.DEFAULT_PAGESIZE rows; the connection, table and order by still have to be
 * set. toString describes every field except the connection, for use in error messages.
 */
package cn.dornetec.framework.core.base;

import java.sql.Connection;
import java.util.Arrays;

/**
 * RdbBaseDao分页查询(listByPage/listDocsByPage)的参数
 */
public class RdbPageParams {
	/**
	 * 属性说明: 数据库连接,必须设置
	 */
	private Connection conn;
	/**
	 * 属性说明: 表名,必须设置
	 */
	private String tableName;
	/**
	 * 属性说明: 要获取的字段,如 a,b,c(不含select关键字),为空时取全部字段
	 */
	private String selectFields;
	/**
	 * 属性说明: 查询条件,以where关键字开头,如 where user_id=?
	 */
	private String sqlWhere;
	/**
	 * 属性说明: 排序,以order by开头,如 order by seq asc,必须设置
	 */
	private String orderBy;
	/**
	 * 属性说明: sqlWhere中?对应的参数值
	 */
	private Object[] queryParams;
	/**
	 * 属性说明: 页码,从1开始
	 */
	private int pageNo = 1;
	/**
	 * 属性说明: 每页记录数,默认DEFAULT_PAGESIZE
	 */
	private int pageSize = RdbBaseDao.DEFAULT_PAGESIZE;

	public Connection getConn() {
		return conn;
	}
	public void setConn(Connection conn) {
		this.conn = conn;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getSelectFields() {
		return selectFields;
	}
	/**
	 * A null or empty value selects every column, per the field note, and the text must not start
	 * with select.
	 */
	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
	public String getSqlWhere() {
		return sqlWhere;
	}
	/**
	 * The text includes the where keyword itself, e.g. where user_id=?, and its ? marks match
	 * queryParams by position.
	 */
	public void setSqlWhere(String sqlWhere) {
		this.sqlWhere = sqlWhere;
	}
	public String getOrderBy() {
		return orderBy;
	}
	/**
	 * Like sqlWhere, the clause carries its own keywords, e.g. order by seq asc.
	 */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public Object[] getQueryParams() {
		return queryParams;
	}
	/**
	 * The array reference is stored as given, not copied. For where a=? and b=?, it should hold
	 * two values in that order.
	 */
	public void setQueryParams(Object[] queryParams) {
		this.queryParams = queryParams;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 参数说明,用于RdbBaseDao参数错误时的提示(不含数据库连接)
	 */
	@Override
	public String toString() {
		// Arrays.toString prints null for a null queryParams and text such as [7, x] otherwise.
		// The connection is left out, so the output is plain text without connection details.
		return "tableName=" + tableName + ",selectFields=" + selectFields + ",sqlWhere=" + sqlWhere + ",orderBy=" + orderBy
				+ ",queryParams=" + Arrays.toString(queryParams) + ",pageNo=" + pageNo + ",pageSize=" + pageSize;
	}
}
