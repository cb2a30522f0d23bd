/*
 * Declares storage for the detail rows of a test report, each tied to its report through reportId.
 * TestReportDaoImpl calls deleteByReportId before it removes a report, so the rows go before the
 * header that owns them.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestReportDetailsEntry;

import java.util.List;

import org.bson.Document;

/**
 * 测试报告明细数据Dao接口.
 */
public interface ITestReportDetailsDao extends IBaseDao<P_TestReportDetailsEntry> {

    long getCountByAppId(String appId) throws Exception;

    /**
     * 根据测试报告Id查询测试明细数据.
     *
     * @param reportId：测试报告Id
     * @return
     * @throws Exception：异常
     */
    List<P_TestReportDetailsEntry> listByReportId(String reportId) throws Exception;

    List<P_TestReportDetailsEntry> listByIds(String ids) throws Exception;

    int delete(P_TestReportDetailsEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    /**
     * Removes every detail row whose reportId equals the argument and returns how many went.
     */
    int deleteByReportId(String reportId) throws Exception;

    P_TestReportDetailsEntry getById(String id) throws Exception;

    Document save(P_TestReportDetailsEntry testConfigEntry) throws Exception;

    IBasePageBean<P_TestReportDetailsEntry> listByPage() throws Exception;
}
