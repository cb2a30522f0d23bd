/*
 * Mongo-backed data access for platform template config records. Each method hands its work to
 * MongoUtil or MongoPageUtil, using the collection that MongoBaseDao supplies. Lookups by id, by
 * an id list and by configId map documents onto P_PlatformTemlateConfig beans, while save returns
 * the written Document. getByConfigId is the path TemplateCodeUtil uses to read a single config
 * value.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "PlatformTemlateConfigDao", beanName = "系统模板代码设置Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformTemlateConfigDaoImpl extends MongoBaseDao<P_PlatformTemlateConfig> implements IPlatformTemlateConfigDao {
    @Override
    public List<P_PlatformTemlateConfig> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_PlatformTemlateConfig.class);
    }

    @Override
    public List<P_PlatformTemlateConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_PlatformTemlateConfig.class);
    }

    @Override
    public P_PlatformTemlateConfig getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_PlatformTemlateConfig.class);
    }

    @Override
    public Document save(P_PlatformTemlateConfig obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public String getByConfigId(String configId) throws Exception {
        // The match is an exact equality filter on the configId field, so an id differing only in
        // case or spacing finds nothing.
        Bson filter = Filters.eq("configId", configId);
        P_PlatformTemlateConfig obj = MongoUtil.getBean(getCollection(), filter, P_PlatformTemlateConfig.class);
        // When no document has that configId, the result is an empty string rather than null, so
        // TemplateCodeUtil.getCode passes "" on to its callers.
        if (obj == null) {
            return "";
        }
        return obj.getConfigValue();
    }

    @Override
    public IBasePageBean<P_PlatformTemlateConfig> listByPage() throws Exception {
        // Paging is delegated by passing this DAO instance itself to MongoPageUtil, which then
        // works against this DAO's collection and bean type.
        return MongoPageUtil.listByPage(this);
    }


}
