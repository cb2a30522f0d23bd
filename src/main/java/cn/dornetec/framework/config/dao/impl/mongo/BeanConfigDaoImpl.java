/*
 * Stores bean config entries in MongoDB and ties each write to the bean cache, the code repository
 * and the recycle bin. A save reuses the stored record's id for the same beanId, so it is tied to
 * the existing entry. Deleting a bean clears its BeanCacheUtil entry, copies the bean and its code
 * repository entry into the recycle bin, and removes its configured service URLs. It then clears
 * the cache again, deletes its class file and removes the record. Type, app and category queries
 * combine exact and regex Filters.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.coderepository.dao.ICodeRepositoryEntryDao;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId="core",
beanId = "BeanConfigDao", 
beanName = "Java Bean容器管理类",
beanType = "Dao",
autowired = true, 
singleton = true, 
hotMode = true)
public class BeanConfigDaoImpl extends MongoBaseDao<P_BeanConfigEntry>
        implements IBeanConfigDao {
    /**
     * Called during delete to remove the service URLs configured for the bean.
     */
    private IActionUrlConfigDao serviceDao;
    /**
     * Supplies the code repository entry that moveToTrash stores inside the bean's trash document.
     */
    private ICodeRepositoryEntryDao codeRepositoryEntryDao;
    @Override
    public List<P_BeanConfigEntry> listAllBeans() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_BeanConfigEntry.class);
    }

    @Override
    public P_BeanConfigEntry getByBeanId(String beanId) throws Exception {

        Bson filter = Filters.eq("beanId", beanId);
        return MongoUtil.getBean(getCollection(), filter,
                P_BeanConfigEntry.class);

    }

    @Override
    public Document save(P_BeanConfigEntry beanConfigEntry) throws Exception {
     // 清除缓存
        BeanCacheUtil.remove(beanConfigEntry.getBeanId());

        // Copying the stored record's id onto the entry ties this save to that record instead of a
        // fresh id.
        P_BeanConfigEntry oldBeanConfigEntry = getByBeanId(beanConfigEntry
                .getBeanId());

        if (oldBeanConfigEntry != null) {
            beanConfigEntry.setId(oldBeanConfigEntry.getId());
        }
        return MongoUtil
                .save(getCollection(), beanConfigEntry);
    }

    @Override
    public List<P_BeanConfigEntry> listBeansByIds(String ids) throws Exception {

        return MongoUtil.listBeansByIds(getCollection(), ids, P_BeanConfigEntry.class);
    }

    @Override
    public boolean isExistBeanId(String id, String fieldName, String fieldValue)
            throws Exception {
        P_BeanConfigEntry obj = null;

        // A blank id checks for any match. Otherwise the record with that id is excluded, so
        // updating an entry does not report itself as a duplicate.
        if (StringUtils.isBlank(id)) {
            obj = MongoUtil.getBean(getCollection(),Filters.eq(fieldName, fieldValue),P_BeanConfigEntry.class);
        } else {
            Bson filter = Filters.eq(fieldName, fieldValue);
            filter = Filters.and(filter, Filters.ne("id", id));
            obj = MongoUtil.getBean(getCollection(),filter,P_BeanConfigEntry.class);
        }

        if (obj == null) {
            return false;
        }
        return true;
    }

    @Override
    public P_BeanConfigEntry getBeanById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id,P_BeanConfigEntry.class);
        
    }

    @Override
    public List<P_BeanConfigEntry> listBeansByTypes(String types)
            throws Exception {
       
        // An empty appId adds no app condition, so only the type filter applies.
        return listBeansByTypes(types,"");
    }
    
    @Override
    public List<P_BeanConfigEntry> listBeansByTypes(String types,String appId) throws Exception {

        List<Bson> andBsonArray = new ArrayList<Bson>();
        // "*" skips the type filter. A comma list becomes an OR of exact beanType matches, and a
        // single value becomes one eq.
        if(!types.equals("*")) {
            Bson filter = null;
            if (types.indexOf(",") != -1) {
                String[] typesArray = types.split(",");
                Bson[] bsonArray = new Bson[typesArray.length];
                for (int i = 0; i < typesArray.length; i++) {
                    bsonArray[i] = Filters.eq("beanType", typesArray[i]);
                }
                filter = Filters.or(bsonArray);
            } else {
                filter = Filters.eq("beanType", types);
            }
            andBsonArray.add(filter);
        }
        if (StringUtils.isNotBlank(appId)) {
            // When an appId is given, beans of that app and beans of "base" are both kept.
            andBsonArray.add(Filters.or(Filters.eq("appId", appId),Filters.eq("appId", "base")));
        }
        // With no conditions, such as types "*" and a blank appId, every bean is listed ordered on
        // beanId with 1. Otherwise the conditions are ANDed and the same ordering is used.
        if(andBsonArray.size()==0) {
            return MongoUtil.listAllBeans(getCollection(), "beanId", 1, P_BeanConfigEntry.class);
        }
        return MongoUtil.listBeans(getCollection(), MongoFiltersUtil.getAndBsonByBsonArray(andBsonArray),"beanId",1,P_BeanConfigEntry.class);
    }

    @Override
    public String getCountByBeanType(String beanType) throws Exception {

        Bson filters = Filters.eq("beanType", beanType);
        // The matching count is returned as a string.
        return String.valueOf(getCollection().count(filters));

        
    }

    @Override
    public IBasePageBean<Document> listDocsByPage() throws Exception {
        // Each returned page document is marked with cacheFlag true when BeanCache holds an object
        // for its beanId. The flag is set only on these documents and is not written back here.
        IBasePageBean<Document> pageBean = MongoPageUtil.listDocsByPage(this);
        Object obj;
        for (Document doc : pageBean.getPageDocs()) {
            obj = CacheManager.get(CacheFactory.BeanCache,
                    doc.getString("beanId"));
            if (obj == null) {
                doc.put("cacheFlag", false);
            } else {
                doc.put("cacheFlag", true);
            }

        }

        return pageBean;
    }

    @Override
    public int deleteByBeanId(String beanId) throws Exception {
        // An unknown beanId returns 0 without touching the caches, the trash or the class files.
        P_BeanConfigEntry beanConfigEntry = getByBeanId(beanId);
        if (beanConfigEntry == null) {
            return 0;
        }
        return delete(beanConfigEntry);
       
    }

    /**
     * 将要删除的数据移入回收站
     * @param obj
     * @throws Exception
     */
    private void moveToTrash(P_BeanConfigEntry obj)throws Exception{
    	// The trash document holds the bean's fields plus its code repository entry under
    	// "P_RepositoryCode", tagged with the bean trash type.
    	P_CodeRepositoryEntry codeEntry =codeRepositoryEntryDao.getByBeanId(obj.getBeanId());
    	Document trashDoc = DocumentUtil.bean2Doc(obj);
    	trashDoc.put("P_RepositoryCode", DocumentUtil.bean2Doc(codeEntry));
    	trashDoc.put(RecycleDocUtil.TRASH_TYPE, RecycleDocUtil.Type_BEAN);
    	RecycleDocUtil.add(trashDoc);
    	
    }
    @Override
    public int delete(P_BeanConfigEntry obj) throws Exception {

        // 清除该Bean对象的所有缓存
        BeanCacheUtil.remove(obj.getBeanId());

     // 将要删除的数据移入回收站
     moveToTrash(obj);
        // 删除所配置的服务
        serviceDao.deleteByBeanId(obj.getBeanId());
        
        // 再清除一次缓存
        BeanCacheUtil.remove(obj.getBeanId());

        // The class file at the bean's classPath is removed before the Mongo record itself.
        String classPath = obj.getClassPath();
        ClassLoaderUtil.deleteClassFile(classPath);

        // Returns the result of deleting the record matching this bean.
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int i = 0;
        // Ids with no stored bean are absent from the list, so the count covers only beans
        // actually deleted.
        List<P_BeanConfigEntry> beanList = listBeansByIds(ids);
        for (P_BeanConfigEntry obj : beanList) {
            delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public int deleteByClassPath(String classPath) throws Exception {
        // Service URLs are removed only for the first bean found with this classPath, yet
        // deleteByFilters removes every record with it. This path clears no cache and writes no
        // trash entry.
        Bson filters = Filters.eq("classPath", classPath);
        P_BeanConfigEntry beanObj = MongoUtil.getBean(getCollection(), filters, P_BeanConfigEntry.class);
        if(beanObj!=null){
            String beanId = beanObj.getBeanId();
            IActionUrlConfigDao actionUrlConfigDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);
            actionUrlConfigDao.deleteByBeanId(beanId);
        }
        
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public IBasePageBean<Document> listBeanErrorDocsByPage() throws Exception {

        // Pages the beans flagged with instanceError, ascending by beanId.
        Bson filters = Filters.eq("instanceError", true);
        
        MongoPageParams pageParams = MongoPageUtil.getPageParams(getCollection(),filters,"beanId","ASC");
        return super.listDocsByPage(pageParams);


    }

    @Override
    public List<P_BeanConfigEntry> listBeansByAppId(String appId) throws Exception {
        Bson filters = Filters.eq("appId", appId);
        return MongoUtil.listBeans(getCollection(),filters,P_BeanConfigEntry.class);
    }

    @Override
    public String getCountByBeanTypeAndAppId(String appId, String beanType) throws Exception {
        Bson filters = Filters.and(Filters.eq("beanType", beanType),Filters.eq("appId", appId));
        return String.valueOf(getCollection().count(filters));
    }

    @Override
    public List<P_BeanConfigEntry> listBeansByInterface(String interfaceClasPath) throws Exception {
        // An unanchored regex, so an interfaces value that merely contains the path also matches.
        Bson filters = Filters.regex("interfaces", interfaceClasPath);
        return MongoUtil.listBeans(getCollection(), filters, P_BeanConfigEntry.class);

    }

    @Override
    public List<P_BeanConfigEntry> listBeansByCategoryId(String appId, String categoryId,String keyword) throws Exception {
        // appId must match exactly while categoryId matches by regex. A non-blank keyword also
        // requires beanId or beanName to match it.
        Bson filters = Filters.and(Filters.eq("appId", appId),Filters.regex("categoryId", categoryId));
        if(StringUtils.isNotBlank(keyword)){
            filters = Filters.and(filters,Filters.or(Filters.regex("beanId", keyword),Filters.regex("beanName", keyword)));
        }
        return MongoUtil.listBeans(getCollection(), filters, P_BeanConfigEntry.class);
    }

    @Override
    public long getCountByCategory(String appId, String categoryId) throws Exception {
        List<Bson> andBson = new ArrayList<Bson>();
        // A blank appId counts across all apps. A blank categoryId counts beans whose categoryId
        // is not the empty string, and Mongo's $ne also matches documents that lack the field.
        if(StringUtils.isNotBlank(appId)){
            andBson.add(Filters.eq("appId", appId));
        }
        if(StringUtils.isNotBlank(categoryId)){
            andBson.add(Filters.regex("categoryId", categoryId));
        }else{
            andBson.add(Filters.ne("categoryId", ""));
        }
        
        Bson filters=MongoFiltersUtil.getAndBsonByBsonArray(andBson);
       return MongoUtil.getCount(getCollection(), filters); 
    }

    @Override
    public P_BeanConfigEntry getByFullClassName(String fullClassName) throws Exception {
        // The full class name is looked up as an exact match on classPath.
        Bson filter = Filters.eq("classPath", fullClassName);
        return MongoUtil.getBean(getCollection(), filter, P_BeanConfigEntry.class);
    }

}
