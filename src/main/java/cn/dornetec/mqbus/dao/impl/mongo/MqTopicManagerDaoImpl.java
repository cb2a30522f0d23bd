/*
 * Stores message topic configurations in a Mongo collection, with each method delegating to
 * MongoUtil or MongoPageUtil. Deleting by ids loads the matching topics and passes each one
 * through delete. delete removes the action URL configs linked by the topic's id before it removes
 * the topic. listAll supplies the full topic list used by the topic REST select endpoint.
 */
package cn.dornetec.mqbus.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.mqbus.dao.IMqTopicManagerDao;
import cn.dornetec.mqbus.model.P_MqTopicManager;

import java.util.List;

import org.bson.Document;

/**
 * @Title: MqTopicManagerDaoImpl.java
 * @Description: 消息主题配置mongo实现
 */
@BeanConfig(appId = "mqbus", beanId = "MqTopicManagerDao", beanName = "MQ主题管理", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MqTopicManagerDaoImpl extends MongoBaseDao<P_MqTopicManager> implements IMqTopicManagerDao {
    @Override
    public P_MqTopicManager getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_MqTopicManager.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Returns the number of topics found. A failure midway leaves the earlier topics already
        // deleted.
        List<P_MqTopicManager> objs = listByIds(ids);
        for (P_MqTopicManager obj : objs) {
            delete(obj);
        }
        return objs.size();
    }

    @Override
    public int delete(P_MqTopicManager obj) throws Exception {
        // Linked configs are cleared first, so an error in deleteByBean leaves them removed while
        // the topic stays.
        IActionUrlConfigDao apiConfigDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);
        apiConfigDao.deleteByConnecterId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public Document save(P_MqTopicManager obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_MqTopicManager> listByPage() throws Exception {
        // Pages over the whole collection with no filter.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public List<P_MqTopicManager> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_MqTopicManager.class);
    }

    @Override
    public List<P_MqTopicManager> listAll() throws Exception {
        // Returns all topics with no filter or scoping.
        return MongoUtil.listAllBeans(getCollection(), P_MqTopicManager.class);
    }
}
