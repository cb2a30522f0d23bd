package cn.dornetec.framework.analysis.dao;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.analysis.model.P_ActionUrlExceptionEntry;

import java.util.Date;

/**
 * api访问日志写日志
 *
 */
public interface IApiAccessLogDao {

    /**
     * 日志写入到db
     *
     */
    public void saveLog(P_ActionUrlAccessLogEntry log, P_ActionUrlExceptionEntry e) throws Exception;


    /**
     * 获取最后写入数据时间日期
     * @return
     */
    public Date getLastWriteDate();
}
