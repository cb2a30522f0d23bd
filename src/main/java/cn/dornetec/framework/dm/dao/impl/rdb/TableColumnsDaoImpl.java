/*
 * Reads column metadata for a database table through RdbMetaDataUtil and returns it as a JSON
 * array, either for the table configured on a model or for a named table on a given data source.
 * Both paths stamp each column document with a sequential id starting at 1 and the same fixed
 * flags, EditFlag true and noColumn and indexFlag false, before JsonUtil serialises the list.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 关系数据库取表列信息Dao实现类
 * @Description: 本类用于获取 <数据模型>中数据表列信息。该方法可以获取已实现的<数据模型>字段信息，也可
 * 以通过连接的DataSource参数，获取对应表的字段信息
 * @Class: TableColumnsDaoImpl
 *
 */
@BeanConfig(appId="core",beanId="TableColumnsDao.R",beanName="RDB关系数据库获取表列Dao",beanType="Dao",autowired = false,singleton = true,hotMode=true)
public class TableColumnsDaoImpl implements ITableColumnsDao {


    /**
     * 根据<数据模型>ID获取json格式的<数据表>列信息
     * @param modelId 模型ID
     * @return Json格式<业务数据模型>列信息
     * @throws Exception
     */
    public String getTableColumnsByModelId(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig= ModelDaoFactory.getModelConfig(modelId);
        String tableName=modelConfig.getTableName();
        String jndiConfigId=modelConfig.getDbConnId();    //所配置的JNId
        Connection conn= RdbUtil.getConnection(jndiConfigId);

        // A model with no table name yields the JSON empty array "[]"; the connection has already
        // been obtained by this point.
        if(StringUtils.isBlank(tableName)){
            return "[]";
        }

        int index=1;
        List<Document> columDocs= RdbMetaDataUtil.listColumnsMetaInfoByTableName(conn,tableName);
        for(Document doc:columDocs){
            // Ids follow metadata order starting at 1, so a three-column table gets ids 1, 2 and
            // 3.
            doc.put("id",index);
            doc.put("EditFlag",true);
            doc.put("noColumn",false);
            doc.put("indexFlag",false);
            index++;
        }

        return JsonUtil.docs2Json(columDocs);
    }


    /**
     * 根据<数据表>名称获取json格式的<数据表>列信息
     * @param dsConfigId 数据源连接配置ID
     * @param dbName 数据库名称
     * @param tableName 数据表名称
     * @return Json格式<数据表>列信息
     * @throws Exception
     */
    public String getTableColumnsByTableName(String dsConfigId, String dbName, String tableName) throws Exception {
        Connection conn=RdbUtil.getConnection(dsConfigId);

        int index=1;
        // Columns come straight from the connection for dsConfigId, with no model config involved,
        // and are stamped the same way as in getTableColumnsByModelId.
        List<Document> columDocs= RdbMetaDataUtil.listColumnsMetaInfoByTableName(conn,tableName);
        for(Document doc:columDocs){
            doc.put("id",index);
            doc.put("EditFlag",true);
            doc.put("noColumn",false);
            doc.put("indexFlag",false );
            index++;
        }
        return JsonUtil.docs2Json(columDocs);
    }
}
