package cn.dornetec.designer.version.dao;

import cn.dornetec.designer.version.model.P_AppVersionEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IAppVersionDao extends IBaseDao<P_AppVersionEntry> {
    /**
     * 根据主健获取实体
     *
     * @param id 主健值
     * @throws Exception
     */
    P_AppVersionEntry getById(String id) throws Exception;

    /**
     * 根据应用ID获取版本记录数
     *
     * @throws Exception
     */
    long getCountByAppId(String dataBaseId) throws Exception;

    /**
     * 删除一条数据
     *
     * @param entity 实体
     * @return 影响记录数
     * @throws Exception
     */
    int delete(P_AppVersionEntry entity) throws Exception;

    /**
     * 逗号连接的多个主键值删除多个实体
     *
     * @param ids 逗号连接的多个主键值
     * @return 影响记录数
     * @throws Exception
     */
    int deleteByIds(String ids) throws Exception;

    /**
     * 保存实体数据
     *
     * @param entity 实体
     * @return 实体对应的Bson文档对象
     * @throws Exception
     */
    Document save(P_AppVersionEntry entity) throws Exception;

    /**
     * 获取分页列表
     *
     * @throws Exception
     */
    IBasePageBean<P_AppVersionEntry> listByPage() throws Exception;
}
