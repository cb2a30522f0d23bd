/*
 * Stores system notices in a MongoDB collection through the framework's MongoUtil helpers. Read
 * state is kept on each notice as a comma-separated readUser string. closeNotice adds the current
 * user to that string. listTopNews skips notices whose string already contains the given user.
 * Deleting by id, by an id list or by bean first removes the notice's attachments and then its
 * document.
 */
package cn.dornetec.designer.notice.dao.impl.mongo;

import cn.dornetec.designer.notice.dao.IAppNoticesDao;
import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppNoticesDao", beanName = "系统公告Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppNoticesDaoImpl extends MongoBaseDao<P_AppNoticesEntry> implements IAppNoticesDao {
    @Override
    public List<P_AppNoticesEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_AppNoticesEntry.class);
    }

    @Override
    public P_AppNoticesEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_AppNoticesEntry.class);
    }

    @Override
    public Document save(P_AppNoticesEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public List<P_AppNoticesEntry> listTopNews(String userId, int topNum) throws Exception {
        List<P_AppNoticesEntry> beans = new ArrayList<>();
        // 排除readUser中已有此用户的公告(已阅)
        Bson filter = Filters.not(Filters.regex("readUser", "(^|,)" + Pattern.quote(userId) + "(,|$)"));
        // Newest first by createTime, capped at topNum documents.
        List<Document> topDocs = MongoUtil.listTopDocs(getCollection(), "createTime", -1, filter, topNum);
        beans = DocumentUtil.docs2Beans(topDocs, P_AppNoticesEntry.class);
        return beans;
    }

    @Override
    public int deleteById(String _id) throws Exception {
        // Attachments are keyed by the notice id as their parent, so they are removed before the
        // notice document itself.
        AttachmentUtil.deleteAttachmentByParentDocId(_id);
        return MongoUtil.deleteById(getCollection(), _id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Ids are comma-separated. The result adds up what each deleteById returns, so "a,b" where
        // only "a" exists gives the sum of the two single results.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            i += deleteById(id);
        }
        return i;
    }

    @Override
    public int delete(P_AppNoticesEntry obj) throws Exception {
        AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public void closeNotice(String id) throws Exception {
        P_AppNoticesEntry obj = getById(id);
        // Closing an unknown notice fails with an exception instead of creating a record.
        if (obj == null) {
            throw new Exception("公告不存在: " + id);
        }
        String readUser = obj.getReadUser();
        if (StringUtils.isBlank(readUser)) {
            obj.setReadUser(AppContext.getUserId());
        } else {
            // Going through a set stops a user from being added twice: "u1,u2" plus u1 still holds
            // two entries.
            Set<String> userSet = CommonUtil.splitAsSet(readUser);
            userSet.add(AppContext.getUserId());
            obj.setReadUser(StringUtils.join(userSet, ","));
        }
        // The whole notice, with its updated readUser, is written back through save.
        save(obj);
    }

    @Override
    public IBasePageBean<P_AppNoticesEntry> listByPage() throws Exception {
        // Paging is delegated to MongoPageUtil with this DAO, and no extra filter is added here.
        return MongoPageUtil.listByPage(this);
    }


}
