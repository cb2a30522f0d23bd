/*
 * Declares persistence for mock field rule configurations. Next to the usual reads by id, deletes,
 * save, listAll and paging, it counts the configured fields under a category and fetches a single
 * entry by configId alongside getById.
 */
package cn.dornetec.framework.mock.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.mock.model.P_MockFieldRuleConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IMockFieldRuleConfigDao extends IBaseDao<P_MockFieldRuleConfigEntry> {
    /**
     * 获得指定类别下的配置字段数
     *
     * @param categoryId
     * @return
     * @throws Exception
     */
    int getCountByCategoryId(String categoryId) throws Exception;

    List<P_MockFieldRuleConfigEntry> listAll() throws Exception;

    List<P_MockFieldRuleConfigEntry> listByIds(String ids) throws Exception;

    /**
     * 获得指定ID的配置内容
     *
     * @param configId
     * @return
     * @throws Exception
     */
    P_MockFieldRuleConfigEntry getByConfigId(String configId) throws Exception;

    P_MockFieldRuleConfigEntry getById(String id) throws Exception;

    int delete(P_MockFieldRuleConfigEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_MockFieldRuleConfigEntry obj) throws Exception;

    /**
     * Returns void, so no count of the removed entries comes back.
     */
    void deleteAll() throws Exception;

    IBasePageBean<P_MockFieldRuleConfigEntry> listByPage() throws Exception;
}
