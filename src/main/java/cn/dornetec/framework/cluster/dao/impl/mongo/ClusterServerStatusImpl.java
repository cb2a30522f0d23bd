/*
 * Mongo DAO for cluster server status entries, looked up by record id, serverId, serverSerialNum
 * or currentServerClusterFlag. getClusterMasterServer resolves a cluster's master from entries
 * whose masterServerFlag is the string "true". If it finds several, it writes the others back as
 * non-masters, so reading the master can also modify data. getFirstServer returns at most one
 * entry of a cluster.
 */
package cn.dornetec.framework.cluster.dao.impl.mongo;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ClusterServerStatusDao", beanName = "集群服务器状态Dao操作类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClusterServerStatusImpl extends MongoBaseDao<P_ClusterServerStatusEntry> implements IClusterServerStatusDao {


    @Override
    public List<P_ClusterServerStatusEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_ClusterServerStatusEntry.class);
    }

    @Override
    public  P_ClusterServerStatusEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ClusterServerStatusEntry.class);
    }

    @Override
    public Document save(P_ClusterServerStatusEntry obj) throws Exception {
        // The bean is converted to a Document first and that document is saved.
        Document doc = DocumentUtil.bean2Doc(obj);
        return MongoUtil.save(getCollection(), doc);
    }



    @Override
    public IBasePageBean<P_ClusterServerStatusEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public P_ClusterServerStatusEntry getByServerId(String serverId) throws Exception {
        Bson filter = Filters.eq("serverId",serverId);
        // Returns a single matching bean for the serverId field.
        return MongoUtil.getBean(getCollection(),filter, P_ClusterServerStatusEntry.class);
    }

    @Override
    public List<P_ClusterServerStatusEntry> listServersByClusterFlag(String clusterFlag) throws Exception {
        // Cluster membership is the currentServerClusterFlag field.
        Bson filter = Filters.eq("currentServerClusterFlag",clusterFlag);
        return MongoUtil.listBeans(getCollection(),filter,P_ClusterServerStatusEntry.class);
    }

    public  int getCount() throws Exception {
        // Counts the whole collection regardless of cluster.
        return MongoUtil.getCount(getCollection());
    }

    public P_ClusterServerStatusEntry getByServerSerialNum(String serverSerialNum) throws Exception {
        Bson filter = Filters.eq("serverSerialNum",serverSerialNum);
        return MongoUtil.getBean(getCollection(),filter, P_ClusterServerStatusEntry.class);
    }
    //获取指定集群的主服务器
    public P_ClusterServerStatusEntry getClusterMasterServer(String clusterFlag) throws Exception {
        // masterServerFlag is stored as text, so the match is against "true", not a boolean.
        Bson filter = Filters.and( Filters.eq("currentServerClusterFlag", clusterFlag), Filters.eq("masterServerFlag","true"));
        List<P_ClusterServerStatusEntry> serverObjs = MongoUtil.listBeans(getCollection(),filter,P_ClusterServerStatusEntry.class);
        // Exactly one master is returned as is, with no writes.
        if (serverObjs.size() == 1) {
            return serverObjs.get(0);
        }else if(serverObjs.size() > 1) {
                //出现多个主服务会保留第一个主服务,其余主服务修改为从服务
                int i = 0;
                // Holds the first listed master, which is the one kept and returned.
                P_ClusterServerStatusEntry firstObj = null;
                // Every master after the first is saved with flag "false"; the first stays master.
                for (P_ClusterServerStatusEntry serverObj : serverObjs) {
                    if (i == 0) {
                        firstObj = serverObj;
                        i++;
                    }else{
                        serverObj.setMasterServerFlag("false");
                        // Each demotion is a separate save; if one throws, earlier demotions stay
                        // written and the exception reaches the caller. Example: masters A, B, C
                        // in list order leave A returned and B and C stored with "false".
                        MongoUtil.save(getCollection(),serverObj);
                    }
                }
            return firstObj;
        }else {
            // Reached only when the list is empty, so the logged count is 0.
            LogUtil.info("集群服务器总数量("+serverObjs.size() +"),在集群(" + clusterFlag + ")服务器中未发现主服务器!");
            return null;
        }
    }
    //获取集群中按默认排序的第一个 服务器
    public P_ClusterServerStatusEntry getFirstServer(String clusterFlag) throws Exception {
        Bson filter = Filters.eq("currentServerClusterFlag", clusterFlag);
        // At most one document is fetched for the cluster.
        List<Document> docs = MongoUtil.listTopDocs(getCollection(),"",1,filter,1);
        // The document is converted to a bean; null means the cluster has no entries.
        if (docs.size() > 0) return DocumentUtil.doc2Bean(docs.get(0),P_ClusterServerStatusEntry.class);
        return null;
    }

}
