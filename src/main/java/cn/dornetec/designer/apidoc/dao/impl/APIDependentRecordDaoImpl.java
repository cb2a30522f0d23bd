/*
 * Stores dependency records for API URL configs in a MongoDB collection, passing each operation
 * straight to MongoUtil or MongoPageUtil. Records are reached by id, by an id string, or by an
 * equality filter on urlConfigId.
 */
package cn.dornetec.designer.apidoc.dao.impl;

import cn.dornetec.designer.apidoc.dao.IAPIDependentRecordDao;
import cn.dornetec.designer.apidoc.model.P_APIDependentRecordEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>Title:APIDependentRecordDaoImpl</p>
 */
@BeanConfig(appId = "core", beanId = "APIDependentRecordDao", beanName = "API依赖关系登记记录", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class APIDependentRecordDaoImpl extends MongoBaseDao<P_APIDependentRecordEntry> implements IAPIDependentRecordDao {
    @Override
    public List<P_APIDependentRecordEntry> listByIds(String ids) throws Exception{
        // ids is one string; how it is split into ids is left to MongoUtil.listBeansByIds.
        return MongoUtil.listBeansByIds(this.getCollection(), ids, P_APIDependentRecordEntry.class);
    }

    @Override
    public P_APIDependentRecordEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_APIDependentRecordEntry.class);
    }

    @Override
    public List<P_APIDependentRecordEntry> listByUrlConfigId(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Returns the matching records through listBeans with no count passed, unlike the
        // change-log DAO's listing.
        return MongoUtil.listBeans(this.getCollection(),filter,P_APIDependentRecordEntry.class);
    }

    /**
     * 根据服务的url配置ID删除关联关系
     */
    @Override
    public int deleteByUrlConfigId(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Removes the records of one API and returns the count reported by deleteByFilters.
        return MongoUtil.deleteByFilters(this.getCollection(), filter);
    }

    @Override
    public int delete(P_APIDependentRecordEntry obj) throws Exception {
        // Deletion is driven by the bean itself; which of its fields pick the document is decided
        // by MongoUtil.deleteByBean.
        return MongoUtil.deleteByBean(this.getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(this.getCollection(), ids);
    }

    @Override
    public Document save(P_APIDependentRecordEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(),obj);
    }

    @Override
    public IBasePageBean<P_APIDependentRecordEntry> listByPage(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Paging parameters come from MongoPageUtil; only the urlConfigId filter is supplied here.
        return MongoPageUtil.listByPage(this, filter);
    }
}
