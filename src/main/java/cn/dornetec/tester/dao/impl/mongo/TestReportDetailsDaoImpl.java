/*
 * Stores the detail rows of test reports in MongoDB, each tied to its report through a reportId
 * field. listByReportId and deleteByReportId share the same exact-match filter, so the rows listed
 * for a report are the rows deleted with it. TestReportDaoImpl calls that delete when a report is
 * deleted or cleared. Paging here covers the whole collection, with no creator filter.
 */
package cn.dornetec.tester.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.tester.dao.ITestReportDetailsDao;
import cn.dornetec.tester.model.P_TestReportDetailsEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试报告明细数据Dao实现类.
 *
 */
@BeanConfig(appId = "apitest", beanId = "TestReportDetailsDao", beanName = "测试报告的明细数据", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class TestReportDetailsDaoImpl extends MongoBaseDao<P_TestReportDetailsEntry> implements ITestReportDetailsDao {

    @Override
    public List<P_TestReportDetailsEntry> listByReportId(String reportId) throws Exception {
        Bson filter = Filters.eq("reportId", reportId);
        return MongoUtil.listBeans(getCollection(), filter, P_TestReportDetailsEntry.class);
    }

    @Override
    public List<P_TestReportDetailsEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_TestReportDetailsEntry.class);
    }

    @Override
    public P_TestReportDetailsEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_TestReportDetailsEntry.class);
    }

    @Override
    public IBasePageBean<P_TestReportDetailsEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public int deleteByReportId(String reportId) throws Exception {
        // One filtered delete covers all rows of the report. The count of removed rows is
        // returned, but TestReportDaoImpl ignores it.
        Bson filter = Filters.eq("reportId", reportId);
        return MongoUtil.deleteByFilters(getCollection(), filter);
    }

    @Override
    public Document save(P_TestReportDetailsEntry testConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), testConfigEntry);
    }

}
