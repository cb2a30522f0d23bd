/*
 * Reads and writes field rule configurations for mock data as P_MockFieldRuleConfigEntry beans.
 * Each save first passes the entry, keyed by its id, to CommitHistoryUtil.add and only then writes
 * it. getByConfigId finds an entry by exact "configId" match. getCountByCategoryId counts entries
 * for one category, or the whole collection when given "home" or "all".
 */
package cn.dornetec.framework.mock.dao.impl.mongo;

import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.mock.dao.IMockFieldRuleConfigDao;
import cn.dornetec.framework.mock.model.P_MockFieldRuleConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 模拟数据配置数据库操作
 */
@BeanConfig(appId = "core",beanId ="MockFieldRuleConfigDao",beanName ="模拟数据生成规则配置Dao",beanType = "Dao"
        ,autowired =false,singleton=true,hotMode=true)
public class MockFieldRuleConfigDaoImpl extends MongoBaseDao<P_MockFieldRuleConfigEntry> implements IMockFieldRuleConfigDao {

    public List<P_MockFieldRuleConfigEntry> listAll() throws Exception{
        return MongoUtil.listAllBeans(this.getCollection(),P_MockFieldRuleConfigEntry.class);
    }

    public List<P_MockFieldRuleConfigEntry> listByIds(String ids) throws Exception{
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_MockFieldRuleConfigEntry.class);
    }

    public P_MockFieldRuleConfigEntry getById(String id) throws Exception{
        return MongoUtil.getBeanById(this.getCollection(),id,P_MockFieldRuleConfigEntry.class);
    }


    public Document save(P_MockFieldRuleConfigEntry mockObj) throws Exception{
        // Runs before the Mongo write, so it sees the id the bean holds before save; an exception
        // here stops the write.
        CommitHistoryUtil.add(mockObj.getId(),"code",mockObj);
        return MongoUtil.save(this.getCollection(),mockObj);
    }

    public IBasePageBean<P_MockFieldRuleConfigEntry> listByPage() throws Exception{
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public P_MockFieldRuleConfigEntry getByConfigId(String configId) throws Exception {
        // The filter is exact equality, and a single bean is returned even if several entries
        // share the configId.
        Bson filters = Filters.eq("configId",configId);
        return MongoUtil.getBean(this.getCollection(),filters,P_MockFieldRuleConfigEntry.class);
    }

    public int getCountByCategoryId(String categoryId) throws Exception{
        // The match ignores case, so "Home" or "ALL" returns the total count, while "abc" counts
        // only entries whose categoryId is "abc". categoryId must not be null, since
        // equalsIgnoreCase is called on it.
        if(categoryId.equalsIgnoreCase("home")||categoryId.equalsIgnoreCase("all"))  return MongoUtil.getCount(this.getCollection());
        Bson filters = Filters.eq("categoryId",categoryId);
        return MongoUtil.getCount(this.getCollection(),filters);
    }



}
