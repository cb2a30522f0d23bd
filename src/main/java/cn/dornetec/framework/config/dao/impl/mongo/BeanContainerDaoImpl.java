/*
 * Reads and writes bean configuration entries in a MongoDB collection obtained through
 * getCollection() from the MongoBaseDao parent. Each lookup builds a Bson filter on one field and
 * hands it to MongoUtil, which maps the matching documents to P_BeanConfigEntry.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IBeanContainerDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class BeanContainerDaoImpl extends MongoBaseDao<P_BeanConfigEntry> implements IBeanContainerDao {

    @Override
    public List<P_BeanConfigEntry> listAllBeans() throws Exception {

        return MongoUtil.listAllBeans(getCollection(), P_BeanConfigEntry.class);
    }

    @Override
    public P_BeanConfigEntry getByBeanId(String beanId) throws Exception {

        // Exact equality match; a null beanId matches documents whose beanId is null or missing.
        Bson filter = Filters.eq("beanId", beanId);

        return MongoUtil.getBean(getCollection(), filter, P_BeanConfigEntry.class);
    }

    @Override
    public List<P_BeanConfigEntry> listAllBeansByAppId(String appIds) throws Exception {
        // Splits on bare commas with no trimming, so "a, b" yields "a" and " b", and the second
        // will not match "b". A null argument throws NullPointerException.
        String[] appIdArray = appIds.split(",");

        List<Bson> bsonList = new ArrayList<>();
        for(String appId : appIdArray) {

            bsonList.add(Filters.eq("appId", appId));
        }

        // One equality filter per id, merged into a single filter by MongoFiltersUtil before the
        // query runs.
        Bson filter = MongoFiltersUtil.getOrBsonByBsonArray(bsonList);

        return MongoUtil.listBeans(getCollection(), filter, P_BeanConfigEntry.class);
    }

    @Override
    public Document save(P_BeanConfigEntry beanobj) throws Exception {
        return MongoUtil.save(getCollection(), beanobj);
    }

    @Override
    public P_BeanConfigEntry getByClassPath(String classPath) throws Exception {

        Bson filter = Filters.eq("classPath", classPath);

        return MongoUtil.getBean(getCollection(), filter, P_BeanConfigEntry.class);
    }
}
