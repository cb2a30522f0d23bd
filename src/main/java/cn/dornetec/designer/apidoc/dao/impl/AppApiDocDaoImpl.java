/*
 * Stores supplementary API documentation entries in a MongoDB collection and clears their
 * attachments along with them. Each delete path calls AttachmentUtil by parent document id before
 * removing the document: deleteByIds and deleteByUrlConfigId both loop over deleteById, and delete
 * does the same for a bean. Reads map straight to MongoUtil, and paging builds its own parameters
 * over the whole collection.
 */
package cn.dornetec.designer.apidoc.dao.impl;

import cn.dornetec.designer.apidoc.dao.IAppApiDocDao;
import cn.dornetec.designer.apidoc.model.P_AppApiDocEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>Title:AppApiDocDaoImpl</p>
 */
@BeanConfig(appId = "core", beanId = "AppApiDocDao", beanName = "API文档补充说明", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppApiDocDaoImpl  extends MongoBaseDao<P_AppApiDocEntry> implements IAppApiDocDao {
    @Override
    public List<P_AppApiDocEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_AppApiDocEntry.class);
    }

    @Override
    public P_AppApiDocEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(),id, P_AppApiDocEntry.class);
    }

    @Override
    public Document save(P_AppApiDocEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(),obj);
    }

    @Override
    public int deleteById(String id) throws Exception {
        // Attachments are removed first, so they are gone even when no document with this id
        // exists and 0 is returned.
        AttachmentUtil.deleteAttachmentByParentDocId(id);
        return MongoUtil.deleteById(this.getCollection(),id);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Counts documents removed. An empty string yields 0, and split drops empty tokens.
        int i=0;
        for(String id:StringUtils.split(ids,",")){
            i += deleteById(id);
        }
        return i;
    }

    @Override
    public int delete(P_AppApiDocEntry obj) throws Exception {
        // Attachments are keyed by the bean's id, while the document itself is removed by
        // deleteByBean.
        AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
        return MongoUtil.deleteByBean(this.getCollection(),obj);
    }

    @Override
    public IBasePageBean<P_AppApiDocEntry> listByPage() throws Exception {
        // A null filter pages over all entries, sorted by id ascending.
        MongoPageParams pageParams = MongoPageUtil.getPageParams(this.getCollection(),null,"id","ASC");
        return super.listByPage(pageParams,P_AppApiDocEntry.class);
    }

    @Override
    public P_AppApiDocEntry getByUrlConfigId(String urlConfigId) throws Exception {
        Bson filters = Filters.eq("urlConfigId", urlConfigId);
        return MongoUtil.getBean(this.getCollection(), filters, P_AppApiDocEntry.class);
    }

    @Override
    public int deleteByUrlConfigId(String urlConfigId) throws Exception {
        Bson filter = Filters.eq("urlConfigId", urlConfigId);
        // Each matching doc goes through deleteById so its attachments are cleared too; any doc
        // left after that is removed by filter.
        int i = 0;
        P_AppApiDocEntry doc;
        // The filter is rerun after each delete; if deleteById removed nothing the same doc would
        // come back on every pass, so the loop stops.
        while ((doc = MongoUtil.getBean(this.getCollection(), filter, P_AppApiDocEntry.class)) != null) {
            if (deleteById(doc.getId()) == 0) {
                break;
            }
            i++;
        }
        // Example: two matching docs both deleted give i = 2 and a final filter delete of 0, so 2
        // is returned.
        return i + MongoUtil.deleteByFilters(this.getCollection(), filter);
    }


}
