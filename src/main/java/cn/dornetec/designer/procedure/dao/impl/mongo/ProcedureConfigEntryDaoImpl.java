/*
 * Implements the procedure configuration DAO on MongoDB. Each method takes the collection that
 * MongoBaseDao supplies and hands it, with the caller's filter, ids or entry, to the shared
 * MongoUtil helpers. Paging goes through MongoPageUtil instead. The class keeps no state of its
 * own, so its behaviour rests entirely on the base class and on those helpers.
 */
package cn.dornetec.designer.procedure.dao.impl.mongo;

import cn.dornetec.designer.procedure.dao.IProcedureConfigEntryDao;
import cn.dornetec.designer.procedure.model.P_ProcedureConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Registered under beanId "ProcedureConfigEntryDao" as a singleton. autowired = false, unlike the
 * tags DAO and the tags controller.
 */
@BeanConfig(appId = "core", beanId = "ProcedureConfigEntryDao", autowired = false, singleton = true, hotMode = true, beanType = "Dao", beanName = "存储过程Dao类")
/**
 * #类说明：
 * P_ProcedureConfigEntryDao类接口实现
 */
public class ProcedureConfigEntryDaoImpl extends MongoBaseDao<P_ProcedureConfigEntry> implements IProcedureConfigEntryDao {
    @Override
    public long getCountByFilters(Bson filters) throws Exception {
        // Counts only the documents that match the filter and does not load them. It pairs with
        // listByPage when a caller needs a total.
        return MongoUtil.getCount(this.getCollection(), filters);
    }

    @Override
    public List<P_ProcedureConfigEntry> listByFilters(Bson filters) throws Exception {
        return MongoUtil.listBeans(this.getCollection(), filters, P_ProcedureConfigEntry.class);
    }

    @Override
    public List<P_ProcedureConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(), ids, P_ProcedureConfigEntry.class);
    }

    @Override
    public P_ProcedureConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_ProcedureConfigEntry.class);
    }

    @Override
    public int delete(P_ProcedureConfigEntry obj) throws Exception {
        // Deletion goes through MongoUtil.deleteByBean on the collection, whereas the tags DAO
        // calls the base class's own delete.
        return MongoUtil.deleteByBean(this.getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(this.getCollection(), ids);
    }

    @Override
    public Document save(P_ProcedureConfigEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_ProcedureConfigEntry> listByPage(Bson filters) throws Exception {
        // Passes this DAO itself, not its collection, together with the filter, so the page bean
        // is built from this DAO's own collection and entry type.
        return MongoPageUtil.listByPage(this, filters);
    }
}
