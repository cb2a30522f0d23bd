/*
 * A MongoDB DAO for knowledge content entries: it reads them by id, by comma-separated ids or by
 * node, and saves, deletes and pages them through the shared MongoUtil and MongoPageUtil helpers
 * on the collection from getCollection(). The delete paths first remove the attachments whose
 * parent document id is the entry's id, and only then remove the entry itself.
 */
package cn.dornetec.designer.knowledge.dao.impl.mongo;

import cn.dornetec.designer.knowledge.dao.IKnowledgeDocDao;
import cn.dornetec.designer.knowledge.model.P_KnowledgeDocEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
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
 * <p>知识内容管理Dao服务</p>
 */
@BeanConfig(appId = "core", beanId = "KnowledgeDocDao",
        beanName = "知识内容管理Dao类", beanType = "Dao",
        autowired = false, singleton = true, hotMode = true)
public class KnowledgeDocDaoImpl extends MongoBaseDao<P_KnowledgeDocEntry> implements IKnowledgeDocDao {

    @Override
    public List<P_KnowledgeDocEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids ,P_KnowledgeDocEntry.class);
    }

    @Override
    public P_KnowledgeDocEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_KnowledgeDocEntry.class);
    }

    @Override
    public Document save(P_KnowledgeDocEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * Attachments are removed before the entry, so an exception from AttachmentUtil propagates and
     * leaves the entry in place.
     */
    @Override
    public int deleteById(String _id) throws Exception {
        AttachmentUtil.deleteAttachmentByParentDocId(_id);
        return MongoUtil.deleteById(getCollection(), _id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int count = 0;
        // Ids are split on commas with no trimming, so "a, b" yields "a" and " b"; an empty string
        // yields one empty id.
        String [] idArray  = _ids.split(",");
        for(String id:idArray) {
            // Each id goes through deleteById, so its attachments are cleared too, and the total
            // adds up what each call returns.
            count += deleteById(id);
        }
        return count;
    }

    @Override
    public int delete(P_KnowledgeDocEntry obj) throws Exception {
        // The attachment lookup uses the bean's id, so obj must carry its id even though
        // deleteByBean receives the whole bean.
        AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_KnowledgeDocEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public List<P_KnowledgeDocEntry> listByNodeId(String nodeId) throws Exception {
        // This is an exact equality match on the nodeId field; a null nodeId builds an equality
        // filter against null.
        Bson filters = Filters.eq("nodeId", nodeId);
        return MongoUtil.listBeans(getCollection(), filters, P_KnowledgeDocEntry.class);
    }
}
