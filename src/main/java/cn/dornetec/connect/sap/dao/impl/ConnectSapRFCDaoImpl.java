/*
 * Keeps SAP RFC connector entries in the MongoDB collection that MongoBaseDao supplies, and reads
 * RFC function metadata live from SAP through JCo. readRFCInfo connects to the entry's data source
 * and fetches the function's template. It turns each import, export and table parameter into a
 * Document, and uses getStructureList to expand a record type into per-field Documents. The
 * storage methods delegate to MongoUtil and MongoPageUtil. getCountByCategoryId counts only the
 * caller's own records unless the user is a system or sapconnect super admin.
 */
package cn.dornetec.connect.sap.dao.impl;

import cn.dornetec.connect.sap.dao.IConnectSapRFCDao;
import cn.dornetec.connect.sap.model.ConnectSapRFCEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.sap.SAPConnUtil;

import com.mongodb.client.model.Filters;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "sapconnect", beanId = "ConnectSapRFCDao", beanName = "SAP RFC链接器", beanType = "Dao", hotMode = true, singleton = true, autowired = false)
public class ConnectSapRFCDaoImpl extends MongoBaseDao<ConnectSapRFCEntry> implements IConnectSapRFCDao {
    @Override
    public Document readRFCInfo( ConnectSapRFCEntry connectSapRFCEntry ) throws Exception {
        // The data source id on the entry selects the SAP connection, and the functionId names the
        // remote function whose metadata is read.
        JCoDestination destination = SAPConnUtil.connect(connectSapRFCEntry.getDataSourceId());
        JCoFunction function = SAPConnUtil.getFunction(connectSapRFCEntry.getFunctionId(), destination);
        // The function lookup serves only as an existence check here, and callers must handle the
        // null return for an unknown function.
        if (function == null)
            return null;

        List<Document> inputParams = new ArrayList<>();
        List<Document> outputParams = new ArrayList<>();
        List<Document> tableParams = new ArrayList<>();

        // Clears the repository's cached metadata so that the template fetched next is read anew
        // from SAP and reflects the current definition.
        destination.getRepository().clear();
        JCoFunctionTemplate functionTemplate = destination.getRepository().getFunctionTemplate(connectSapRFCEntry.getFunctionId());
        //获取输入参数
        JCoListMetaData inputMetaData = functionTemplate.getImportParameterList();
        if (inputMetaData != null) {
            // Builds one Document per import parameter, in the order JCo lists them.
            for (int i = 0; i < inputMetaData.getFieldCount(); i++) {
                String fdId = inputMetaData.getName(i);
                String fdType = inputMetaData.getTypeAsString(i);
                String fdName = inputMetaData.getDescription(i);
                // paramsSample is always stored as an empty string, both here and for export and
                // table parameters.
                String paramsSample = "";
                // Stays an empty list for scalar parameters, so only STRUCTURE and TABLE types get
                // paramsFields content.
                List<Document> fieldConfigDocs = new ArrayList<>();
                if (fdType.equalsIgnoreCase("STRUCTURE")) {//结构
                    fieldConfigDocs = getStructureList(destination, inputMetaData.getRecordTypeName(i));
                }else if (fdType.equalsIgnoreCase("table")) {//table
                    fieldConfigDocs = getStructureList(destination, inputMetaData.getRecordTypeName(i));
                }

                Document itemDoc = new Document();
                itemDoc.put("paramsId", fdId);
                itemDoc.put("paramsName", fdName);
                // The type is stored in lower case, so a JCo type of STRUCTURE becomes structure,
                // while entries in the table parameter list always get ALL.
                itemDoc.put("paramsType", fdType.toLowerCase());
                itemDoc.put("paramsSample", paramsSample);
                itemDoc.put("paramsFields", fieldConfigDocs);
                // A new id is generated on every read, so two reads of the same function yield
                // different ids for the same parameter.
                itemDoc.put("id", DocumentUtil.getNewDocumentId());
                inputParams.add(itemDoc);
            }
        }

        //获取输出参数
        JCoListMetaData outputMetaData = functionTemplate.getExportParameterList();
        // Export parameters use the same Document shape and structure or table expansion as the
        // import loop above.
        if (outputMetaData != null) {
            for (int i = 0; i < outputMetaData.getFieldCount(); i++) {
                String fdId = outputMetaData.getName(i);
                String fdType = outputMetaData.getTypeAsString(i);
                String fdName = outputMetaData.getDescription(i);
                String paramsSample = "";
                List<Document> fieldConfigDocs = new ArrayList<>();
                if (fdType.equalsIgnoreCase("STRUCTURE")) {//结构
                    fieldConfigDocs = getStructureList(destination, outputMetaData.getRecordTypeName(i));
                }else if (fdType.equalsIgnoreCase("table")) {//table
                    fieldConfigDocs = getStructureList(destination, outputMetaData.getRecordTypeName(i));
                }

                Document itemDoc = new Document();
                itemDoc.put("paramsId", fdId);
                itemDoc.put("paramsName", fdName);
                itemDoc.put("paramsType", fdType.toLowerCase());
                itemDoc.put("paramsSample", paramsSample);
                itemDoc.put("paramsFields", fieldConfigDocs);
                itemDoc.put("id", DocumentUtil.getNewDocumentId());
                outputParams.add(itemDoc);
            }
        }

        //获取表参数
        JCoListMetaData tableMetaData = functionTemplate.getTableParameterList();
        if (tableMetaData != null) {
            // Each table parameter is expanded through its record type unconditionally, with no
            // type check.
            for (int i = 0; i < tableMetaData.getFieldCount(); i++) {
                String tableName = tableMetaData.getName(i);
                String recordTypeName = tableMetaData.getRecordTypeName(i);
                String paramsSample = "";
                List<Document> fieldConfigDocs = getStructureList(destination, recordTypeName);

                Document itemDoc = new Document();
                itemDoc.put("paramsId", tableName);
                itemDoc.put("paramsName", tableMetaData.getDescription(i));
                // Uses the fixed value ALL instead of the JCo type string for every table
                // parameter.
                itemDoc.put("paramsType", "ALL");
                itemDoc.put("paramsSample", paramsSample);
                itemDoc.put("paramsFields", fieldConfigDocs);
                itemDoc.put("id",DocumentUtil.getNewDocumentId());
                tableParams.add(itemDoc);
            }
        }
        JCoContext.end(destination);

        // As an example, a function with two scalar imports, one structure export and one table
        // gives inputParams of size 2 with empty paramsFields, outputParams of size 1 listing the
        // structure's fields, and tableParams of size 1.
        Document returnDoc = new Document();
        returnDoc.put("inputParams",inputParams);
        returnDoc.put("outputParams",outputParams);
        returnDoc.put("tableParams",tableParams);

        return returnDoc;
    }

    /**
     * Looks up the record definition by type name and returns one Document per field, carrying its
     * name as fieldId, its type, its description and its length as JCo reports it, in field order.
     */
    private List<Document> getStructureList(JCoDestination destination,String recordTypeName)throws Exception{
        List<Document> fieldDocs = new ArrayList<>();
        JCoRecordMetaData recordMetaData =  destination.getRepository().getStructureDefinition(recordTypeName);
        for (int x = 0; x < recordMetaData.getFieldCount(); x++) {
            String fdId = recordMetaData.getName(x);
            String fdType = recordMetaData.getTypeAsString(x);
            String fdName = recordMetaData.getDescription(x);
            Document doc = new Document();
            doc.put("fieldId",fdId);
            doc.put("fieldType",fdType);
            doc.put("fieldName",fdName);
            doc.put("fieldLength",recordMetaData.getLength(x));
            fieldDocs.add(doc);
        }

        return fieldDocs;
    }

    @Override
    public ConnectSapRFCEntry getById(String id)throws  Exception {
        // Fetches the entry by its document id from this DAO's collection.
        return MongoUtil.getBeanById(this.getCollection(),id,ConnectSapRFCEntry.class);
    }


    @Override
    public int save(ConnectSapRFCEntry obj)throws  Exception{
        // Turns the MongoUtil result into a count, where a non-null Document means 1 and null
        // means 0.
        Document doc = MongoUtil.save(this.getCollection(), obj);
        if (doc != null) {
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public int deleteByIds(String ids)throws  Exception{
        // Returns MongoUtil's count for the given ids string unchanged.
        return MongoUtil.deleteByIds(this.getCollection(),ids);
    }

    @Override
    public int delete(ConnectSapRFCEntry obj)throws  Exception{
        return MongoUtil.deleteByBean(this.getCollection(),obj);
    }

    @Override
    public IBasePageBean<ConnectSapRFCEntry> listByPage(Bson filters)throws  Exception{
        // Passes this DAO itself so the paging helper can read from the same collection.
        return MongoPageUtil.listByPage(this,filters);
    }


    @Override
    public int getCountByCategoryId(String categoryId)throws  Exception{
        Bson filters;
        // all is matched case-insensitively, so ALL or All also skips the category filter.
        if (!categoryId.equalsIgnoreCase("all")&&!StringUtils.isBlank(categoryId)){
            filters = Filters.eq("categoryId", categoryId);
            // 非管理员只统计自己创建的记录
            if (!AppContext.getUserContext().isSystemSuperAdmin() && !AppContext.getUserContext().isAppSuperAdmin("sapconnect")) {
                filters = Filters.and(filters, Filters.eq("creator", AppContext.getUserId()));
                return MongoUtil.getCount(this.getCollection(), filters);
            }else{
                return MongoUtil.getCount(this.getCollection(), filters);
            }
        }else{
            if (!AppContext.getUserContext().isSystemSuperAdmin() && !AppContext.getUserContext().isAppSuperAdmin("sapconnect")) {
                filters = Filters.eq("creator", AppContext.getUserId());
                return MongoUtil.getCount(this.getCollection(), filters);
            }else{
                return MongoUtil.getCount(this.getCollection());
            }
        }
    }

    @Override
    public List<ConnectSapRFCEntry> listByIds(String ids)throws  Exception{
       return MongoUtil.listBeansByIds(this.getCollection(),ids,ConnectSapRFCEntry.class);
    }

    @Override
    public ConnectSapRFCEntry getByFunctionId(String functionId)throws  Exception{
        Bson filters = Filters.eq("functionId",functionId);
        // Matches on functionId and returns a single bean through MongoUtil.getBean.
        return MongoUtil.getBean(this.getCollection(), filters, ConnectSapRFCEntry.class);
    }
}
