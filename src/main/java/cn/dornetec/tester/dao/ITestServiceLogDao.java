/*
 * Declares storage for test execution log entries, found by Bson filter, by id list, or by service
 * id with a result limit. Unlike the other DAOs here, its filter count returns long and its paging
 * method takes its filter from the caller.
 */
package cn.dornetec.tester.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 测试日志数据接口.
 */
public interface ITestServiceLogDao extends IBaseDao<P_TestServiceLogEntry> {

    long getCountByFilters(Bson filters) throws Exception;

    List<P_TestServiceLogEntry> listByFilters(Bson filters) throws Exception;

    List<P_TestServiceLogEntry> listByIds(String ids) throws Exception;

    List<P_TestServiceLogEntry> listByServiceId(String serviceId, int limit) throws Exception;

    int delete(P_TestServiceLogEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    P_TestServiceLogEntry getById(String id) throws Exception;

    Document save(P_TestServiceLogEntry entry) throws Exception;

    void deleteAll() throws Exception;

    /**
     * Paging uses the caller's filter as given, so any per-user restriction must already be part
     * of it.
     */
    IBasePageBean<P_TestServiceLogEntry> listByPage(Bson filters) throws Exception;

}
