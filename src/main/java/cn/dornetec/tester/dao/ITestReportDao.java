/*
 * Declares storage for test report headers, found by app id, id list or Bson filter, either as
 * mapped entries or as raw Document objects. The Mongo implementation removes each report's detail
 * rows through ITestReportDetailsDao whenever reports are deleted or cleared.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestReportEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试报告Dao接口.
 */
public interface ITestReportDao extends IBaseDao<P_TestReportEntry> {

    long getCountByAppId(String appId) throws Exception;

    List<P_TestReportEntry> listByAppId(String appId) throws Exception;

    /**
     * Same filtering as listByFilters, but returns raw documents without mapping them to entries.
     */
    List<Document> listDocsByFilters(Bson filters) throws Exception;

    List<P_TestReportEntry> listByFilters(Bson filters) throws Exception;

    int getCountByFilters(Bson filters) throws Exception;

    List<P_TestReportEntry> listByIds(String ids) throws Exception;

    int delete(P_TestReportEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    P_TestReportEntry getById(String id) throws Exception;

    /**
     * Removes the reports the current user may see, together with their detail rows; see
     * TestReportDaoImpl.clear for the admin and non-admin paths.
     */
    void clear() throws Exception;

    Document save(P_TestReportEntry testConfigEntry) throws Exception;

    IBasePageBean<P_TestReportEntry> listByPage() throws Exception;
}
