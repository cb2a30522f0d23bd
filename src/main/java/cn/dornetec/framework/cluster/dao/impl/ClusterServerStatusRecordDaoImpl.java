/*
 * Saves server status records into this DAO's Mongo collection. The bean is registered under id
 * "ClusterServerStatusInfoDaoImpl", which differs from the class name, so lookups must use that
 * id.
 */
package cn.dornetec.framework.cluster.dao.impl;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusRecordDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusRecordEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.Objects;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ClusterServerStatusInfoDaoImpl", beanName = "集群服务详情", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClusterServerStatusRecordDaoImpl extends MongoBaseDao<P_ClusterServerStatusRecordEntry> implements IClusterServerStatusRecordDao  {
    @Override
    public int save(P_ClusterServerStatusRecordEntry obj) throws Exception {
        Document doc = MongoUtil.save(getCollection(), obj);
        // Maps the saved document to a count: 1 when MongoUtil.save returned a document, 0 when it
        // returned null.
        return Objects.nonNull(doc)? 1 : 0;
    }
}
