/*
 * Reads and writes mock data configuration entries in their Mongo collection, mapping them to
 * P_MockDataConfigEntry beans through MongoUtil and MongoPageUtil. listDocsByPage returns raw page
 * documents, adding a "mockDataNum" value to each one. That value comes from
 * mockDataObjectEntryDao when the entry has no entity model, or from the entity model's own DAO
 * when it has one. The other methods only pass this DAO's collection and the bean class on to the
 * utilities.
 */
package cn.dornetec.framework.mock.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.mock.dao.IMockDataConfigDao;
import cn.dornetec.framework.mock.dao.IMockDataObjectEntryDao;
import cn.dornetec.framework.mock.model.P_MockDataConfigEntry;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 模拟数据配置数据库操作
 */
@BeanConfig(appId = "core",beanId ="MockDataConfigDao",beanName ="模拟数据配置Dao类",beanType = "Dao"
        ,autowired =true,singleton=true,hotMode=true)
public class MockDataConfigDaoImpl extends MongoBaseDao<P_MockDataConfigEntry> implements IMockDataConfigDao {

    /**
     * Filled only through the setter. listDocsByPage reads it for any entry whose entryModelId is
     * blank, so it must be set before such a page is listed.
     */
    private IMockDataObjectEntryDao mockDataObjectEntryDao;

    public IMockDataObjectEntryDao getMockDataObjectEntryDao() {
        return mockDataObjectEntryDao;
    }

    public void setMockDataObjectEntryDao(IMockDataObjectEntryDao mockDataObjectEntryDao) {
        this.mockDataObjectEntryDao = mockDataObjectEntryDao;
    }

    /**
     * Pages the whole collection with no filter, then fills in "mockDataNum" on each document in
     * place before returning the page. For example, an entry with a blank entryModelId gets the
     * number of generated records whose configId equals its _id as a hex string. The stored value
     * can be a number or an error string, so readers of mockDataNum must handle both types.
     */
    public IBasePageBean<Document> listDocsByPage() throws Exception{
        IBasePageBean<Document> pageBean =  super.listDocsByPage(MongoPageUtil.getPageParams(this.getCollection(),null,"id","ASC",true));
        //还需要根据configId去获取生成的模拟数据，
        for (Document doc:pageBean.getPageDocs()) {
            String entryModelId = doc.getString("entryModelId");
            // isBlank counts null, the empty string and whitespace-only values as blank, so a
            // missing field also takes the generated-record count path.
            if(StringUtils.isBlank(entryModelId)) {
                doc.put("mockDataNum",this.mockDataObjectEntryDao.getMockDataCount(doc.getObjectId("_id").toString()));
            }else{
                IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(entryModelId);
                // The factory can return null when it has no DAO for the model id; the message is
                // then stored in place of a count.
                if(modelDocDao!=null)
                    doc.put("mockDataNum",modelDocDao.getCount(entryModelId)); //直接根据实体模型获取数量好了。
                else
                    doc.put("mockDataNum","错误:实体模型不存在");
            }
        }
        return pageBean;
    }

    public List<P_MockDataConfigEntry> listAll() throws Exception{
        return MongoUtil.listAllBeans(this.getCollection(),P_MockDataConfigEntry.class);
    }

    public List<P_MockDataConfigEntry> listByIds(String ids) throws Exception{
        return MongoUtil.listBeansByIds(this.getCollection(),ids,P_MockDataConfigEntry.class);
    }

    public P_MockDataConfigEntry getById(String id) throws Exception{
        return MongoUtil.getBeanById(this.getCollection(),id,P_MockDataConfigEntry.class);
    }


    public Document save(P_MockDataConfigEntry mockObj) throws Exception{
        return MongoUtil.save(this.getCollection(),mockObj);
    }


    /**
     * Bean-typed paging that passes this DAO to MongoPageUtil; unlike listDocsByPage, it adds no
     * mockDataNum to the results.
     */
    public IBasePageBean<P_MockDataConfigEntry> listByPage() throws Exception{
        return MongoPageUtil.listByPage(this);
    }


}
