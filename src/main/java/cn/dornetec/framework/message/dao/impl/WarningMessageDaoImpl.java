/*
 * Keeps warning messages in the MongoDB collection that MongoBaseDao supplies, and hands reads,
 * saves and deletes to MongoUtil. Queries match on the sendtoUserId field. listByPage and clear
 * read the user from AppContext, so they act on whoever is current when they are called. Deletes
 * by id and by entry remove the attachments whose parent doc id is the message id before they
 * remove the message; clear removes by filter and makes no attachment call.
 */
package cn.dornetec.framework.message.dao.impl;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.message.dao.IWarningMessageDao;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "WarningMessageDao",
        beanType = "Dao", beanName = "预警消息Dao实现类", autowired = false, singleton = true, hotMode = true)
public class WarningMessageDaoImpl extends MongoBaseDao<P_WarningMessageEntry> implements IWarningMessageDao {
    @Override
    public List<P_WarningMessageEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_WarningMessageEntry.class);
    }

    @Override
    public P_WarningMessageEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_WarningMessageEntry.class);
    }

    @Override
    public Document save(P_WarningMessageEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * 获得用户的未读信息,readFlag=0
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public List<P_WarningMessageEntry> listUnReadMessage(String userId) throws Exception {
        // Both conditions must hold: the recipient matches and readFlag equals 0, so read messages
        // for the same user are left out.
        Bson filter = Filters.and(Filters.eq("sendtoUserId", userId), Filters.eq("readFlag", 0));
        return MongoUtil.listBeans(getCollection(),filter, P_WarningMessageEntry.class);
    }

    public int deleteById(String _id) throws Exception {
        // Attachments go first. If this call throws, the message document is still stored.
        AttachmentUtil.deleteAttachmentByParentDocId(_id);
        return MongoUtil.deleteById(getCollection(), _id);
    }
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // The ids are split on commas with no trimming, so "a, b" gives the id " b" and an empty
        // string gives one empty id. If a delete throws partway through, the earlier ids stay
        // deleted and no count is returned.
        String[] vals = _ids.split(",");
        for (String id : vals) {
            i += deleteById(id);
        }
        return i;
    }
    public int delete(P_WarningMessageEntry obj) throws Exception {
        // Attachments are found by the entry's id. The entry itself is then deleted through
        // MongoUtil.deleteByBean.
        AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }
    public IBasePageBean<P_WarningMessageEntry> listByPage() throws Exception {
        // Only the current user's messages are listed; MongoPageUtil does the paging with this DAO
        // and filter.
        Bson filter =  Filters.eq("sendtoUserId", AppContext.getUserId());
        return MongoPageUtil.listByPage(this,filter);
    }
    /**
     * 清空本人的预警信息
     *
     * @return
     * @throws Exception
     */
    public int clear() throws Exception {
        // Removes all of the current user's messages, read or unread, and returns the count that
        // MongoUtil reports.
        Bson filter =  Filters.eq("sendtoUserId", AppContext.getUserId());
        return MongoUtil.deleteByFilters(getCollection(),filter);
    }
}
