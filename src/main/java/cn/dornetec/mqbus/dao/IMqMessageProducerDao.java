package cn.dornetec.mqbus.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.mqbus.model.P_MqMessageProducer;

import java.util.List;

import org.bson.Document;

/**
 * @Title: IMqMessageProducerDao.java
 * @Package cn.dornetec.mqbus.dao
 * @Description: 消息生产者配置
 */
public interface IMqMessageProducerDao extends IBaseDao<P_MqMessageProducer> {
    /**
     * 根据id获取生产者信息
     *
     * @param id
     * @return
     * @throws Exception
     */
    public P_MqMessageProducer getById(String id) throws Exception;

    /**
     * 根据id进行删除
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public int deleteByIds(String ids) throws Exception;

    /**
     * 根据实体对象进行删除
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public int delete(P_MqMessageProducer obj) throws Exception;

    /**
     * 保存
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public Document save(P_MqMessageProducer obj) throws Exception;

    /**
     * 分页展示生产者
     *
     * @return
     * @throws Exception
     */
    IBasePageBean<P_MqMessageProducer> listByPage() throws Exception;

    /**
     * 根据ids获得P_MqMessageProducer列表
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public List<P_MqMessageProducer> listByIds(String ids) throws Exception;
}
