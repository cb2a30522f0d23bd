/*
 * Defines storage for per-server cluster status entries. Entries can be looked up by record id,
 * serverId, serial number or cluster flag, and the master of a cluster can be resolved.
 */
package cn.dornetec.framework.cluster.dao;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IClusterServerStatusDao extends IBaseDao<P_ClusterServerStatusEntry> {


    /**
     * The Mongo implementation returns null when no master exists, and demotes every master but
     * the first when several are found.
     */
    P_ClusterServerStatusEntry getClusterMasterServer(String clusterFlag) throws Exception ;

    P_ClusterServerStatusEntry getFirstServer(String clusterFlag) throws Exception ;

    /**
     * Counts every entry in the collection, not those of one cluster.
     */
    int getCount() throws Exception ;

    List<P_ClusterServerStatusEntry> listAll() throws Exception;

    List<P_ClusterServerStatusEntry>  listServersByClusterFlag(String clusterFlag) throws Exception;

    P_ClusterServerStatusEntry getById(String id) throws Exception;

    P_ClusterServerStatusEntry getByServerId(String serverId) throws Exception;

    P_ClusterServerStatusEntry getByServerSerialNum(String serverSerialNum) throws Exception;



    int delete(P_ClusterServerStatusEntry obj) throws Exception;


    int deleteByIds(String ids) throws Exception;

    Document save(P_ClusterServerStatusEntry obj) throws Exception;

    public void deleteAll() throws Exception;


    IBasePageBean<P_ClusterServerStatusEntry> listByPage() throws Exception;


}
