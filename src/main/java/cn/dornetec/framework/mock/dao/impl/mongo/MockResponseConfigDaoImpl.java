/*
 * Manages mock response configurations as P_MockResponseConfigEntry beans, and keeps
 * MockConfigCacheUtil in step with the collection. save and delete write first and then evict the
 * cached copy for the entry's id. deleteByIds loads the matching entries and deletes them one at a
 * time so that each one is evicted. listDocsByPage limits users who are not system super admins to
 * records they created. listAll, listByIds and listByPage apply no such limit.
 */
package cn.dornetec.framework.mock.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.mock.service.MockConfigCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 模拟数据配置数据库操作
 */
@BeanConfig(appId = "core",beanId ="MockResponseConfigDao",beanName ="模拟数据配置Dao",beanType = "Dao"

        ,autowired =false,singleton=true,hotMode=true)
public class MockResponseConfigDaoImpl extends MongoBaseDao<P_MockResponseConfigEntry> implements IMockResponseConfigDao {

    /**
     * For a super admin the filter stays null and every record is paged. Any other user gets only
     * documents whose "creator" equals their user id. Results are sorted by "id" ascending.
     */
    public IBasePageBean<Document> listDocsByPage() throws Exception{
        Bson defaultFilters = null;
        if(!AppContext.getUserContext().isSystemSuperAdmin()){  //如果不是超级管理员
            defaultFilters = Filters.eq("creator", AppContext.getUserId());
        }
        MongoPageParams pageParams = MongoPageUtil.getPageParams(this.getCollection(),defaultFilters,"id","ASC",true);
        return super.listDocsByPage(pageParams);
    }

    public List<P_MockResponseConfigEntry> listAll() throws Exception{
        return MongoUtil.listAllBeans(this.getCollection(),P_MockResponseConfigEntry.class);
    }

    public List<P_MockResponseConfigEntry> listByIds(String ids) throws Exception{
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_MockResponseConfigEntry.class);
    }

    public P_MockResponseConfigEntry getById(String id) throws Exception{
        return MongoUtil.getBeanById(this.getCollection(),id,P_MockResponseConfigEntry.class);
    }


    /**
     * Ids with no stored entry are skipped. The return value is the number of entries found, not
     * the sum of the per-entry delete counts.
     */
    public int deleteByIds(String ids) throws Exception{  //无法使用自身的删除，因为需要清理缓存。
        List<P_MockResponseConfigEntry> objs = listByIds(ids);
        for (P_MockResponseConfigEntry obj:objs) {
            delete(obj);
        }
        return objs.size();
    }

    /**
     * Returns the count from MongoUtil.deleteByBean; the cache is evicted even when that count is
     * zero.
     */
    public int delete(P_MockResponseConfigEntry obj) throws Exception{
        // The cached config is evicted after the record is removed, so lookups stop serving it.
        int i = MongoUtil.deleteByBean(this.getCollection(),obj);
        MockConfigCacheUtil.removeMockDataConfig(obj.getId());
        return i;
    }

    /**
     * Returns the document produced by MongoUtil.save unchanged.
     */
    public Document save(P_MockResponseConfigEntry mockObj) throws Exception{
        // Evicts the cached config for this id after writing, so the next lookup reloads it from
        // the collection instead of using the stale copy.
        Document doc = MongoUtil.save(this.getCollection(),mockObj);
        MockConfigCacheUtil.removeMockDataConfig(mockObj.getId());
        return doc;
    }

    public IBasePageBean<P_MockResponseConfigEntry> listByPage() throws Exception{
        return MongoPageUtil.listByPage(this);
    }
}
