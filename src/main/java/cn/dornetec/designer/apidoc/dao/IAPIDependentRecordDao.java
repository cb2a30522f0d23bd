/*
 * Declares data access for records of which services an API depends on, on top of the generic
 * IBaseDao. Records are linked to an API by its URL config id, which is the key for listing,
 * paging and bulk deletion.
 */
package cn.dornetec.designer.apidoc.dao;

import cn.dornetec.designer.apidoc.model.P_APIDependentRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * <p>Title:IAPIDependentRecordDao</p>
 * <p>Description: 服务依赖关系登记记录</p>
 */
public interface IAPIDependentRecordDao extends IBaseDao<P_APIDependentRecordEntry> {
    /**
     * ids is one string carrying several ids, not a list.
     */
    List<P_APIDependentRecordEntry> listByIds(String ids) throws Exception;

    P_APIDependentRecordEntry getById(String id) throws Exception;

    List<P_APIDependentRecordEntry> listByUrlConfigId(String urlConfigId) throws Exception;
    /**
     * 根据服务的url配置ID删除关联关系
     */
    int deleteByUrlConfigId(String urlConfigId) throws Exception;

    int delete(P_APIDependentRecordEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_APIDependentRecordEntry obj) throws Exception;

    IBasePageBean<P_APIDependentRecordEntry> listByPage(String urlConfigId) throws Exception;
}
