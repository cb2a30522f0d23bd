package cn.dornetec.mqbus.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.mqbus.model.P_MqReceiveMessageLog;

import java.util.List;

import org.bson.Document;

/**
 * @Title: IMqReceiveMessageLogDao.java
 * @Description: 从消息总线接收到的消息存储
 */
public interface IMqReceiveMessageLogDao extends IBaseDao<P_MqReceiveMessageLog> {

    /**
     * 根据对象id获取P_MqReceiveMessageLog
     *
     * @param id
     * @return
     * @throws Exception
     */
    public P_MqReceiveMessageLog getById(String id) throws Exception;

    /**
     * 根据id进行删除P_MqReceiveMessageLog
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public int deleteByIds(String ids) throws Exception;

    /**
     * 根据实体对象进行删除P_MqReceiveMessageLog
     *
     * @param obj
     * @return
     * @throws Exception
     */
    public int delete(P_MqReceiveMessageLog obj) throws Exception;

    /**
     * 清空指定监听器日志
     *
     * @param parentConfigId
     * @return
     * @throws Exception
     */
    int deleteByParentId(String parentConfigId) throws Exception;

    /**
     * 保存数据
     *
     * @param configObj
     * @return
     * @throws Exception
     */
    public Document save(P_MqReceiveMessageLog configObj) throws Exception;

    /**
     * 分页列出指定监听器接收到的消息
     *
     * @param parentConfigId
     * @param status
     * @return
     * @throws Exception
     */
    IBasePageBean<P_MqReceiveMessageLog> listByPage(String parentConfigId, int status) throws Exception;

    /**
     * 列出指定时间之后状态为1的消息id
     *
     * @return
     * @throws Exception
     */
    List<String> listFailedLogIds() throws Exception;
}
