/*
 * MongoDB implementation of the diary dao. Each query goes through MongoUtil against the
 * collection supplied by MongoBaseDao. The date, month and year listings combine their field
 * filter with the current user's id from AppContext and clear bodies before returning.
 * getTotalByMonth, getById, listAll and listByPage apply no creator filter. delete and deleteByIds
 * are not declared here, so they are inherited from MongoBaseDao.
 */
package cn.dornetec.designer.devlog.dao.impl.mongo;

import cn.dornetec.designer.devlog.dao.IAppDevelopmentLogDao;
import cn.dornetec.designer.devlog.model.P_AppDevelopmentLogEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppDevelopmentLogDao", beanName = "开发日记Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppDevelopmentLogDaoImpl extends MongoBaseDao<P_AppDevelopmentLogEntry> implements IAppDevelopmentLogDao {
    @Override
    public List<P_AppDevelopmentLogEntry> listByDate(String dateStr) throws Exception {
        Bson filter = Filters.and(Filters.eq("createDate",dateStr), Filters.eq("creator", AppContext.getUserId()));
        List<P_AppDevelopmentLogEntry> listObjs = MongoUtil.listBeans(getCollection(), filter, P_AppDevelopmentLogEntry.class);
        for(P_AppDevelopmentLogEntry obj:listObjs){
            // The body is cleared only on the returned beans and no save follows, so the stored
            // text is untouched. Callers fetch the full body through getById.
            obj.setBody("");
        }
        return listObjs;
    }
    @Override
    public int getTotalByMonth(String month) throws Exception {
        // This counts entries from every user for the month, unlike listByMonth.
        Bson filter = Filters.eq("createMonth",month);
        return MongoUtil.getCount(getCollection(),filter);
    }
    @Override
    public P_AppDevelopmentLogEntry getById(String id) throws Exception {
        // The caller must check the result's creator; the controller does this before it returns
        // or deletes an entry.
        return MongoUtil.getBeanById(getCollection(),id,P_AppDevelopmentLogEntry.class);
    }
    @Override
    public List<P_AppDevelopmentLogEntry> listByMonth(String month) throws Exception {
        Bson filter = Filters.and(Filters.eq("createMonth",month), Filters.eq("creator", AppContext.getUserId()));
        List<P_AppDevelopmentLogEntry> listObjs = MongoUtil.listBeans(getCollection(), filter, P_AppDevelopmentLogEntry.class);
        for(P_AppDevelopmentLogEntry obj:listObjs){
            obj.setBody("");
        }
        return listObjs;
    }
    @Override
    public IBasePageBean<P_AppDevelopmentLogEntry> listByPage() throws Exception {
        // The dao itself is handed to MongoPageUtil, which reads the collection and paging
        // settings from it.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public List<P_AppDevelopmentLogEntry> listAll() throws Exception {
        // The -1 sorts by createDate descending, so the newest entries come first. The result
        // covers all users.
        return MongoUtil.listAllBeans(getCollection(),
                "createDate",
                -1,P_AppDevelopmentLogEntry.class);
    }

    @Override
    public List<P_AppDevelopmentLogEntry> listByYear(String year) throws Exception {
        // Filters.regex is not anchored, so year matches wherever it occurs inside createMonth.
        // Any regex metacharacters in year are treated as pattern syntax.
        Bson filter = Filters.and(Filters.regex("createMonth",year), Filters.eq("creator", AppContext.getUserId()));
        List<P_AppDevelopmentLogEntry> listObjs = MongoUtil.listBeans(getCollection(), filter, P_AppDevelopmentLogEntry.class);
        for(P_AppDevelopmentLogEntry obj:listObjs){
            obj.setBody("");
        }
        return listObjs;
    }

    @Override
    public Document save(P_AppDevelopmentLogEntry obj) throws Exception {
        // The returned Document carries the id that the controller uses to re-parent attachments.
        return MongoUtil.save(getCollection(),obj);
    }
}
