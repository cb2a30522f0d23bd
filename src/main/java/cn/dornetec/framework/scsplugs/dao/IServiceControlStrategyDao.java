/*
 * Declares data access for service control strategy entries: counting them, listing by state, by
 * ids or by page, and looking one up by configId or id. It also declares a configId existence
 * check, save, which returns the stored Document, and delete methods that return counts.
 */
package cn.dornetec.framework.scsplugs.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;

import java.util.List;

import org.bson.Document;

/**
  @note<b>Description:</b>服务控制器数据访问对象接口
*/
public interface IServiceControlStrategyDao extends IBaseDao<P_ServiceControlStrategyEntry> {
    public int getCount() throws Exception;
    /**
     * In the Mongo implementation "*" lists every entry, any other value must equal the state
     * field exactly, and results are sorted by sortNum ascending.
     */
    public List<P_ServiceControlStrategyEntry> listAllConfigs(String state) throws Exception;
    public P_ServiceControlStrategyEntry getBeanByConfigId(String configId) throws Exception;
    public P_ServiceControlStrategyEntry getBeanById(String id) throws Exception;
    public int delete(P_ServiceControlStrategyEntry obj) throws Exception;
    /**
     * Takes the ids as one string, which is handed to the Mongo helper unchanged.
     */
    public int deleteByIds(String ids) throws Exception;
    public Document save(P_ServiceControlStrategyEntry obj) throws Exception;
    public IBasePageBean<P_ServiceControlStrategyEntry> listByPage() throws Exception;
    public boolean isExistConfigId(String configId) throws Exception;
    public List<P_ServiceControlStrategyEntry> listByIds(String ids) throws Exception;
}
