/*
 * Implements the tags DAO on MongoDB. Lookup and saving go through MongoUtil on the collection
 * from MongoBaseDao. Deletion is delegated to MongoBaseDao's own methods, and paging goes to
 * MongoPageUtil without a filter. The class holds no state of its own.
 */
package cn.dornetec.designer.tags.dao.impl.mongo;

import cn.dornetec.designer.tags.dao.ITagsConfigEntryDao;
import cn.dornetec.designer.tags.model.P_TagsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;

/**
 * Registered under beanId "TagsConfigEntryDao" as an autowired singleton.
 */
@BeanConfig(appId = "core", beanId = "TagsConfigEntryDao", autowired = true, singleton = true, hotMode = true, beanType = "Dao", beanName = "标签管理Dao实现类")
/**
 * #类说明：
 * P_TagsConfigEntryDao类接口实现
 */
public class TagsConfigEntryDaoImpl extends MongoBaseDao<P_TagsConfigEntry> implements ITagsConfigEntryDao {
    @Override
    public List<P_TagsConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(), ids, P_TagsConfigEntry.class);
    }

    @Override
    public P_TagsConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_TagsConfigEntry.class);
    }

    @Override
    public int delete(P_TagsConfigEntry obj) throws Exception {
        // Delegates to MongoBaseDao's own delete instead of MongoUtil, so its behaviour follows
        // the base class.
        return super.delete(obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return super.deleteByIds(ids);
    }

    @Override
    public Document save(P_TagsConfigEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_TagsConfigEntry> listByPage() throws Exception {
        // Calls the filterless paging overload, so pages cover the whole collection.
        return MongoPageUtil.listByPage(this);
    }
}
