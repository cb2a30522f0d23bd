/*
 * Stores message producer configurations in the Mongo collection supplied by MongoBaseDao, and
 * most methods are a single MongoUtil or MongoPageUtil call. Deletion is the exception:
 * deleteByIds loads the matching records and routes each one through delete. delete first clears
 * the action URL configs linked by the record's id, and only then removes the record itself.
 */
package cn.dornetec.mqbus.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.mqbus.dao.IMqMessageProducerDao;
import cn.dornetec.mqbus.model.P_MqMessageProducer;

import java.util.List;

import org.bson.Document;

/**
 * @Title: MqMessageProducerDaoImpl.java
 * @Description: 消息发布配置mongo实现
 */
@BeanConfig(appId = "mqbus", beanId = "MqMessageProducerDao", beanName = "MQ消息发布配置", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MqMessageProducerDaoImpl extends MongoBaseDao<P_MqMessageProducer> implements IMqMessageProducerDao {
    @Override
    public P_MqMessageProducer getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_MqMessageProducer.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Loading beans instead of deleting by id lets every record pass through delete, so its
        // linked action URL configs go too. The returned count is the number of records found, not
        // a sum of the delete results.
        List<P_MqMessageProducer> objs = listByIds(ids);
        for (P_MqMessageProducer obj : objs) {
            delete(obj);
        }
        return objs.size();
    }

    @Override
    public int delete(P_MqMessageProducer obj) throws Exception {
        // The linked configs are removed before the record, so if the record delete then fails
        // they are already gone. The action URL DAO is looked up from BeanFactory on every call.
        IActionUrlConfigDao apiConfigDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);
        apiConfigDao.deleteByConnecterId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public Document save(P_MqMessageProducer obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_MqMessageProducer> listByPage() throws Exception {
        // No filter is passed, so paging covers the whole collection.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public List<P_MqMessageProducer> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_MqMessageProducer.class);
    }
}
