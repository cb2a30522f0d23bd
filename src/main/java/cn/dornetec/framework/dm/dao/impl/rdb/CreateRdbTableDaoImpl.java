/*
 * Builds CREATE TABLE statements for a configured data model and runs the SQL stored on a model.
 * getCreateTableSql loads the model config through ModelDaoFactory and returns its stored SQL code
 * unless regeneration is requested. Otherwise it opens the model's connection only to learn the
 * database type, then passes the config to one of six dialect builders. Each builder fetches the
 * model's column configs, appends one column definition per entry using a counter to place commas,
 * and ends with a primary key or dialect-specific tail. executeSqlTable runs the SQL stored on the
 * model, not a string these builders return.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.ICreateRdbTableDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId="core",beanId="CreateRdbTableDao",beanName="数据库表SQL实现类",beanType="Dao",autowired=false,singleton=true,hotMode=true)
public class CreateRdbTableDaoImpl implements
		ICreateRdbTableDao {

	@Override
	public String getCreateTableSql(String modelId,boolean reCreateFlag) throws Exception {
		// Stays empty when the detected type matches no branch, so an unrecognised database type
		// yields an empty string rather than an exception.
		String sql="";
		P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
		// With reCreateFlag false, a non-blank stored SQL code is returned unchanged and no
		// connection is opened; blank stored code falls through to generation.
		if(!reCreateFlag){
			String sqlCode=modelConfig.getSqlCode();
			if(StringUtils.isNotBlank(sqlCode)){
				return sqlCode;				
			}
		}
		String jndiConfigId=modelConfig.getDbConnId();
		// The connection is used here only to read the database type; the statement itself is
		// built from configuration alone.
		Connection conn=RdbUtil.getConnection(jndiConfigId);
		String dbType=RdbUtil.getDbType(conn);
		// Type names are matched exactly and case-sensitively against the strings
		// RdbUtil.getDbType returns.
		if(dbType.equals("sqlserver")){
			sql=getMsSqlTable(modelConfig);
		}else if(dbType.equals("oracle")){
			sql=getOracleTable(modelConfig);
		}else if(dbType.equals("mysql")){
			sql=getMySqlTable(modelConfig);
		}else if(dbType.equals("hive")){
			sql=getHiveTable(modelConfig);
		}else if(dbType.equals("postgresql")){
			sql=getPostgreSqlTable(modelConfig);
		}else if(dbType.equals("hdb")){
			sql=getHanaSqlTable(modelConfig);
		}
		return sql;
	}
	
	@Override
	public String executeSqlTable(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
		// Uses the stored SQL code, not output of getCreateTableSql; a blank value means nothing
		// is executed, and an empty string is returned either way.
		String sql=modelConfig.getSqlCode();
		String jndiConfigId=modelConfig.getDbConnId();
		Connection conn=RdbUtil.getConnection(jndiConfigId);
		if(StringUtils.isNotBlank(sql)){
			RdbUtil.executeSql(conn, sql);
		}
		return "";
	}
	
	@Override
	public String getTableName(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
		return modelConfig.getTableName();
	}
	
	
	public String getHiveTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		String indexStr="";
		// IF NOT EXISTS makes the statement do nothing when the table already exists.
		String sql="CREATE TABLE IF NOT EXISTS "+tableName+" (";
		// i counts only columns written to the main column list, so partition columns skipped
		// below leave no stray comma.
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry columnConfig=(P_ModelColumnConfigEntry)it.next();
			String fdName=columnConfig.getColName();
			String fieldId=columnConfig.getColId();
			// Upper-casing first means varchar in any letter case maps to Hive STRING; other types
			// pass through upper-cased.
			String fdType=columnConfig.getColType().toUpperCase();
			if(fdType.equals("VARCHAR")){
				fdType="STRING";
			}
	
			boolean indexFlag=columnConfig.getIndexFlag();			
			// Indexed columns become partition columns placed after pt instead of regular columns,
			// and they carry only id and type, with no comment.
			if(indexFlag){
				if(StringUtils.isNotBlank(indexStr)){
					indexStr+=",";
				}
				indexStr+=fieldId +" "+fdType;
				continue;
			}
			
			if(i>0){
				sql+=",";
			}
			// For example colId name, type varchar and colName Name gives "name STRING COMMENT
			// 'Name' ".
			sql+="\n\t"+fieldId +" "+fdType+" COMMENT '"+fdName+"' ";
			i++;
		}
		sql+="\n)";
		sql+="\nCOMMENT '"+modelConfig.getModelName()+"'";
		// pt is always the first partition column; with one indexed column day of type int the
		// clause reads PARTITIONED BY (pt string,day INT).
		sql+="\nPARTITIONED BY (pt string";
		if(StringUtils.isNotBlank(indexStr)){
			sql+=","+indexStr;
		}
		sql+=") ROW FORMAT";
		// The Java "\\n" places a backslash-n escape in the SQL text for Hive to interpret, not a
		// real newline.
		sql+="\nDELIMITED FIELDS TERMINATED BY ',' lines terminated by '\\n'";
		
		return sql.toString();
	}
	
	public String getOracleTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();	
		String fdKey=modelConfig.getKeyId();
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		// Table and column ids are upper-cased here; the key id is compared ignoring case, so it
		// still matches.
		String sql="CREATE TABLE "+tableName.toUpperCase()+" (";
		String defaultValSql="";
		String keyFdStr="";
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry columnConfig=(P_ModelColumnConfigEntry)it.next();
			String fdName=columnConfig.getColName();
			String fieldId=columnConfig.getColId().toUpperCase();
			String fdType=columnConfig.getColType();
			String fdLen=columnConfig.getColLength();			
			boolean fdNull=columnConfig.getNoNull();
			String fdNullString="";
			String fdVal=columnConfig.getDefaultValue();	
			
			// A length such as 50 becomes "(50)"; a blank length adds nothing, so types without a
			// size are written bare.
			if(StringUtils.isNotBlank(fdLen)){
				fdLen="("+fdLen+")";
			}else{
				fdLen="";
			}
			
			// The key column is forced NOT NULL even when its config does not say so; keyId is
			// compared as one whole column id.
			if(fdNull||fieldId.equalsIgnoreCase(fdKey)){
				fdNullString="NOT NULL";
			}else{
				fdNullString="";
			}
			if(i>0){
				sql+=",";
			}
			sql+="\n\t"+fieldId +" "+fdType+" "+fdLen+" ";
			// A configured default of two single quotes stands for an empty-string default; any
			// other value is wrapped in single quotes as given. A varchar column with no default
			// gets DEFAULT ''.
			if(StringUtils.isNotBlank(fdVal)){
				if(fdVal.equals("''")){
					fdVal="";
				}
				sql+=" DEFAULT '"+fdVal+"' ";				
			}else if(fdType.equalsIgnoreCase("varchar")){
				sql+=" DEFAULT '' ";											
			}
			sql+=fdNullString;
			i++;
		}
		//增加主键
		if(StringUtils.isNotBlank(fdKey)){			
			// keyId is inserted into the constraint exactly as configured.
			keyFdStr=",\n\tPRIMARY KEY ("+fdKey+")";			
		}
		sql+=keyFdStr+"\n)";
	
		return sql.toString();	
	}
	
	public String getPostgreSqlTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();	
		String fdKey=modelConfig.getKeyId();
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		String sql="CREATE TABLE "+tableName.toUpperCase()+" (";
		String defaultValSql="";
		String keyFdStr="";
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry columnConfig=(P_ModelColumnConfigEntry)it.next();
			String fdName=columnConfig.getColName();
			String fieldId=columnConfig.getColId();
			String fdType=columnConfig.getColType();
			String fdLen=columnConfig.getColLength();			
			boolean fdNull=columnConfig.getNoNull();
			String fdNullString="";
			String fdVal=columnConfig.getDefaultValue();	
			
			if(StringUtils.isNotBlank(fdLen)){
				fdLen="("+fdLen+")";
			}else{
				fdLen="";
			}
			
			if(fdNull||fieldId.equalsIgnoreCase(fdKey)){
				fdNullString="NOT NULL";
			}else{
				fdNullString="";
			}
			
			// varchar is renamed to character varying before the default check, so that check
			// tests the new name.
			if(fdType.equalsIgnoreCase("varchar")){
				fdType="character varying";
			}
			if(i>0){
				sql+=",";
			}
			// Column ids keep their configured case here, unlike in the Oracle builder.
			sql+="\n\t"+fieldId +" "+fdType+" "+fdLen+" ";
			if(StringUtils.isNotBlank(fdVal)){
				if(fdVal.equals("''")){
					fdVal="";
				}
				sql+=" DEFAULT '"+fdVal+"' ";
				
			}else if(fdType.equalsIgnoreCase("character varying")){
				sql+=" DEFAULT '' ";												
			}
			sql+=fdNullString;
			i++;
		}
		//增加主键
		if(StringUtils.isNotBlank(fdKey)){			
			keyFdStr=",\n\tPRIMARY KEY ("+fdKey+")";			
		}
		sql+=keyFdStr+"\n)";
	
		return sql.toString();	
	}
	


	public String getMySqlTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();
		String primaryKeys=modelConfig.getKeyId();
		// Key ids are split into a list so each listed column is forced NOT NULL; List.contains
		// compares with equals, so this match is case-sensitive.
		List<String> primaryKeysArray=CommonUtil.splitAsList(primaryKeys);
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		String sql="CREATE TABLE `"+tableName+"` (";
		String defaultValSql="";
		String keyFdStr="";
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry columnConfig=(P_ModelColumnConfigEntry)it.next();
			String fdName=columnConfig.getColName();
			String fieldId=columnConfig.getColId();
			String fdType=columnConfig.getColType();
			String fdLen=columnConfig.getColLength();			
			boolean fdNotNull=columnConfig.getNoNull();
			String fdNullString="";
			String fdVal=columnConfig.getDefaultValue();	
			if(StringUtils.isNotBlank(fdLen)){
				fdLen="("+fdLen+")";
			}else{
				fdLen="";
			}			
			if(fdNotNull||primaryKeysArray.contains(fieldId)){
				fdNullString="NOT NULL";
			}else{
				// Non-key columns that may be null get an explicit NULL keyword rather than
				// nothing.
				fdNullString="NULL";
			}
			if(i>0){
				sql+=",";
			}
			// Backticks quote names; for example id, varchar, length 32, key column gives "`id`
			// varchar (32) NOT NULL DEFAULT ''".
			sql+="\n\t`"+fieldId+"` "+fdType +" "+fdLen+" "+fdNullString;
			if(StringUtils.isNotBlank(fdVal)){
				if(fdVal.equals("''")){
					fdVal="";
				}
				sql+=" DEFAULT '"+fdVal+"'";
				
			}else if(fdType.equalsIgnoreCase("varchar")){
				sql+=" DEFAULT ''";
							
			}
			
			// A comment is added only when the display name differs from the column id ignoring
			// case.
			if(!fdName.equalsIgnoreCase(fieldId)){
				sql+=" COMMENT '"+fdName+"'";
			}
			i++;
		}
		if(StringUtils.isNotBlank(primaryKeys)){
			keyFdStr=",\n \tPRIMARY KEY ("+primaryKeys+")";
		}
		// The table is created with the InnoDB engine and a utf8 default character set.
		sql+=keyFdStr+" \n) ENGINE=InnoDB DEFAULT CHARSET=utf8";
		return sql.toString();	
	}
	
	public String getMsSqlTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();	
		String fdKey=modelConfig.getKeyId();
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		// Names are bracket-quoted and the table is created in the dbo schema.
		String sql="CREATE TABLE [dbo].["+tableName+"](";
		String defaultValSql="";
		String keyIdIndexSql="";
		String NONCLUSTEREDINDEXSQL="";
		String keyFdStr="";
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry mpc=(P_ModelColumnConfigEntry)it.next();			
			String fdId=mpc.getColId();
			String fdType=mpc.getColType();
			String fdLen=mpc.getColLength();			
			boolean fdNull=mpc.getNoNull();
			String fdNullString="";
			String fdVal=mpc.getDefaultValue();	
			boolean indexFlag=mpc.getIndexFlag();
			if(StringUtils.isNotBlank(fdLen)){
				fdLen="("+fdLen+")";
			}else{
				fdLen="";
			}
			
			if(fdNull||fdId.equalsIgnoreCase(fdKey)){
				fdNullString="NOT NULL";
			}else{
				fdNullString="NULL";
			}
			if(i>0){
				sql+=",";
			}
			sql+="\n\t["+fdId +"] ["+fdType +"] "+fdLen+" "+fdNullString;
			// Defaults are not written inline but collected as named constraints
			// DF_<table>_<column>, emitted after CREATE TABLE.
			if(StringUtils.isNotBlank(fdVal)){
				if(fdVal.equals("''")){
					fdVal="";
				}
				defaultValSql+="ALTER TABLE [dbo].["+tableName+"] ADD  CONSTRAINT [DF_"+tableName+"_"+fdId+"]  DEFAULT ('"+fdVal+"') FOR ["+fdId+"];\n" ;
				
			}
			// The key column gets a unique clustered index; because of the else-if it never also
			// gets a nonclustered index, even when indexFlag is set.
			if(fdId.equalsIgnoreCase(fdKey)){
				keyIdIndexSql="CREATE UNIQUE CLUSTERED INDEX ["+tableName+"_ClusIndex_"+fdId+"] ON [dbo].["+tableName+"]([" +fdId+"] ASC)"
					+"WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON);\n";
			}else if(indexFlag){
				NONCLUSTEREDINDEXSQL+="CREATE NONCLUSTERED INDEX ["+tableName+"_NoClusIndex_"+fdId+"] ON [dbo].["+tableName+"]([" +fdId+"] ASC)"
			    +"WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON);\n";
			}
			i++;
		}
		// Output order is CREATE TABLE, then default constraints, then the clustered index, then
		// nonclustered indexes, each ending in a semicolon and newline.
		sql+=keyFdStr+" \n) ON [PRIMARY];\n"+defaultValSql+keyIdIndexSql+NONCLUSTEREDINDEXSQL;
		return sql.toString();
	}
	
	
	public String getHanaSqlTable(P_ModelConfigEntry modelConfig) throws Exception {
		String tableName=modelConfig.getTableName();
		String primaryKeys=modelConfig.getKeyId();
		// As in the MySQL builder, listed key columns are forced NOT NULL through a case-sensitive
		// match.
		List<String> primaryKeysArray=CommonUtil.splitAsList(primaryKeys);
		List<P_ModelColumnConfigEntry> modelColumnConfigs=ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId());
		String sql="CREATE TABLE "+tableName+" (";
		String defaultValSql="";
		String keyFdStr="";
		int i=0;
		Iterator it=modelColumnConfigs.iterator();
		while(it.hasNext()){
			P_ModelColumnConfigEntry columnConfig=(P_ModelColumnConfigEntry)it.next();
			String fdName=columnConfig.getColName();
			String fieldId=columnConfig.getColId();
			String fdType=columnConfig.getColType();
			String fdLen=columnConfig.getColLength();			
			boolean fdNotNull=columnConfig.getNoNull();
			String fdNullString="";
			String fdVal=columnConfig.getDefaultValue();	
			if(StringUtils.isNotBlank(fdLen)){
				fdLen="("+fdLen+")";
			}else{
				fdLen="";
			}			
			if(fdNotNull||primaryKeysArray.contains(fieldId)){
				fdNullString="NOT NULL";
			}else{
				fdNullString="";
			}
			if(i>0){
				sql+=",";
			}
			// Unlike the MySQL builder, columns that may be null get no NULL keyword and names are
			// unquoted.
			sql+="\n\t"+fieldId +" "+fdType +" "+fdLen+" "+fdNullString;
			if(StringUtils.isNotBlank(fdVal)){
				if(fdVal.equals("''")){
					fdVal="";
				}
				
			}else if(fdType.equalsIgnoreCase("varchar")){
											
			}
			i++;
		}
		if(StringUtils.isNotBlank(primaryKeys)){
			// All key ids go into one PRIMARY KEY clause exactly as configured.
			keyFdStr=",\n \tPRIMARY KEY ("+primaryKeys+")";
		}
		sql+=keyFdStr+" \n)";
		return sql.toString();	
	}
}
