/*
 * Stores change-log history entries for API URL configs in a MongoDB collection, handing most
 * reads and deletes to MongoUtil by id, id string or urlConfigId filter. recoveryApi links this
 * collection to the URL config collection of IActionUrlConfigDao: it reads the raw history
 * document, copies its embedded apiDoc snapshot over the matching URL config, then appends a
 * history entry recording the restore. Paging passes this DAO and a urlConfigId filter to
 * MongoPageUtil.
 */
package cn.dornetec.designer.apidoc.dao.impl;

import cn.dornetec.designer.apidoc.dao.IAPIChangeLogHistoryDao;
import cn.dornetec.designer.apidoc.model.P_APIChangeLogHistoryEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>Title:APIChangeLogHistoryDaoImpl</p>
 */
@BeanConfig(appId = "core", beanId = "APIChangeLogHistoryDao", beanName = "API修改历史记录", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class APIChangeLogHistoryDaoImpl extends MongoBaseDao<P_APIChangeLogHistoryEntry> implements IAPIChangeLogHistoryDao {
    @Override
    public List<P_APIChangeLogHistoryEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(), ids, P_APIChangeLogHistoryEntry.class);
    }

    @Override
    public P_APIChangeLogHistoryEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_APIChangeLogHistoryEntry.class);
    }

    @Override
    public List<P_APIChangeLogHistoryEntry> listByUrlConfigId(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Filters by urlConfigId and passes 50 to listTopDocs; the raw Documents are then mapped
        // to beans by DocumentUtil rather than loaded as beans directly.
        List<Document> docs = MongoUtil.listTopDocs(this.getCollection(), "", 1, filter, 50);
        return DocumentUtil.docs2Beans(docs,P_APIChangeLogHistoryEntry.class);
    }

    @Override
    public int deleteByUrlConfigId(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Returns the count MongoUtil reports; once an API's entries are gone, none of its
        // snapshots can be restored.
        return MongoUtil.deleteByFilters(this.getCollection(), filter);
    }

    @Override
    public int delete(P_APIChangeLogHistoryEntry obj) throws Exception {
        return MongoUtil.deleteByBean(this.getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(this.getCollection(), ids);
    }

    @Override
    public Document save(P_APIChangeLogHistoryEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_APIChangeLogHistoryEntry> listByPage(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        return MongoPageUtil.listByPage(this,filter);
    }

    @Override
    public boolean recoveryApi(String id) throws Exception {
        // Reads the raw Document, not a bean, so the nested apiDoc snapshot can be taken out as a
        // Document and saved as is.
        Document doc = MongoUtil.getDocById(this.getCollection(),id);
        // A missing id, or an entry without a snapshot such as one written by a restore below,
        // returns false and changes nothing.
        if(doc != null && doc.containsKey("apiDoc")){
            // 用历史快照覆盖当前的API配置
            IActionUrlConfigDao actionUrlConfigDao = BeanFactory.getBean(IActionUrlConfigDao.class);

            // The snapshot is written back to the URL config it was taken from (a snapshot taken at
            // creation carries no id), so any field it lacks is not restored.
            Document apiDoc = doc.get("apiDoc", Document.class);
            apiDoc.put("id", doc.getString("urlConfigId"));
            MongoUtil.save(actionUrlConfigDao.getCollection(),apiDoc);
            P_APIChangeLogHistoryEntry changeLogHistoryEntry = new P_APIChangeLogHistoryEntry();
            changeLogHistoryEntry.setUrlConfigId(doc.getString("urlConfigId"));
            // The log text names the snapshot's own version, while setVersion below copies the
            // history entry's version field.
            changeLogHistoryEntry.setLogType("恢复到指定版本"+apiDoc.getString("version"));
            changeLogHistoryEntry.setCreatFlag(false);
            changeLogHistoryEntry.setRemark("恢复版本");
            changeLogHistoryEntry.setVersion(doc.getString("version"));
            // The restore is logged in this same collection with no apiDoc, so it holds no
            // snapshot of the config it replaced.
            this.save(changeLogHistoryEntry);
            return true;
        }else {
            return false;
        }
    }
}
