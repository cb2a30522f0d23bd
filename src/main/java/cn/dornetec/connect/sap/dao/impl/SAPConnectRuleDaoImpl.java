/*
 * Keeps SAP data conversion rules in the MongoDB collection that MongoBaseDao supplies, with
 * lookups by id, ruleId, comma-separated ruleId lists, id lists and category. save adds a
 * commit-history record before writing the rule. Unlike the RFC connector DAO, the category count
 * applies no per-user filter, and it treats home and all as the whole collection.
 */
package cn.dornetec.connect.sap.dao.impl;

import cn.dornetec.connect.sap.dao.ISAPConnectRuleDao;
import cn.dornetec.connect.sap.model.P_SAPConnectRuleEntry;
import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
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
 * SAP数据转换规则Dao实现
 *
 */

@BeanConfig(appId = "sapconnect", beanId = "SAPConnectRuleDaoImpl", beanName = "SAP数据转换规则", beanType = "Dao", hotMode = true, singleton = true, autowired = false)
public class SAPConnectRuleDaoImpl extends MongoBaseDao<P_SAPConnectRuleEntry> implements ISAPConnectRuleDao {


    @Override
    public P_SAPConnectRuleEntry getById(String id)throws  Exception {
        return MongoUtil.getBeanById(this.getCollection(),id,P_SAPConnectRuleEntry.class);
    }


    @Override
    public int save(P_SAPConnectRuleEntry obj)throws  Exception{
        // History is recorded against the entry id under ruleCode before the write, so a history
        // record exists even when the save that follows returns 0.
        CommitHistoryUtil.add(obj.getId(), "ruleCode", obj);
        Document doc = MongoUtil.save(this.getCollection(), obj);
        if (doc != null) {
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public int deleteByIds(String ids)throws  Exception{
        return MongoUtil.deleteByIds(this.getCollection(),ids);
    }

    @Override
    public int delete(P_SAPConnectRuleEntry obj)throws  Exception{
        return MongoUtil.deleteByBean(this.getCollection(),obj);
    }

    @Override
    public IBasePageBean<P_SAPConnectRuleEntry> listByPage(Bson filters)throws  Exception{
        return MongoPageUtil.listByPage(this,filters);
    }

    @Override
    public P_SAPConnectRuleEntry getByRuleId(String ruleId)throws  Exception{
        Bson filters = Filters.eq("ruleId",ruleId);
        // Matches ruleId exactly and returns a single bean through MongoUtil.getBean.
        return MongoUtil.getBean(this.getCollection(), filters, P_SAPConnectRuleEntry.class);
    }

    @Override
    public List<P_SAPConnectRuleEntry> listByCategoryId(String categoryId)throws  Exception{
        Bson filters = Filters.eq("categoryId",categoryId);
        return MongoUtil.listBeans(this.getCollection(), filters, P_SAPConnectRuleEntry.class);
    }

    @Override
    public List<P_SAPConnectRuleEntry> listByRuleId(String ruleIds)throws  Exception{
        // 逗号分隔的多个ruleId，按或条件查询
        String[] ruleIdArray = ruleIds.split(",");
        // One equality filter is built per element, so R1,R2 becomes or(ruleId = R1, ruleId = R2).
        // Whitespace is not trimmed, so R1, R2 would search for a value with a leading space.
        Bson[] bsonArray = new Bson[ruleIdArray.length];
        for (int i=0;i<ruleIdArray.length;i++){
            bsonArray[i] = Filters.eq("ruleId", ruleIdArray[i]);
        }

        // Combining the filters with or returns every rule matching any listed ruleId, and
        // duplicates in the input do not duplicate results.
        Bson filter = Filters.or(bsonArray);

        return MongoUtil.listBeans(this.getCollection(), filter, P_SAPConnectRuleEntry.class);
    }


    @Override
    public int getCountByCategoryId(String categoryId)throws  Exception{
        Bson filters;
        // home and all are matched case-insensitively and count every rule. Any other value,
        // including blank, is used as an exact categoryId match.
        if (!categoryId.equalsIgnoreCase("home")&&!categoryId.equalsIgnoreCase("all")){
            filters = Filters.eq("categoryId", categoryId);
            return MongoUtil.getCount(this.getCollection(), filters);
        }else{
            return MongoUtil.getCount(this.getCollection());
        }
    }
    @Override
    public List<P_SAPConnectRuleEntry> listByIds(String ids)throws  Exception{
        // Delegates the ids string to MongoUtil unchanged and returns the matched beans.
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_SAPConnectRuleEntry.class);
    }





}
