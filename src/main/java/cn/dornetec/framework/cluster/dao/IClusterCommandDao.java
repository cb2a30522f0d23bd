/*
 * Defines storage for cluster commands addressed to a receiving server, queried by receiver id and
 * run flag. save and updateRunFlag return the stored Document.
 */
package cn.dornetec.framework.cluster.dao;

import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public  interface IClusterCommandDao  extends IBaseDao<P_ClusterCommandEntry> {

    /**
     * Returns only commands for that receiver whose runFlag equals the given value.
     */
    List<P_ClusterCommandEntry> listAll(String reciveServerId, int runFlag) throws Exception;

    P_ClusterCommandEntry getById(String id) throws Exception;

    int delete(P_ClusterCommandEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    /**
     * In the Mongo implementation shown, returns null instead of saving when an identical pending
     * command already exists.
     */
    Document save(P_ClusterCommandEntry obj) throws Exception;

    Document updateRunFlag(String id, int runFlag) throws Exception;

    void deleteAll(String reciveServerId) throws Exception;

    IBasePageBean<P_ClusterCommandEntry> listByPage(String reciveServerId) throws Exception;

}
