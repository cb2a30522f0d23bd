/*
 * Installs exported designer documents into MongoDB and returns how many were saved. Both
 * importData overloads pass documents to the recursive installDocs. It first pulls out nested
 * P_SUBDATA_ child tables and installs them, then saves the parent either every time or only when
 * its id is new. Along the way it fills shared lists of touched tables, bean ids and rule ids. The
 * multi-table overload then hands these to updateCache so cached configuration is dropped.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.service.DataModelConfigCacheUtil;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class ImportDataService
{
    /**
     * This single-table variant always targets the system database, and it discards the collected
     * table, bean and rule lists without evicting any cache.
     */
    public static int importData(String tableName,String installOption,List<Document> indocs) throws Exception{
    	
    	List<String> beanIds=new ArrayList<String>();
    	List<String> ruleIds=new ArrayList<String>();
    	int i=0;
    	List<String> tableNames=new ArrayList<String>();
		String dbName=AppContext.getSystemMongoDbName();
		tableNames.add(tableName);
		i=ImportDataService.installDocs(dbName, tableName, installOption, tableNames, beanIds, ruleIds, indocs);
        return i;
    }
    
    /**
     * 功能描述:导入设计器中的数据内容
     * @param indocs
     * @return
     * @throws Exception
     */
    public static int importData(String installOption,List<Document> indocs) throws Exception
    {
    	// These lists are shared across all keys and recursion levels so updateCache sees every
    	// table touched; duplicates are kept.
    	List<String> tableNames=new ArrayList<String>();
    	
    	List<String> beanIds=new ArrayList<String>();
    	List<String> ruleIds=new ArrayList<String>();
    	int i=0;
    	// Each top-level key names a target table, optionally as "db#table". A prefix switches
    	// dbName for that key only; a key without one goes to the system database.
    	for(Document doc:indocs)
    	{
    		

    		for(String tableKeyName:doc.keySet())
    		{

    			String tableName=tableKeyName;
    			String dbName=AppContext.getSystemMongoDbName();
    			if(tableKeyName.indexOf("#")!=-1){
    				//表的命名中包含对应数据库的名称,方便导出到多个数据库
				dbName=StringUtils.substringBefore(tableKeyName, "#");
    				tableName=StringUtils.substringAfter(tableKeyName, "#");
				}
    			tableNames.add(tableName);
    			List<Document> saveDocs=new ArrayList<Document>();
    			// A key's value may be one Document or a List of them; any other value leaves
    			// saveDocs empty, so nothing is installed for that key.
    			Object obj=doc.get(tableKeyName);
    			if(obj instanceof Document){
					Document saveDoc=(Document)obj;
					saveDocs.add(saveDoc);
				}else if(obj instanceof  List){
					// Each element is cast to Document, so a list holding anything else fails with
					// ClassCastException.
					List<Document> ds=(List<Document>)obj;
					for(Object tmpobj:ds){
						Document saveDoc=(Document)tmpobj;
						saveDocs.add(saveDoc);
					}
				}

    			i+=ImportDataService.installDocs(dbName, tableName, installOption, tableNames, beanIds, ruleIds, saveDocs);
    		}
    	}
    	
    	updateCache(tableNames,beanIds,ruleIds);
    	
        return i;
    }

    /**
     * Returns the count of saved documents, nested child rows included. Each P_SUBDATA_ entry must
     * be a Document holding tableName and a data list, and its rows go to the same dbName as the
     * parent.
     */
    private static int installDocs(String dbName,String tableName,String installOption,
								   List<String> tableNames,
								   List<String> beanIds,
								   List<String> ruleIds,
								   List<Document> saveDocs) throws Exception{
		int i=0;
		for(Document saveDoc:saveDocs){
			// Ids are collected before saving so updateCache can evict their cached beans once the
			// whole import finishes.
			if(tableName.equalsIgnoreCase("P_BeanConfig"))
			{
				beanIds.add(saveDoc.getString("beanId"));
			}
			if(tableName.equalsIgnoreCase("P_ETLProcessRuleEntry"))
			{
				ruleIds.add(saveDoc.getString("ruleId"));
			}
			if(tableName.equalsIgnoreCase("P_ETLProcessModelConfig"))
			{
				//如果是数据转换流程，在导入数据前单独删除模型数据信息。
				deleteETLOldNodeData(saveDoc);
			}

			//将同一个文档下的数据表数据安装处理
			//同一个文档下的子表数据是有规律的以P_SUBDATA_关键字开始。
			Iterator<String> it=saveDoc.keySet().iterator();
			while(it.hasNext()){
				String key=it.next();
				if(key.startsWith("P_SUBDATA_")){
					Document subDoc=saveDoc.get(key,Document.class);
					String subTableName=subDoc.getString("tableName");
					tableNames.add(subTableName);
					List<Document> subSaveDocs=subDoc.getList("data",Document.class);
					// Children with an empty data list are skipped, but the entry is still removed
					// below.
					if(subSaveDocs.size()>0){
						i+=installDocs(dbName,subTableName,installOption,tableNames,beanIds, ruleIds,subSaveDocs);
					}
					//注意此处要从saveDoc中移除子表的数据，防止在主数据中重复导入。
					it.remove();
				}
			}
			// An installOption of "true" (any case) overwrites; any other value inserts only. For
			// example, "false" leaves an existing document with the same id untouched and does not
			// count it.
			if(installOption.equalsIgnoreCase("true"))
			{
				MongoUtil.save(dbName, tableName, saveDoc);
				i++;
			}else
			{
				Document tmpDoc=MongoUtil.getDocById(dbName, tableName, DocumentUtil.getDocumentId(saveDoc));
				if(tmpDoc==null)
				{
					MongoUtil.save(dbName, tableName, saveDoc);
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * 功能描述: 删除ETL流程的旧的节点数据，再进行更新导入。
	 * @param modelConfigDoc
	 * @throws Exception
	 */
	private static void deleteETLOldNodeData(Document modelConfigDoc) throws Exception
	{
		LogUtil.info("提示:导入ETL流程数据，准备删除旧的节点数据再导入!");
		Bson filters=Filters.eq("processId",modelConfigDoc.getString("processId"));

		// Removes every model-config row with that processId from the system database, whatever
		// dbName the import targets; installDocs saves the incoming document right after this.
		MongoUtil.deleteByFilters(AppContext.getSystemMongoDbName(),"P_ETLProcessModelConfig",filters);
	}
    
    /**
     * 功能描述:更新到内存
     * @param tableNames
     * @param beanIds
     * @throws Exception
     */
    private static void updateCache(List<String> tableNames,List<String> beanIds,List<String> ruleIds) throws Exception
    {
    	// A table listed several times just triggers the same eviction again.
    	for(String tableName:tableNames)
		{
			if(tableName.equalsIgnoreCase("P_ActionUrlConfig"))
			{
				CacheFactory.remove(CacheFactory.ActionMapConfigCache);
			}else if(tableName.equalsIgnoreCase("P_RdbSqlConfig"))
			{
				RdbSqlConfigCache.removeRdbSqlConfigFromCache();
			}else if(tableName.equalsIgnoreCase("P_ModelConfig"))
			{
				DataModelConfigCacheUtil.removeModelConfigCache();
			}

		}
		// Bean ids and rule ids are both evicted through BeanCacheUtil.
		for(String beanId:beanIds)
		{
			BeanCacheUtil.remove(beanId);
		}
		for(String ruleId:ruleIds)
		{
			BeanCacheUtil.remove(ruleId);
		}
    }
}
