/*
 * Persists one server status record and reports how many were written.
 */
package cn.dornetec.framework.cluster.dao;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;

public interface IClusterServerStatusRecordDao extends IBaseDao<P_ClusterServerStatusRecordEntry> {
     int save(P_ClusterServerStatusRecordEntry obj) throws Exception;
}
