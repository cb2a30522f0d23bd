/*
 * Stores and reads user login history records in a Mongo collection; UserLoginHistoryDaoUtil picks
 * this implementation when data is not kept in a relational database. Each method hands the
 * collection from MongoBaseDao to a MongoUtil or MongoPageUtil helper, converting between
 * P_UserLoginHistoryEntry beans and Documents.
 */
package cn.dornetec.framework.login.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.login.dao.IOrgUserLoginHistoryDao;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用户登录日志Dao mongodb实现
 */

@BeanConfig(appId = "core", beanId = "OrgUserLoginHistoryDao", beanName = "用户登录日志Dao实现类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class OrgUserLoginHistoryDaoImpl extends MongoBaseDao<P_UserLoginHistoryEntry> implements IOrgUserLoginHistoryDao {
    @Override
    public P_UserLoginHistoryEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_UserLoginHistoryEntry.class);
    }

    @Override
    public List<P_UserLoginHistoryEntry> listByUserId(String userId, String startTime, int limit) throws Exception {
        // Both conditions must hold, and loginTime is matched with $gte, so a record stamped
        // exactly at startTime is included in the window.
        Bson filter = Filters.and(Filters.eq("userId", userId), Filters.gte("loginTime", startTime));

        return MongoUtil.listBeans(getCollection(), filter, P_UserLoginHistoryEntry.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public int delete(P_UserLoginHistoryEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int save(P_UserLoginHistoryEntry obj) throws Exception {
        Document doc = DocumentUtil.bean2Doc(obj);
        // The generated id is written under the id key after conversion, replacing whatever id
        // value the bean carried.
        doc.put("id", DocumentUtil.getNewDocumentId());
        return MongoUtil.insert(getCollection(), doc);
    }

    @Override
    public IBasePageBean<P_UserLoginHistoryEntry> listByPage(Bson filters) throws Exception {
        // Paging is delegated to MongoPageUtil, which receives this Dao itself together with the
        // raw filter.
        return MongoPageUtil.listByPage(this, filters);
    }

}
