/*
 * Declares the data-access contract for stored SAP data conversion rules: lookups by id, ruleId,
 * ruleId list, id list or category, deletes, saves, paged listing and per-category counts.
 */
package cn.dornetec.connect.sap.dao;

import cn.dornetec.connect.sap.model.P_SAPConnectRuleEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.conversions.Bson;

/**
 * SAP数据转换规则Dao接口
 *
 */
public interface ISAPConnectRuleDao extends IBaseDao<P_SAPConnectRuleEntry> {

    int getCountByCategoryId(String categoryId)throws  Exception;

    P_SAPConnectRuleEntry getById(String id)throws  Exception;

    P_SAPConnectRuleEntry getByRuleId(String ruleId)throws  Exception;

    /**
     * ruleIds is one comma-separated string, and the shown implementation returns rules matching
     * any of its elements.
     */
    List<P_SAPConnectRuleEntry> listByRuleId(String ruleIds)throws  Exception;

    List<P_SAPConnectRuleEntry> listByIds(String ids)throws  Exception;

    int delete(P_SAPConnectRuleEntry obj)throws  Exception;

    int deleteByIds(String ids)throws  Exception;

    int save(P_SAPConnectRuleEntry obj)throws  Exception;

    IBasePageBean<P_SAPConnectRuleEntry> listByPage(Bson bson)throws  Exception;

    /**
     * Matches categoryId exactly and applies no per-user restriction.
     */
    List<P_SAPConnectRuleEntry> listByCategoryId(String categoryId)throws  Exception;

}
