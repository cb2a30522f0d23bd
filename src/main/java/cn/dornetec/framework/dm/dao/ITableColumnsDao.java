package cn.dornetec.framework.dm.dao;

public interface ITableColumnsDao {
	/**
	 * 获取表的列
	 * @param modeId  模型id
	 * @return
	 * @throws Exception
	 */
	String getTableColumnsByModelId(String modeId)  throws Exception;
	
	/**
	 * A lookup by table name also needs appId and tableId. The columns come back as a single
	 * String.
	 */
	String getTableColumnsByTableName(String appId,
			String collName,String tableId)  throws Exception;
	
}
