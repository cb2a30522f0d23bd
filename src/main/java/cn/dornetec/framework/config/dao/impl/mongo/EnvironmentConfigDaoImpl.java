/*
 * Data access for environment configuration entries stored in MongoDB: full listing, lookup by id,
 * save and paged listing, each delegated to MongoUtil or MongoPageUtil over the collection
 * inherited from MongoBaseDao.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IEnvironmentConfigDao;
import cn.dornetec.framework.config.model.P_EnvironmentConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;

/**
 * Bean metadata for the framework container: app "core", id "EnvironmentConfigDao", autowired
 * singleton with hotMode set.
 */
@BeanConfig(appId = "core", beanId = "EnvironmentConfigDao", beanName = "配置环境管理",
        beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class EnvironmentConfigDaoImpl extends MongoBaseDao<P_EnvironmentConfig> implements IEnvironmentConfigDao {

    @Override
    public List<P_EnvironmentConfig> listAllBeans() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_EnvironmentConfig.class);
    }

    @Override
    public P_EnvironmentConfig getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_EnvironmentConfig.class);
    }

    @Override
    public Document save(P_EnvironmentConfig obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public IBasePageBean<Document> listByPage() throws Exception {
        // No page arguments are passed; the DAO itself is handed over so the paging utility can
        // reach its collection, and the results stay raw Documents rather than
        // P_EnvironmentConfig.
        return MongoPageUtil.listDocsByPage(this);
    }
}
