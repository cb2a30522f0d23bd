package cn.dornetec.designer.task.dao;

import cn.dornetec.designer.task.model.P_AppTaskEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 功能描述: 开发任务Dao <br>
 *
 */
public interface IAppTaskDao extends IBaseDao<P_AppTaskEntry> {


    /**
     * 列出指定状态的任务前n条
     *
     * @return
     */
    List<Document> listAllTaskForBoard(int topNum, String taskState) throws Exception;


    /**
     * 获取最近topNum条任务
     *
     * @param topNum
     * @return
     * @throws Exception
     */
    List<Document> listAllTask(int topNum) throws Exception;

    /**
     * 根据任务状态获取任务列表
     *
     * @param taskState
     * @return
     */
    List<P_AppTaskEntry> listByTaskState(String taskState) throws Exception;

    /**
     * 根据ID获取任务
     *
     * @param id
     */
    P_AppTaskEntry getById(String id) throws Exception;

    /**
     * 删除任务
     *
     * @param obj 任务对象
     */
    int delete(P_AppTaskEntry obj) throws Exception;

    /**
     * 删除任务
     *
     * @param ids 删除记录IDS
     */
    int deleteByIds(String ids) throws Exception;

    /**
     * 保存
     *
     * @param obj
     */
    Document save(P_AppTaskEntry obj) throws Exception;

    /**
     * 改变任务状态
     *
     * @param taskId
     */
    Document changeTaskState(String taskId, String newTaskState) throws Exception;

    IBasePageBean<P_AppTaskEntry> listByPage() throws Exception;
}
