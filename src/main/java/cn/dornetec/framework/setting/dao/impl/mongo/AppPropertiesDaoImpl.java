/*
 * Stores application parameters in Mongo and resolves a configId to its value for the current
 * platform environment. save evicts the ConfigUtil cache entry before writing. getByConfigId
 * delegates to getBeanByConfigId, which narrows the match by ConfigUtil's platform environment,
 * and then decrypts the value with DesUtil when the entry is flagged as a password. Paged listing
 * limits ordinary users to entries whose creator is their own user id, while listAllByPage applies
 * no such limit.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 应用参数设置DaoMongo实现类
 */
@BeanConfig(appId = "core", beanId = "AppPropertiesDao", beanName = "应用参数设置Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppPropertiesDaoImpl extends MongoBaseDao<P_AppPropertiesEntry> implements IAppPropertiesDao {

    @Override
    public List<P_AppPropertiesEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_AppPropertiesEntry.class);
    }

    @Override
    public List<P_AppPropertiesEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_AppPropertiesEntry.class);
    }

    @Override
    public P_AppPropertiesEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_AppPropertiesEntry.class);
    }

    @Override
    public Document save(P_AppPropertiesEntry obj) throws Exception {
        // The cache entry keyed by configId is dropped before the write, so it is dropped even
        // when the save itself then fails.
        ConfigUtil.removeCache(obj.getConfigId());
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public String getByConfigId(String configId) throws Exception {
        P_AppPropertiesEntry obj = getBeanByConfigId(configId);
        if (obj == null)
            return null;
        String value = obj.getConfigValue();
        // Password entries hold the encrypted text; only this method decrypts it, while
        // getBeanByConfigId returns the stored text as is.
        if (obj.getPasswordValue()) {
            value = DesUtil.decrypt(value);
        }
        return value;
    }

    @Override
    public P_AppPropertiesEntry getBeanByConfigId(String configId) throws Exception {
        String platformEnvironment = ConfigUtil.getPlatformEnvironment();
        Bson filter;
        if (StringUtils.isNotBlank(platformEnvironment)) {
            // Filters.regex is an unanchored match, so an environment field such as "dev,test"
            // matches the platform environment "test"; entries marked "ALL" match every
            // environment.
            Bson envFilter = Filters.or(Filters.regex("environment", platformEnvironment), Filters.eq("environment", "ALL"));
            filter = Filters.and(Filters.eq("configId", configId), envFilter);
        } else {
            // Without a platform environment the environment field is ignored, and any entry with
            // this configId may be returned.
            filter = Filters.and(Filters.eq("configId", configId));
        }
        return MongoUtil.getBean(getCollection(), filter, P_AppPropertiesEntry.class);
    }

    /**
     * 根据配置参数，获取多环境
     *
     * @param configId：配置参数ID
     * @param env：环境标识字段
     */
    @Override
    public P_AppPropertiesEntry getBeanByConfigId(String configId, String env) throws Exception {
        // Unlike the one-argument form, this has no "ALL" fallback, and env is applied as a
        // regular expression on the environment field.
        Bson filter = Filters.and(Filters.eq("configId", configId), Filters.regex("environment", env));
        return MongoUtil.getBean(getCollection(), filter, P_AppPropertiesEntry.class);
    }

    @Override
    public IBasePageBean<P_AppPropertiesEntry> listByPage() throws Exception {
        // 非超级管理员只能看到自己创建的参数
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            return MongoPageUtil.listByPage(this);
        }
        Bson defaultFilters = Filters.eq("creator", AppContext.getUserId());
        return MongoPageUtil.listByPage(this, defaultFilters);
    }

    @Override
    public IBasePageBean<P_AppPropertiesEntry> listAllByPage() throws Exception {
        // Pages the same way a super admin sees listByPage, with no creator filter whatever the
        // caller's role.
        return MongoPageUtil.listByPage(this);
    }
}
