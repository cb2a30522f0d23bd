/*
 * Stores category type definitions in the P_CategoryType collection of the system MongoDB database
 * and ties their removal to the category tree store. Every delete path ends in delete, which first
 * clears all tree nodes sharing the type's categoryId and only then removes the type document.
 */
package cn.dornetec.designer.category.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.designer.category.dao.ICategoryTypeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <li>文件名称: CategoryTypeDaoImpl.java</li>
 * <li>说 明：分类dao接口实现</li>
 */
@BeanConfig(appId = "core",
        beanId = "CategoryTypeDao",
        beanName = "通用分类Dao实现类",
        beanType = "Dao",
        autowired = true,
        singleton = true,
        hotMode = true)
public class CategoryTypeDaoImpl extends MongoBaseDao<Document> implements ICategoryTypeDao {

    /**
     * Tree store used by delete to clear a type's nodes, so it must be set before any removal
     * runs.
     */
    ICategoryTreeDao treeDao;

    @Override
    public String getDbName() {
        return AppContext.getSystemMongoDbName();
    }

    @Override
    public String getTableName() {
        return "P_CategoryType";
    }

    @Override
    public List<Document> listAllTypes() throws Exception {
        return MongoUtil.listAllDocs(getCollection());
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(getCollection(), ids);
    }

    @Override
    public Document getById(String id) throws Exception {
        return MongoUtil.getDocById(getCollection(), id);
    }

    @Override
    public Document save(Document doc) throws Exception {
        return MongoUtil.save(getCollection(), doc);
    }

    @Override
    public int deleteByCategoryId(String categoryId) throws Exception {
        Bson filters = eq("categoryId", categoryId);
        // Only the first type with this categoryId is found and deleted; the method returns 0 when
        // none exists.
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        if (doc == null) {
            return 0;
        }
        return delete(doc);
    }


    @Override
    public int deleteByIds(String ids) throws Exception {
        List<Document> docs = MongoUtil.listDocsByIds(getCollection(), ids);
        // The result counts the documents found by id, not the values returned by delete; for
        // example, ids naming three existing types give 3.
        int i = 0;
        for (Document doc : docs) {
            i++;
            delete(doc);
        }
        return i;
    }

    @Override
    public int delete(Document doc) throws Exception {
        String categoryId = doc.getString("categoryId");
        // Tree nodes go first, so a failure there throws before the type document is removed.
        treeDao.deleteAll(categoryId);
        return MongoUtil.deleteByDoc(getCollection(), doc);
    }

    @Override
    public IBasePageBean<Document> listByPage() throws Exception {
        return MongoPageUtil.listDocsByPage(this);
    }
}
