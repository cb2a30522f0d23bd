/*
 * Stores and fetches serial-number configuration entries in MongoDB through the collection
 * inherited from MongoBaseDao, offering full listing, lookup by document id or by the configId
 * field, and save, all delegated to MongoUtil.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.ISerialNumberConfigDao;
import cn.dornetec.framework.config.model.P_SerialNumberConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Bean metadata for the framework container: app "core", id "SerialNumberConfigDao", autowired
 * singleton with hotMode set.
 */
@BeanConfig(appId = "core", beanId = "SerialNumberConfigDao", beanName = "系统标准流水号Dao",
        beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class SerialNumberConfigDaoImpl extends  MongoBaseDao<P_SerialNumberConfigEntry>
        implements ISerialNumberConfigDao {
    @Override
    public List<P_SerialNumberConfigEntry> listAllBeans() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_SerialNumberConfigEntry.class);
    }

    @Override
    public P_SerialNumberConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_SerialNumberConfigEntry.class);
    }

    @Override
    public Document save(P_SerialNumberConfigEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public P_SerialNumberConfigEntry getByConfigId(String configId) throws Exception {

        // Unlike getById, which goes by the document id, this matches the configId field exactly;
        // a null configId matches documents that lack the field or hold null.
        Bson filters = Filters.eq("configId", configId);

        return MongoUtil.getBean(getCollection(), filters, P_SerialNumberConfigEntry.class);
    }
}
