/*
 * Stores subscriber configurations in a Mongo collection through MongoUtil and MongoPageUtil.
 * Paged listing is scoped to the current user from AppContext. Anyone who is not a system super
 * admin sees only records whose creator equals their user id, combined with any filter the caller
 * gives. getById, listByIds and listAll apply no such scoping.
 */
package cn.dornetec.mqbus.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.mqbus.dao.IMqSubscribeConfigDao;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title: MqSubscribeConfigDaoImpl.java
 * @Description: 消息订阅配置mongo实现
 */
@BeanConfig(appId = "mqbus", beanId = "MqSubscribeConfigDao", beanName = "消息订阅者", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MqSubscribeConfigDaoImpl extends MongoBaseDao<P_MqSubscribeConfig> implements IMqSubscribeConfigDao {
    @Override
    public P_MqSubscribeConfig getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_MqSubscribeConfig.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Deletes by id directly, without loading the records first.
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public List<P_MqSubscribeConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_MqSubscribeConfig.class);
    }

    @Override
    public int delete(P_MqSubscribeConfig obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public Document save(P_MqSubscribeConfig obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_MqSubscribeConfig> listByPage(Bson filters) throws Exception {
        // Example: a non-admin user u1 with filter topic=t gets creator=u1 AND topic=t, and with
        // null filters gets only creator=u1. A super admin keeps the caller's filters unchanged,
        // even when they are null.
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            if (filters != null) {
                filters = Filters.and(filters, Filters.eq("creator", AppContext.getUserId()));
            } else {
                filters = Filters.eq("creator", AppContext.getUserId());
            }
        }
        // The filter that reaches MongoPageUtil is either the scoped one or the caller's own.
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public List<P_MqSubscribeConfig> listAll() throws Exception {
        // Returns every record regardless of creator.
        return MongoUtil.listAllBeans(getCollection(), P_MqSubscribeConfig.class);
    }
}
