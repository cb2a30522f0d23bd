/*
 * Stores and reads JVM memory and thread sampling records in a MongoDB collection supplied by
 * MongoBaseDao. Saving converts the bean to a Document before writing it. Listing filters by type
 * and server, reads a limited number of documents, maps them back to beans and reverses their
 * order.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.IJvmMonitorSamplingDataDao;
import cn.dornetec.framework.scheduler.model.P_JvmMonitorSamplingEntry;

import com.mongodb.client.model.Filters;

import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "JvmMonitorSamplingDataDao", beanName = "JVM内存及线程采样数据Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class JvmMonitorSamplingDataDaoImpl extends MongoBaseDao<P_JvmMonitorSamplingEntry> implements IJvmMonitorSamplingDataDao {
    /**
     * 获取采样后台内存及采样线程数信息
     *
     * @param type
     * @param serverId
     * @param topNum
     * @return
     * @throws Exception
     */
    @Override
    public List<P_JvmMonitorSamplingEntry> listByHourAndTopNum(String type, String serverId, int topNum) throws Exception {
        // No time field is part of this filter, so the size of the result is bounded only by
        // topNum.
        Bson filters = Filters.and(new Bson[]{Filters.eq("type", type), Filters.eq("serverId", serverId)});

        // Reads topNum records with the filter above.
        List<Document> docs = MongoUtil.listTopDocs(getCollection(), null, -1, filters, topNum);
        List<P_JvmMonitorSamplingEntry> jvmMonitorSamplingDatas = DocumentUtil.docs2Beans(docs, P_JvmMonitorSamplingEntry.class);

        // Reverses the list in place, so callers get the records in the opposite order to the one
        // listTopDocs returned them in.
        Collections.reverse(jvmMonitorSamplingDatas);

        return jvmMonitorSamplingDatas;
    }

    /**
     * 保存JVM监控记录
     *
     * @param obj
     * @return
     * @throws Exception
     */
    @Override
    public Document save(P_JvmMonitorSamplingEntry obj) throws Exception {
        Document doc = DocumentUtil.bean2Doc(obj);
        // Runs after bean2Doc and before save, so it works on the converted Document that is then
        // written.
        MongoUtil.setNotSaveDefaultFieldValues(doc);
        return MongoUtil.save(getCollection(), doc);
    }
}
