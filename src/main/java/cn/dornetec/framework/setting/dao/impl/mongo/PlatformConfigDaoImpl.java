/*
 * Stores platform settings in Mongo and resolves a configId to its value for the current platform
 * environment. save evicts the ConfigUtil cache entry before writing. getByConfigId finds the
 * entry through getBeanByConfigId, which matches the environment field against ConfigUtil's
 * platform environment or "ALL", and decrypts password values with DesUtil. Listing applies no
 * creator restriction, and callers may pass their own Bson filters for paging or for a sorted
 * list.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 平台设置DaoMongo实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformConfigDao", beanName = "平台设置Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformConfigDaoImpl extends MongoBaseDao<P_PlatformConfigEntry> implements IPlatformConfigDao {

    @Override
    public List<P_PlatformConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_PlatformConfigEntry.class);
    }

    @Override
    public List<P_PlatformConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_PlatformConfigEntry.class);
    }

    @Override
    public P_PlatformConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_PlatformConfigEntry.class);
    }

    @Override
    public Document save(P_PlatformConfigEntry obj) throws Exception {
        // The cache entry for this configId is removed first, even if the save that follows
        // throws.
        ConfigUtil.removeCache(obj.getConfigId());
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public String getByConfigId(String configId) throws Exception {
        P_PlatformConfigEntry obj = getBeanByConfigId(configId);
        if (obj == null)
            return null;
        String value = obj.getConfigValue();
        // Stored password values are encrypted and are decrypted only here; getBeanByConfigId
        // returns them unchanged.
        if (obj.getPasswordValue()) {
            value = DesUtil.decrypt(value);
        }
        return value;
    }

    @Override
    public P_PlatformConfigEntry getBeanByConfigId(String configId) throws Exception {
        String platformEnvironment = ConfigUtil.getPlatformEnvironment();
        Bson filter;
        if (StringUtils.isNotBlank(platformEnvironment)) {
            // The environment match is an unanchored regular expression, so "dev" also matches a
            // stored "dev,test"; "ALL" entries match any environment.
            Bson envFilter = Filters.or(Filters.regex("environment", platformEnvironment), Filters.eq("environment", "ALL"));
            filter = Filters.and(Filters.eq("configId", configId), envFilter);
        } else {
            // With no platform environment set, the environment field is not checked at all.
            filter = Filters.eq("configId", configId);
        }
        return MongoUtil.getBean(getCollection(), filter, P_PlatformConfigEntry.class);
    }

    /**
     * 根据配置参数，获取多环境
     *
     * @param configId：配置参数ID
     * @param env：环境标识字段
     */
    @Override
    public P_PlatformConfigEntry getBeanByConfigId(String configId, String env) throws Exception {
        // The explicit env is applied as a regular expression with no "ALL" fallback.
        Bson filter = Filters.and(Filters.eq("configId", configId), Filters.regex("environment", env));
        return MongoUtil.getBean(getCollection(), filter, P_PlatformConfigEntry.class);
    }

    @Override
    public IBasePageBean<P_PlatformConfigEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public IBasePageBean<P_PlatformConfigEntry> listByPage(Bson filters) throws Exception {
        // The caller's filters are passed to MongoPageUtil along with whatever it reads for
        // paging.
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public List<P_PlatformConfigEntry> listByFilters(Bson filters) throws Exception {
        // Returns every match sorted in ascending order of the sort field.
        return MongoUtil.listBeans(this.getCollection(), filters, "sort", 1, P_PlatformConfigEntry.class);
    }

}
