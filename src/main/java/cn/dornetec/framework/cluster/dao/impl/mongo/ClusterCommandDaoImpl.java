/*
 * Mongo DAO for cluster commands keyed by reciveServerId and runFlag. save skips a command when a
 * matching one is still pending (runFlag 0). updateRunFlag reloads an entry by id and writes it
 * back with the new flag.
 */
package cn.dornetec.framework.cluster.dao.impl.mongo;

import cn.dornetec.framework.cluster.dao.IClusterCommandDao;
import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ClusterCommandDao", beanName = "集群服务器命令同步执行Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClusterCommandDaoImpl extends MongoBaseDao<P_ClusterCommandEntry> implements IClusterCommandDao {
    public List<P_ClusterCommandEntry> listAll(String reciveServerId, int runFlag) throws Exception{
        // runFlag is boxed so the equality filter matches a stored integer field.
        Bson filters = Filters.and(Filters.eq("reciveServerId", reciveServerId),Filters.eq("runFlag", Integer.valueOf(runFlag)));
        return MongoUtil.listBeans(getCollection(),filters,P_ClusterCommandEntry.class);
    }

    @Override
    public  P_ClusterCommandEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ClusterCommandEntry.class);
    }

    @Override
    public int delete(P_ClusterCommandEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }


    public Document save(P_ClusterCommandEntry obj) throws Exception{
        // The duplicate key is the hash code of the params' JSON text, so getParams() must be
        // non-null; two parameter sets whose JSON strings share a hash code count as the same
        // command.
        String paramsHashCode = String.valueOf(obj.getParams().toJson().hashCode());
        // Only runFlag 0 entries are checked, so a command identical to one that has already run
        // is saved again.
        Bson filters = Filters.and(Filters.eq("reciveServerId", obj.getReciveServerId()),Filters.eq("actionId", obj.getActionId()), Filters.eq("runFlag", Integer.valueOf(0)),
                Filters.eq("paramsHashCode", paramsHashCode));
        //判断是否已存在runFlag为0的相同指令，如果有不进行保存
        Document oldDoc = MongoUtil.getDoc(getCollection(),filters);
        // A null return tells the caller nothing was written.
        if (oldDoc == null){
            return MongoUtil.save(getCollection(), obj);
        }
        return null;
    }

    public void deleteAll(String reciveServerId) throws Exception{
        Bson filters = Filters.eq("reciveServerId", reciveServerId);
        // Removes all of the receiver's commands whatever their runFlag.
        MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public IBasePageBean<P_ClusterCommandEntry> listByPage(String reciveServerId) throws Exception {
        Bson filters = Filters.eq("reciveServerId", reciveServerId);
        // Paging is delegated to MongoPageUtil with this DAO and the receiver filter.
        return MongoPageUtil.listByPage(this,filters);
    }


    @Override
    public Document updateRunFlag(String id, int runFlag) throws Exception {
        // The whole entry is loaded, changed in memory and saved back; an unknown id returns null
        // and writes nothing.
        P_ClusterCommandEntry obj = getById(id);
        if (obj != null){
            obj.setRunFlag(runFlag);
            return MongoUtil.save(getCollection(), obj);
        }
        return null;
    }
}
