/*
 * Persists messages received from the bus as log records in a Mongo collection and serves them per
 * listener, keyed by parentConfigId. Reads and deletes go straight to MongoUtil, by id, by bean or
 * by filter. listByPage narrows by status unless the sentinel 6 is given. listFailedLogIds
 * collects the ids of recent records with status 0.
 */
package cn.dornetec.mqbus.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.mqbus.dao.IMqReceiveMessageLogDao;
import cn.dornetec.mqbus.model.P_MqReceiveMessageLog;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title: MqReceiveMessageLogDaoImpl.java
 */
@BeanConfig(appId = "mqbus", beanId = "MqReceiveMessageLogDao", beanName = "MQ接收到的消息存储", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MqReceiveMessageLogDaoImpl extends MongoBaseDao<P_MqReceiveMessageLog> implements IMqReceiveMessageLogDao {
    @Override
    public P_MqReceiveMessageLog getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_MqReceiveMessageLog.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Deletes by id directly, with no per-record cleanup, unlike the producer and topic DAOs.
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public int delete(P_MqReceiveMessageLog obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public Document save(P_MqReceiveMessageLog obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_MqReceiveMessageLog> listByPage(String parentConfigId, int status) throws Exception {
        // Example: parentConfigId L1 with status 2 matches records having parentConfigId L1 and
        // status 2, while status 6 matches every L1 record.
        Bson filters = Filters.eq("parentConfigId", parentConfigId);
        // status 6 lists messages of every status
        if (status != 6) {
            filters = Filters.and(filters, Filters.eq("status", status));
        }
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public int deleteByParentId(String parentConfigId) throws Exception {
        // Removes every log of one listener, and returns the count that MongoUtil reports.
        Bson filters = Filters.eq("parentConfigId", parentConfigId);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public List<String> listFailedLogIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // The cutoff comes from DateTimeUtil.addDateTime(12, -30), which offsets the current time,
        // and is then formatted as a string. Filters.gte compares editTime with that string, so
        // the cutoff works only as far as stored editTime values share the same sortable format.
        String prveDateTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(12, -30), "");
        // Only failed (status 0) logs at or after the computed time are returned.
        Bson filters = Filters.and(Filters.gte("editTime", prveDateTime), Filters.eq("status", 0));
        // Only the id value of each matching document is kept, and the list is empty when nothing
        // matches.
        List<Document> docs = MongoUtil.listDocs(getCollection(), filters, "id");
        for (Document doc : docs) {
            ids.add(doc.getString("id"));
        }
        return ids;
    }
}
