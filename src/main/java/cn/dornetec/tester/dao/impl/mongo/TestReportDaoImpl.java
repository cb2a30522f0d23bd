/*
 * Stores test report headers in MongoDB and removes each report's detail rows through detailsDao
 * whenever reports are deleted or cleared. Reads filter on appId or a caller's Bson, and "*" as
 * the app id means every report. Paging and clear both treat a system super admin differently from
 * other users, who are limited to reports whose creator is their own user id. In delete,
 * deleteByIds and clear, detail rows are removed before the reports that own them, while the
 * report ids can still be read.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestReportDao;
import cn.dornetec.tester.dao.ITestReportDetailsDao;
import cn.dornetec.tester.model.P_TestReportEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试报告特征数据Dao接口的实现类.
 *
 */
@BeanConfig(appId = "apitest", beanId = "TestReportDao", beanName = "测试报告Dao", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class TestReportDaoImpl extends MongoBaseDao<P_TestReportEntry> implements ITestReportDao {

    /**
     * Detail row DAO used by delete and clear. It is not assigned in this class, so it must be set
     * before either runs.
     */
    private ITestReportDetailsDao detailsDao;

    @Override
    public List<P_TestReportEntry> listByAppId(String appId) throws Exception {
        // "*" returns every report. appId must not be null, since equals is called on it.
        if (appId.equals("*")) {
            return MongoUtil.listAllBeans(getCollection(), P_TestReportEntry.class);
        } else {
            Bson filter = Filters.eq("appId", appId);
            return MongoUtil.listBeans(getCollection(), filter, P_TestReportEntry.class);
        }
    }

    @Override
    public List<P_TestReportEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestReportEntry.class);
    }

    @Override
    public P_TestReportEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_TestReportEntry.class);
    }

    @Override
    public IBasePageBean<P_TestReportEntry> listByPage() throws Exception {
        // Same admin rule as clear: admins page over all reports, others only over those they
        // created.
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            return MongoPageUtil.listByPage(this);
        } else {
            Bson filters = Filters.eq("creator", AppContext.getUserId());
            return MongoPageUtil.listByPage(this, filters);
        }
    }

    /**
     * Details go first so the report id is still known. The return value comes from deleteByBean
     * for the report document alone.
     */
    @Override
    public int delete(P_TestReportEntry obj) throws Exception {

        // 先删除所有明细数据
        detailsDao.deleteByReportId(obj.getId());

        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Counts reports found and passed to delete; ids that match nothing add nothing to r.
        int r =0;
        List<P_TestReportEntry> objs = listByIds(ids);
        for (P_TestReportEntry obj : objs) {
            delete(obj);
            r++;
        }
        return r;
    }

    @Override
    public Document save(P_TestReportEntry testConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), testConfigEntry);
    }

    @Override
    public void clear() throws Exception {
        // Stays null on the admin path, which needs no filter.
        Bson filters = null;
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            // Every report's details are deleted before the collection goes, because once it is
            // dropped the report ids can no longer be listed.
            for (P_TestReportEntry obj : MongoUtil.listAllBeans(getCollection(), P_TestReportEntry.class)) {
                detailsDao.deleteByReportId(obj.getId());
            }
            // Drops the whole collection instead of deleting document by document, which also
            // removes reports created by other users.
            MongoUtil.dropCollection(getDbName(), getTableName());
        } else {
            // Non-admins clear only their own reports, using the same creator filter as
            // listByPage.
            filters = Filters.eq("creator", AppContext.getUserId());
            for (P_TestReportEntry obj : listByFilters(filters)) {
                detailsDao.deleteByReportId(obj.getId());
            }
            // Applies the same filter to the reports after their details are gone. The reports
            // listed and the reports deleted match unless records change in between.
            MongoUtil.deleteByFilters(getCollection(), filters);
        }
    }

    @Override
    public List<P_TestReportEntry> listByFilters(Bson filters) throws Exception {
        // Passes the filter unchanged; there is no null branch here, unlike
        // TestPlanConfigDaoImpl.listByFilters.
        return MongoUtil.listBeans(getCollection(), filters, P_TestReportEntry.class);
    }

    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public List<Document> listDocsByFilters(Bson filters) throws Exception {
        // Same filter as listByFilters, but returns unmapped documents.
        return MongoUtil.listDocs(getCollection(), filters);
    }

}
