package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

/**
 * Uses the same entity type as IApplicationConfigDao. Here save returns an int, not a Document,
 * and deleteByAppId has no cascade flag.
 */
public interface IApplicationResourcesDao extends IBaseDao<P_ApplicationConfigEntry> {

    /**
     * 列出所有应用
     * @return
     * @throws Exception
     */
    public List<P_ApplicationConfigEntry> listAllApps() throws Exception;

    /**
     * Takes no user argument, so the result is not narrowed by any parameter of this call.
     */
    public List<P_ApplicationConfigEntry> listMyApps() throws Exception;

    /**
     *
     *
     * @param ids
     * 		以逗号分隔的ID组
     * @return
     * 		指定的App的列表信息
     * @throws Exception
     */
    public List<P_ApplicationConfigEntry> listAppsByIds(String ids) throws Exception;

    /**
     *
     *
     * @param appTypes
     * 		以逗号分隔的类型组
     * @return
     * 		指定类型的App的列表信息
     * @throws Exception
     */
    public List<P_ApplicationConfigEntry> listAppsByTypes(String appTypes) throws Exception;


    /**
     * @param appId
     * 		应用的标识ID，主要用于快速检索
     * @return
     * 		指定的App的配置实体
     */
    public P_ApplicationConfigEntry getAppByAppId(String appId) throws Exception;

    /**
     *
     * @param id
     * @return
     * 		指定的App的配置实体
     */
    public P_ApplicationConfigEntry getAppById(String id) throws Exception;


    /**
     *
     *
     * @param appId
     * 		"将要删除的记录对应的主键的值"
     * @return
     * 		操作影响的相关记录
     * @throws Exception
     */
    public int deleteByAppId(String appId) throws Exception;

    /**
     *
     *
     * @param obj
     * 		将要删除的记录对应的实体
     * @return
     * 		操作影响的相关记录
     * @throws Exception
     */
    public int delete(P_ApplicationConfigEntry obj) throws Exception;

    /**
     * 删除多个应用配置记录
     * @param ids
     * 		需要删除的多个应用的id列表，以逗号分隔
     * @throws Exception
     */
    public int deleteByIds(String ids) throws Exception;

    /**
     * 判断应用是否已经存在
     * @param appId
     * @param id
     * @param appType
     * @return
     */
    public boolean isExistAppId(String appId, String id, String appType) throws Exception;

    /**
     *
     *
     * @param T
     * 		将要保存的记录对应的实体
     * @return
     * 		操作影响的相关记录
     * @throws Exception
     */
    public int save(P_ApplicationConfigEntry T) throws Exception;

    /**
     * Applies no filter and returns nothing, unlike the other deletes here, which return an int
     * count.
     */
    public void deleteAll() throws Exception;


    /**
     * 分页显示所有应用
     * @return
     * @throws Exception
     */
    public IBasePageBean<P_ApplicationConfigEntry> listByPage() throws Exception;
}
