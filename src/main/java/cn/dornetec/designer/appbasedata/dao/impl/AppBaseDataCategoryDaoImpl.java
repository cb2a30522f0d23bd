/*
 * Stores category documents in the P_AppBaseDataCategory collection of the system Mongo database.
 * getDbName and getTableName tell MongoBaseDao's getCollection which collection to use. Deletion
 * by document, by ids or by categoryId all end in delete, which first removes the category's
 * records through recordDao and then the category document itself.
 */
package cn.dornetec.designer.appbasedata.dao.impl;

import cn.dornetec.designer.appbasedata.dao.IAppBaseDataCategoryDao;
import cn.dornetec.designer.appbasedata.dao.IAppBaseDataRecordDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppBaseDataCategoryDao", beanName = "通用分类Dao实现类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class AppBaseDataCategoryDaoImpl extends MongoBaseDao<Document> implements IAppBaseDataCategoryDao {

    /**
     * Record DAO used only by delete to remove a category's records.
     */
    IAppBaseDataRecordDao recordDao;

    @Override
    public String getDbName() {
        return AppContext.getSystemMongoDbName();
    }

    @Override
    public String getTableName() {
        return "P_AppBaseDataCategory";
    }

    @Override
    public List<Document> listAllCategorys(String appId) throws Exception {
        Bson filters = Filters.eq("appId", appId);
        return MongoUtil.listDocs(this.getCollection(), filters);
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(this.getCollection(), ids);
    }

    @Override
    public Document getById(String id) throws Exception {
        return MongoUtil.getDocById(this.getCollection(), id);
    }

    @Override
    public Document save(Document doc) throws Exception {
        return MongoUtil.save(this.getCollection(), doc);
    }

    @Override
    public int deleteByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        // Only one matching category is looked up and deleted; when none matches, 0 is returned
        // without touching records.
        Document doc = MongoUtil.getDoc(this.getCollection(), filters);
        if (doc == null) {
            return 0;
        }
        return this.delete(doc);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // The return value counts the documents found, not delete results: ids "a,b", both
        // existing, give 2.
        List<Document> docs = MongoUtil.listDocsByIds(this.getCollection(), ids);
        int i = 0;

        for (Document doc : docs) {
            ++i;
            this.delete(doc);
        }

        return i;
    }


    @Override
    public int delete(Document doc) throws Exception {
        String categoryId = doc.getString("categoryId");
        // Records go first; if that step throws, the category document is left in place.
        this.recordDao.deleteAll(categoryId);
        return MongoUtil.deleteByDoc(this.getCollection(), doc);
    }

    @Override
    public IBasePageBean<Document> listByPage(String appId) throws Exception {
        Bson filters = Filters.eq("appId", appId);
        // Passing this DAO lets MongoPageUtil page over this collection.
        return MongoPageUtil.listDocsByPage(this, filters);
    }

    @Override
    public Document getByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoUtil.getDoc(this.getCollection(), filters);
    }

    @Override
    public IBasePageBean<Document> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listDocsByPage(this, filters);
    }


}
