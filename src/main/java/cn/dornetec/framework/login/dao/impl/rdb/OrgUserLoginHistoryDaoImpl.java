/*
 * Stores and reads user login history records in a relational table; UserLoginHistoryDaoUtil picks
 * this implementation when AppContext reports data kept in a relational database. Every method
 * takes the platform connection from AppContext and the table name from RdbBaseDao and passes them
 * to RdbUtil or RdbPageUtil, with id as the key column. listByPage accepts the same Mongo Bson
 * filters as the Mongo implementation and translates them into a parameterised where clause
 * through addSqlWhere, so callers do not need to know which store is active.
 */
package cn.dornetec.framework.login.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.login.dao.IOrgUserLoginHistoryDao;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.MongoClient;

/**
 * 用户登录日志Dao 关系数据库实现
 */

@BeanConfig(appId = "core", beanId = "rdb.OrgUserLoginHistoryDao", beanName = "用户登录日志Dao实现类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class OrgUserLoginHistoryDaoImpl extends RdbBaseDao<P_UserLoginHistoryEntry> implements IOrgUserLoginHistoryDao {
    @Override
    public P_UserLoginHistoryEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(AppContext.getPlatformConnection(), this.getTableName(), id, "id", P_UserLoginHistoryEntry.class);
    }

    @Override
    public List<P_UserLoginHistoryEntry> listByUserId(String userId, String startTime, int limit) throws Exception {
        // Values are bound as parameters, and loginTime>=? keeps the window start inclusive,
        // matching the $gte filter of the Mongo version.
        String sql = "select * from " + this.getTableName() + " where userId=? and loginTime>=?";

        return RdbUtil.listBeans(AppContext.getPlatformConnection(), P_UserLoginHistoryEntry.class, sql, userId, startTime);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return RdbUtil.deleteByKeyIds(AppContext.getPlatformConnection(), this.getTableName(), ids, "id");
    }

    @Override
    public int delete(P_UserLoginHistoryEntry obj) throws Exception {
        // Only the bean's id is used to locate the row to delete.
        return RdbUtil.deleteByKeyId(AppContext.getPlatformConnection(), this.getTableName(), obj.getId(), "id");
    }

    @Override
    public int save(P_UserLoginHistoryEntry obj) throws Exception {
        Document doc = DocumentUtil.bean2Doc(obj);
        // The generated id replaces any id on the bean, and id is also named as the key column for
        // saveDoc.
        doc.put("id", DocumentUtil.getNewDocumentId());
        return RdbUtil.saveDoc(AppContext.getPlatformConnection(), this.getTableName(), doc, "id");
    }

    @Override
    public IBasePageBean<P_UserLoginHistoryEntry> listByPage(Bson filters) throws Exception {
        StringBuilder sqlWhere = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (filters != null) {
            // The Bson is rendered to a BsonDocument with the Mongo driver's default codec
            // registry so that its field names and operators can be walked; a null filter leaves
            // the where clause empty.
            addSqlWhere(filters.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry()), sqlWhere, params);
        }
        // All columns are selected, and rows come newest first by loginTime.
        return RdbPageUtil.listByPage(AppContext.getPlatformConnection(), this, "*", "order by loginTime desc", sqlWhere.toString(), params.toArray());
    }

    /**
     * Adds the filters that the login log service builds (a field equal to a value, $gte and $lte,
     * $and) to the where clause, each value bound as a parameter.
     */
    private static void addSqlWhere(BsonDocument filters, StringBuilder sqlWhere, List<Object> params) {
        // Entries are handled in document order, and ' and ' is prepended only when the clause
        // already has text. For {$and:[{userId:'u1'},{loginTime:{$gte:'T1',$lte:'T2'}}]} the
        // result is userId=? and loginTime>=? and loginTime<=?, with params u1, T1, T2.
        for (Map.Entry<String, BsonValue> item : filters.entrySet()) {
            if (item.getKey().equals("$and")) {
                for (BsonValue andItem : item.getValue().asArray()) {
                    addSqlWhere(andItem.asDocument(), sqlWhere, params);
                }
            } else if (item.getValue().isDocument()) {
                for (Map.Entry<String, BsonValue> operator : item.getValue().asDocument().entrySet()) {
                    // Only $gte maps to >=?, and every other operator key is written as <=?.
                    sqlWhere.append(sqlWhere.length() == 0 ? "" : " and ").append(item.getKey()).append(operator.getKey().equals("$gte") ? ">=?" : "<=?");
                    params.add(operator.getValue().asString().getValue());
                }
            } else {
                sqlWhere.append(sqlWhere.length() == 0 ? "" : " and ").append(item.getKey()).append("=?");
                // asString throws for a non-string BSON value, so only string-valued filters can
                // be translated.
                params.add(item.getValue().asString().getValue());
            }
        }
    }

}
