package cn.dornetec.framework.core.classloader.dao;

import cn.dornetec.framework.core.classloader.model.P_ClassCompileLogEntry;

import java.util.List;

import org.bson.Document;

/**
 * Java编译日志服务接口
 */
public interface IClassCompileLogDao {
    /**
     * 根据代理时间查询该服务器的日志信息
     *
     * @return 返回日志列表
     */
    List<P_ClassCompileLogEntry> listByTime(String serverId, String startTime) throws Exception;

    /**
     * 根据ID查询对象
     *
     * @return 返回编译日志对象
     */
    P_ClassCompileLogEntry getById(String id) throws Exception;

    /**
     * 根据记录对象进行删除
     *
     * @param obj 删除对象
     */
    int delete(P_ClassCompileLogEntry obj) throws Exception;

    /**
     * 根据ID集合串进行删除
     *
     * @param ids ID集合串
     */
    int deleteByIds(String ids) throws Exception;

    /**
     * 保存方法
     *
     * @param obj 日志对象
     * @return 返回Document文档
     */
    Document save(P_ClassCompileLogEntry obj) throws Exception;

    /**
     * 保存Java日志对象
     *
     * @param fullClassName 类全称
     * @param javaCode      Java代码
     * @return 返回Document对象
     */
    Document save(String fullClassName, String javaCode) throws Exception;
}
