package cn.dornetec.mqbus.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.mqbus.model.P_MqTopicManager;

import java.util.List;

import org.bson.Document;

/**
 * @Title: IMqTopicManagerDao.java
 * @Description: 消息主题设置
 */
public interface IMqTopicManagerDao extends IBaseDao<P_MqTopicManager> {
    /**
     * 根据id获取主题信息
     *
     * @param id
     * @return
     * @throws Exception
     */
    public P_MqTopicManager getById(String id) throws Exception;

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
    public int delete(P_MqTopicManager obj) throws Exception;

    /**
     * 保存
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public Document save(P_MqTopicManager obj) throws Exception;

    /**
     * 分页展示主题
     *
     * @return
     * @throws Exception
     */
    IBasePageBean<P_MqTopicManager> listByPage() throws Exception;

    /**
     * 根据ids获得P_MqTopicManager列表
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public List<P_MqTopicManager> listByIds(String ids) throws Exception;

    /**
     * 获得P_MqTopicManager列表
     *
     * @return
     * @throws Exception
     */
    public List<P_MqTopicManager> listAll() throws Exception;
}
