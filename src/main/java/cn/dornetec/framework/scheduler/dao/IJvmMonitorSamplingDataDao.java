/*
 * Declares storage for JVM monitor sampling entries on top of IBaseDao: a list query by type,
 * server id and a top count, and a save that returns a BSON Document.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.scheduler.model.P_JvmMonitorSamplingEntry;

import java.util.List;

import org.bson.Document;

public interface IJvmMonitorSamplingDataDao extends IBaseDao<P_JvmMonitorSamplingEntry> {

	List<P_JvmMonitorSamplingEntry> listByHourAndTopNum(String type, String serverId, int topNum) throws Exception;

	Document save(P_JvmMonitorSamplingEntry entry) throws Exception;

}
