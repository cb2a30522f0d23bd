/*
 * Data access contract for diary entries. The date, month and year listings take the same string
 * formats that the entry's createDate and createMonth fields hold. save returns the stored Mongo
 * document so callers can read its generated id.
 */
package cn.dornetec.designer.devlog.dao;

import cn.dornetec.designer.devlog.model.P_AppDevelopmentLogEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IAppDevelopmentLogDao extends IBaseDao<P_AppDevelopmentLogEntry> {
    List<P_AppDevelopmentLogEntry> listAll() throws Exception;
    List<P_AppDevelopmentLogEntry> listByDate(String dateStr) throws Exception;
    List<P_AppDevelopmentLogEntry> listByMonth(String month) throws Exception;
    List<P_AppDevelopmentLogEntry> listByYear(String year) throws Exception;
    int getTotalByMonth(String month) throws Exception;
    P_AppDevelopmentLogEntry getById(String id) throws Exception;
    int delete(P_AppDevelopmentLogEntry obj) throws Exception;
    /**
     * Despite the plural name, the controller passes one id per call and adds up the returned
     * counts.
     */
    int deleteByIds(String ids) throws Exception;
    Document save(P_AppDevelopmentLogEntry obj) throws Exception;
    IBasePageBean<P_AppDevelopmentLogEntry> listByPage() throws Exception;
}
