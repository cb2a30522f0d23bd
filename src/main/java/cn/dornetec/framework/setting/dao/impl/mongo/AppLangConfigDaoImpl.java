/*
 * Reads and writes multi-language label entries in the Mongo collection that MongoBaseDao
 * supplies. Each method passes getCollection() and the P_AppLangConfigEntry type to the static
 * MongoUtil or MongoPageUtil helpers. The class keeps no state of its own and is registered as a
 * singleton bean through @BeanConfig, so the collection comes entirely from the base class.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IAppLangConfigDao;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 多语言标签DaoMongo实现类
 */
@BeanConfig(appId = "core", beanId = "AppLangConfigDao", beanName = "多语言标签Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppLangConfigDaoImpl extends MongoBaseDao<P_AppLangConfigEntry> implements IAppLangConfigDao {

    @Override
    public List<P_AppLangConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_AppLangConfigEntry.class);
    }

    @Override
    public List<P_AppLangConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_AppLangConfigEntry.class);
    }

    @Override
    public P_AppLangConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_AppLangConfigEntry.class);
    }

    @Override
    public Document save(P_AppLangConfigEntry appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public P_AppLangConfigEntry getByTagId(String tagId) throws Exception {
        // Looks up by the tagId field rather than the document id; MongoUtil.getBean returns a
        // single entry, so if several entries share a tagId only one of them comes back.
        return MongoUtil.getBean(getCollection(), Filters.eq("tagId", tagId), P_AppLangConfigEntry.class);
    }

    @Override
    public IBasePageBean<P_AppLangConfigEntry> listByPage() throws Exception {
        // Paging, sorting and filtering come from what MongoPageUtil reads for this dao; no extra
        // filter is added here.
        return MongoPageUtil.listByPage(this);
    }

}
