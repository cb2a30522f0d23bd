/*
 * Declares operations keyed by a model id that return a table name or SQL text as Strings.
 */
package cn.dornetec.framework.dm.dao;

public interface ICreateRdbTableDao {

	String getCreateTableSql(String modelId, boolean reCreateFlag) throws Exception;

	String getTableName(String modelId) throws Exception;

	String executeSqlTable(String modelId) throws Exception;


}
