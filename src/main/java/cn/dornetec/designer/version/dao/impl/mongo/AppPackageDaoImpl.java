package cn.dornetec.designer.version.dao.impl.mongo;

import cn.dornetec.designer.version.dao.IAppPackageDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 应用打包Dao实现类
 * @beanId AppPackageDao
 * @beanName  应用打包Dao实现类
 * @beanType Dao
 * @autowired false
 */
@BeanConfig(appId = "core", beanId = "AppPackageDao", beanName = "应用打包Dao实现类", beanType = "Dao", autowired = false)
public class AppPackageDaoImpl extends MongoBaseDao<Document> implements IAppPackageDao{
    /**
     * 获取某表所有指定应用的数据行
     * @param tableName 表名
     * @param appId 应用ID
     * @return 获取某表所有指定应用的数据行
     * @throws Exception 异常
     */
    public List<Document> listAllAppDocumentsByTableName(String tableName,String appId) throws Exception {
        MongoCollection<Document> mc = MongoUtil.getCollection(AppContext.getSystemMongoDbName(), tableName);
        return MongoUtil.listDocs(mc, Filters.eq("appId", appId));
    }

    /**
     * 保存一个文档到指定表
     * @param tableName 表名
     * @param doc 保存的文档行
     * @throws Exception 异常
     */
    public void save(String tableName,Document doc)throws Exception{
        MongoUtil.save(AppContext.getSystemMongoDbName(), tableName, doc);
    }
}
