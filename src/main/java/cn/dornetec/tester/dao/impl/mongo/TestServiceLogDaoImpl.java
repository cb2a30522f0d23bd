/*
 * Stores and reads test service log entries in MongoDB as P_TestServiceLogEntry beans. Every
 * method works on the collection from getCollection(), inherited from MongoBaseDao, and hands the
 * work to the MongoUtil, MongoPageUtil and DocumentUtil helpers. deleteByIds is built from
 * listByIds and delete. deleteAll checks the current user's context and either drops the whole
 * collection or deletes only that user's rows.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestServiceLogDao;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

//配置Bean
@BeanConfig(
        appId = "apitest",
        beanId = "TestServiceLogDao",
        beanName = "测试记录Dao",
        beanType = "Dao",
        autowired = true,
        singleton = true,
        hotMode = true
)
public class TestServiceLogDaoImpl extends MongoBaseDao<P_TestServiceLogEntry> implements ITestServiceLogDao {




    @Override
    public List<P_TestServiceLogEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestServiceLogEntry.class);
    }

    @Override
    public Document save(P_TestServiceLogEntry appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public P_TestServiceLogEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_TestServiceLogEntry.class);
    }


    @Override
    public int delete(P_TestServiceLogEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    /**
     * Loads the matching entries first, then deletes them one at a time. The count is of loop
     * passes, not of delete's return value, so ids that match no entry add nothing to it.
     */
    @Override
    public int deleteByIds(String ids) throws Exception {
        int r = 0;
        List<P_TestServiceLogEntry> objs = listByIds(ids);
        for (P_TestServiceLogEntry obj : objs){
            delete(obj);
            r++;
        }
        return r;
    }

    @Override
    public void deleteAll() throws Exception {
        Bson filters = null;
        // A system super admin drops the entire collection, which removes every user's logs. Any
        // other user deletes only the documents whose creator equals their own user id.
        if (AppContext.getUserContext().isSystemSuperAdmin()){
            MongoUtil.dropCollection(getDbName(), getTableName());
        }else{
            filters = Filters.eq("creator", AppContext.getUserId());
            MongoUtil.deleteByFilters(getCollection(), filters);
        }
    }

    @Override
    public long getCountByFilters(Bson filters) throws Exception {
        return MongoUtil.getCount(getCollection(), filters);
    }


    @Override
    public List<P_TestServiceLogEntry> listByFilters(Bson filters) throws Exception {
        return MongoUtil.listBeans(getCollection(), filters, P_TestServiceLogEntry.class);
    }

    /**
     * Passes this DAO to the paging helper, so paging uses this DAO's own collection.
     */
    @Override
    public IBasePageBean<P_TestServiceLogEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public List<P_TestServiceLogEntry> listByServiceId(String serviceId, int topNum) throws Exception {
        // Sorts by _id descending and keeps the first topNum documents, so the newest come first.
        // For example, topNum 10 returns up to the 10 latest logs for that serviceId.
        List<Document> docs = MongoUtil.listTopDocs(getCollection(), "_id", -1, Filters.eq("serviceId", serviceId), topNum);
        return DocumentUtil.docs2Beans(docs, P_TestServiceLogEntry.class);
    }
}
