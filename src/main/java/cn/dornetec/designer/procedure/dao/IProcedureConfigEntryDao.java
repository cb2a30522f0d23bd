/*
 * Declares the data-access contract for procedure configuration records, built on the generic base
 * DAO for P_ProcedureConfigEntry. It adds counting and listing by a BSON filter, lookup and
 * deletion by id, saving, and filtered paging. Every method may throw a checked exception.
 */
package cn.dornetec.designer.procedure.dao;

import cn.dornetec.designer.procedure.model.P_ProcedureConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * IProcedureConfigEntryDao类说明：
 * P_ProcedureConfigEntryDao数据库接口类基础方法接口
 */
public interface IProcedureConfigEntryDao extends IBaseDao<P_ProcedureConfigEntry> {

    long getCountByFilters(Bson filters) throws Exception;

    List<P_ProcedureConfigEntry> listByFilters(Bson filter) throws Exception;

    List<P_ProcedureConfigEntry> listByIds(String ids) throws Exception;

    P_ProcedureConfigEntry getById(String id) throws Exception;

    int delete(P_ProcedureConfigEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_ProcedureConfigEntry obj) throws Exception;

    /**
     * Unlike the tags DAO, paging here takes a filter, so callers can page through a subset of
     * records.
     */
    IBasePageBean<P_ProcedureConfigEntry> listByPage(Bson filter) throws Exception;
}
