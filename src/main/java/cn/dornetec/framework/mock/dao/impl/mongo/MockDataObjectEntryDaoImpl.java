/*
 * Stores generated mock data records as untyped Documents in the P_MockDataObjectEntry collection
 * of the system Mongo database. The two overridden getters decide which collection getCollection
 * resolves to. Records belong to a configuration through their "configId" field. listAll,
 * deleteAll, listDocsByPage and getMockDataCount all filter on exact equality with that field.
 * deleteByFilters instead builds its filter at runtime from a filter string and the current
 * request context.
 */
package cn.dornetec.framework.mock.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.mock.dao.IMockDataObjectEntryDao;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 模拟数据数据库操作
 */
@BeanConfig(appId = "core",beanId ="MockDataObjectEntryDao",beanName ="模拟数据表Dao操作类",beanType = "Dao"
        ,autowired =false,singleton=true,hotMode=true)
public class MockDataObjectEntryDaoImpl extends MongoBaseDao<Document> implements IMockDataObjectEntryDao {

    /**
     * Collection name returned by getTableName; every getCollection call in this class resolves to
     * it.
     */
    private final String TABLENAME = "P_MockDataObjectEntry";

    @Override
    public String getDbName() throws Exception {
        return AppContext.getSystemMongoDbName();
    }

    @Override
    public String getTableName() throws Exception {
        return this.TABLENAME;
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(getCollection(),ids);
    }

    @Override
    public List<Document> listAll(String configId) throws Exception {
        Bson filter = Filters.eq("configId",configId);
        return MongoUtil.listDocs(getCollection(),filter);
    }

    @Override
    public Document getById(String id) throws Exception {
        return MongoUtil.getDocById(this.getCollection(),id);
    }


    @Override
    public Document save(Document doc) throws Exception {
        // The full document is printed through PrintUtil before it is written.
        PrintUtil.o(this.getClass(),doc.toString());
        return MongoUtil.save(getCollection(),doc);
    }

    @Override
    public int deleteAll(String configId) throws Exception {
        Bson filter = Filters.eq("configId",configId);
        return MongoUtil.deleteByFilters(this.getCollection(),filter);
    }

    @Override
    public IBasePageBean<Document> listDocsByPage(String configId) throws Exception {
        Bson filter = Filters.eq("configId",configId);
        // Empty sort field and sort order strings are passed, so ordering is left to
        // MongoPageUtil's handling of blanks.
        return super.listDocsByPage(MongoPageUtil.getPageParams(getCollection(),filter,"",""));
    }

    @Override
    public int getMockDataCount(String configId) throws Exception {
        Bson filter = Filters.eq("configId",configId);
        // The driver returns a long count; the cast to int truncates any value above
        // Integer.MAX_VALUE.
        return (int) getCollection().count(filter);
    }

    public int deleteByFilters(String filters) throws Exception{
        // A blank filter string returns 0 without touching the collection. Otherwise
        // DynamicCodeUtil turns the string into Bson against the current request's context
        // document.
        if(StringUtils.isBlank(filters)) return 0;
        Bson bson = DynamicCodeUtil.getBsonByFilters(RequestUtil.getContextDocument(),filters);
        return MongoUtil.deleteByFilters(this.getCollection(),bson);
    }
}
