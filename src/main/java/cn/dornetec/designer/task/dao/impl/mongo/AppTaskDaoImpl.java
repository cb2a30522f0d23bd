/*
 * Mongo-backed task DAO that reads and writes P_AppTaskEntry records in the collection supplied by
 * MongoBaseDao. The board listing and the paged listing apply one visibility rule: system super
 * admins see every task, while other users see only tasks where they are taskOwner or creator.
 * changeTaskState is a load, modify and save sequence built on getById and save, and listAllTask
 * reads the collection with no filter at all.
 */
package cn.dornetec.designer.task.dao.impl.mongo;

import cn.dornetec.designer.task.dao.IAppTaskDao;
import cn.dornetec.designer.task.model.P_AppTaskEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 功能描述: 开发任务Dao <br>
 *
 */
@BeanConfig(appId = "core", beanId = "AppTaskDao", beanName = "开发任务Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppTaskDaoImpl extends MongoBaseDao<P_AppTaskEntry> implements IAppTaskDao {

    /**
     * 根据ID获取任务
     *
     * @param id
     */
    public P_AppTaskEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, P_AppTaskEntry.class);
    }


    public List<P_AppTaskEntry> listByTaskState(String taskState) throws Exception {
        Bson filter = Filters.eq("taskState", taskState);
        // Results are sorted by createTime descending (-1), so the newest tasks come first.
        return MongoUtil.listBeans(this.getCollection(), filter, "createTime", -1, P_AppTaskEntry.class);
    }

    /**
     * 改变任务状态并保存
     *
     * @param id
     */
    public Document changeTaskState(String id, String newTaskState) throws Exception {
        P_AppTaskEntry obj = getById(id);
        // An unknown id is rejected rather than creating a new record with that state.
        if (obj == null) {
            throw new Exception("任务不存在: " + id);
        }
        obj.setTaskState(newTaskState);
        return this.save(obj);
    }

    /**
     * 按创建时间倒序获取最近topNum条任务
     *
     * @param topNum
     * @return
     * @throws Exception
     */
    public List<Document> listAllTask(int topNum) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        // Fetches the collection by database and table name, and the query applies no owner,
        // creator or state filter.
        MongoCollection<Document> mc = MongoUtil.getCollection(this.getDbName(), this.getTableName());
        Bson sortBson = new BasicDBObject("createTime", -1);
        // In MongoDB a limit of 0 means no limit, so topNum 0 returns every task.
        MongoCursor<Document> allDocs = mc.find().sort(sortBson).limit(topNum).iterator();
        while (allDocs.hasNext()) {
            Document doc = allDocs.next();
            docs.add(doc);
        }
        return docs;
    }

    /**
     * 列出指定状态的任务前n条，非超级管理员只能看到给自己或由自己创建的任务
     *
     * @return
     */
    public List<Document> listAllTaskForBoard(int topNum, String taskState) throws Exception {

        String userId = AppContext.getUserId();
        List<Document> docs = new ArrayList<Document>();
        List<Bson> andBson = new ArrayList<Bson>();
        // Non-admins get an owner-or-creator condition, so a task created for someone else stays
        // visible to its creator.
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            andBson.add(Filters.or(Filters.eq("taskOwner", userId), Filters.eq("creator", userId)));
        }
        // A blank taskState adds no state condition, so tasks of every state are listed.
        if(StringUtils.isNotBlank(taskState)){
            andBson.add(Filters.eq("taskState", taskState));
        }

        // The collected conditions are combined with AND, so both visibility and state must match.
        Bson filter = MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        docs = MongoUtil.listTopDocs(this.getCollection(), "createTime", -1, filter, topNum);
        for (Document doc : docs) {
            // Board entries carry no body field; the removal changes only the returned documents,
            // not the stored records.
            doc.remove("body");
        }


        return docs;
    }


    public IBasePageBean<P_AppTaskEntry> listByPage() throws Exception {

        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            // Super admins page through the whole collection without a filter.
            return MongoPageUtil.listByPage(this);
        } else {
            // Uses the same owner-or-creator rule as the board listing, so both views show a user
            // the same tasks.
            Bson filter = Filters.or(Filters.eq("taskOwner", AppContext.getUserId()), Filters.eq("creator", AppContext.getUserId()));
            return MongoPageUtil.listByPage(this, filter);
        }
    }

    /**
     * 保存
     *
     * @param obj
     */
    public Document save(P_AppTaskEntry obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }


}
