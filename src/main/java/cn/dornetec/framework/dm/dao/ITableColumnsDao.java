package cn.dornetec.framework.dm.dao;

public interface ITableColumnsDao {
	/**
	 * 获取表的列
	 * @param modelId  模型id
	 * @return
	 * @throws Exception
	 */
	String getTableColumnsByModelId(String modelId)  throws Exception;
	
	/**
	 * A lookup by table name also needs the data source config id and the database name. The columns come back as a single
	 * String.
	 */
	String getTableColumnsByTableName(String dsConfigId,
			String dbName,String tableName)  throws Exception;
	
}
