package cn.dornetec.mqbus.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title: IMqSubscribeConfigDao.java
 * @Package cn.dornetec.mqbus.dao
 */
public interface IMqSubscribeConfigDao extends IBaseDao<P_MqSubscribeConfig> {

    /**
     * 根据对象id获取P_MqSubscribeConfig
     *
     * @param id
     * @return
     * @throws Exception
     */
    public P_MqSubscribeConfig getById(String id) throws Exception;

    /**
     * 根据id进行删除
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public int deleteByIds(String ids) throws Exception;

    /**
     * 根据ids获得P_MqSubscribeConfig列表
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public List<P_MqSubscribeConfig> listByIds(String ids) throws Exception;

    /**
     * 获得P_MqSubscribeConfig列表
     *
     * @return
     * @throws Exception
     */
    public List<P_MqSubscribeConfig> listAll() throws Exception;

    /**
     * 根据实体对象进行删除
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public int delete(P_MqSubscribeConfig obj) throws Exception;

    /**
     * 保存
     *
     * @param configObj
     * @return
     * @throws Exception
     */
    public Document save(P_MqSubscribeConfig configObj) throws Exception;

    /**
     * 分页列出订阅者
     *
     * @param filters
     * @return
     * @throws Exception
     */
    public IBasePageBean<P_MqSubscribeConfig> listByPage(Bson filters) throws Exception;
}
