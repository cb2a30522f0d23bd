/*
 * Holds one mock-data generation setup from the SYSDB table P_MockDataConfig; GenerateDataLogic
 * loads it by id to choose the columns, the document count and the target model.
 */
package cn.dornetec.framework.mock.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name="SYSDB")
@Table(name="P_MockDataConfig")
public class P_MockDataConfigEntry extends BaseEntry {
	
	private String configName;
	
	/**
	 * Blank means documents go to the mock object DAO; otherwise they are batch-inserted into this
	 * model.
	 */
	private String entryModelId;
	
	/**
	 * JSON array of column objects, each with a "colId" and a "colValue" rule string.
	 */
	private String columnConfig;
	
	private int maxDocNum;
	
	public String getEntryModelId() {
		return entryModelId;
	}

	public void setEntryModelId(String entryModelId) {
		this.entryModelId = entryModelId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getColumnConfig() {
		return columnConfig;
	}

	public void setColumnConfig(String columnConfig) {
		this.columnConfig = columnConfig;
	}

	public int getMaxDocNum() {
		return maxDocNum;
	}

	public void setMaxDocNum(int maxDocNum) {
		this.maxDocNum = maxDocNum;
	}

}
