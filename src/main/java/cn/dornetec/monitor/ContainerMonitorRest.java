/*
 * REST endpoints for inspecting and clearing the in-memory state of the running framework: cached
 * bean instances, bean configuration entries, the API mapping cache and every named cache in the
 * CacheManager data store. Each method stands alone and keeps no state of its own. The listing
 * methods read an optional JSON searchFilters request parameter, filter in memory, and answer with
 * a JSON view carrying rows and totalRecords. The clearing methods call straight into
 * BeanContainer, CacheFactory or CacheManager and return a success view once that call returns.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.cache.CacheObject;
import cn.dornetec.framework.core.cache.CacheTimeConfig;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p> <b>容器管理服务</b> </p>
 * <p>
 * 通过本类,可以查看和管理系统所有内存缓存数据<br/>
 *
 */
@BeanConfig(appId = "core", beanId = "ContainerMonitorRest", beanName = "容器管理服务类",
        beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class ContainerMonitorRest {

    /**
     * Lists cached bean instances as the beanId plus the runtime class name of the cached object,
     * optionally narrowed by a beanId substring.
     */
    @RestConfig(configName = "获取容器中所有的bean实例缓存",
            method = "GET", url = "/rest/core/container/beans")
    public DocAndView listAllCacheBeans() throws Exception {
        // Empty means no filter. It stays empty when searchFilters is blank, and
        // Document.getString yields null when the JSON has no beanId, which isBlank also treats as
        // no filter.
        String searchBeanId="";
        String searchFilters = RequestUtil.getString("searchFilters");
        if (StringUtils.isNotBlank(searchFilters)){
            Document sdoc = JsonUtil.json2doc(searchFilters);
            searchBeanId=sdoc.getString("beanId");
        }
        List<Document> listDoc=new ArrayList<>();
        HashMap<String,Object> beanObjMap= BeanCacheUtil.getAllBeans();
        for(String key:beanObjMap.keySet()){
            // A blank filter keeps every bean; otherwise the key only has to contain the filter,
            // so beanId "User" keeps both "UserService" and "AdminUserDao".
            if (StringUtils.isBlank(searchBeanId) || (StringUtils.isNotBlank(searchBeanId) && key.indexOf(searchBeanId)!=-1)) {
                Document doc = new Document();
                doc.put("beanId", key);
                // The class name is taken from the cached object itself, so it shows the concrete
                // runtime class rather than a declared type.
                doc.put("className", beanObjMap.get(key).getClass().getName());
                listDoc.add(doc);
            }
        }
        // totalRecords is the filtered row count, not the number of beans in the container.
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("rows",listDoc);
        docAndView.getDoc().put("totalRecords",listDoc.size());
        return docAndView;
    }

    /**
     * Same flow as listAllCacheBeans but over bean configuration entries, each turned into a
     * Document by DocumentUtil.bean2Doc.
     */
    @RestConfig(configName = "容器中所有缓存的JavaBean配置数据",
            method = "GET", url = "/rest/core/container/beanconfigs")
    public DocAndView listAllCacheBeansConfig() throws Exception {
        String searchBeanId="";
        String searchFilters = RequestUtil.getString("searchFilters");
        if (StringUtils.isNotBlank(searchFilters)){
            Document sdoc = JsonUtil.json2doc(searchFilters);
            searchBeanId=sdoc.getString("beanId");
        }
        List<Document> listDoc=new ArrayList<>();
        HashMap<String,P_BeanConfigEntry> beanObjMap=BeanContainer.getAllBeansConfig();
        for(String key:beanObjMap.keySet()){
            // Unlike the instance list, this filter needs an exact beanId match: "User" keeps only
            // a key equal to "User", not "UserService".
            if (StringUtils.isBlank(searchBeanId) || (StringUtils.isNotBlank(searchBeanId) && key.equals(searchBeanId))) {
                Document doc = DocumentUtil.bean2Doc(beanObjMap.get(key));
                listDoc.add(doc);
            }
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("rows",listDoc);
        docAndView.getDoc().put("totalRecords",listDoc.size());
        return docAndView;
    }

    @RestConfig(configName = "根据beanId清除在容器中的缓存",
            method = "GET", url = "/rest/core/container/clearCache/{beanId}")
    public DocAndView clearBeanCacheByBeanId() throws Exception {
        // beanId is read by name from the request, matching the {beanId} placeholder in the URL.
        String beanId = RequestUtil.getString("beanId");
        BeanContainer.remove(beanId);
        return ViewUtil.getSuccessView("Successful clear!");
    }

    @RestConfig(configName = "清除指定配置的所有缓存",
            method = "GET", url = "/rest/core/container/clear/{configname}")
    public DocAndView clearCacheByConfigName(@GetParam("configname") String configName) throws Exception {
        CacheFactory.remove(configName);
        return ViewUtil.getSuccessView("Cache " + configName + " removed!");
    }

    @RestConfig(configName = "清除所有缓存",
            method = "GET", url = "/rest/core/container/clearAllCache")
    public DocAndView clearAllCache() throws Exception {
        // The caches are cleared first and BeanContainer.init runs second; this is the only
        // endpoint here that touches both CacheFactory and the bean container in one call.
        CacheFactory.clear();
        BeanContainer.init();
        return ViewUtil.getSuccessView("All cache  clear!");
    }

    @RestConfig(configName = "根据服务Url清除在容器中的缓存",
            method = "POST", url = "/rest/core/container/clearUrlServiceCache")
    public DocAndView clearUrlServiceCacheByUrl() throws Exception {
        // The request parameter key holds the service URL whose cached entry should be evicted.
        String url = RequestUtil.getString("key");
        // A non-blank key evicts only that URL's entry from ActionMapConfigCache; a blank or
        // missing key drops the whole ActionMapConfigCache.
        if(StringUtils.isNotBlank(url)){
            CacheManager.remove(CacheFactory.ActionMapConfigCache,url);
            return ViewUtil.getSuccessView("成功清除API的缓存数据!");
        }else{
            CacheManager.remove(CacheFactory.ActionMapConfigCache);
            return ViewUtil.getSuccessView("成功清除所有API缓存数据!");
        }
    }

    /**
     * Flattens every cached API config list in ActionMapConfigCache into one row per entry, stamps
     * each row with its cache object's update time, and optionally filters the rows by a mapUrl
     * substring.
     */
    @RestConfig(configName = "获取容器中所有API配置缓存",
            method = "GET", url = "/rest/core/container/serviceConfigCache")
    public DocAndView listAllServiceConfigCache() throws Exception {
        String searchUrl = "";
        String searchFilters = RequestUtil.getString("searchFilters");
        if (StringUtils.isNotBlank(searchFilters)) {
            Document sdoc = JsonUtil.json2doc(searchFilters);
            searchUrl = sdoc.getString("url");
        }
        List<Document> apiDocs=new ArrayList<>();
        CacheTimeConfig timeConfigObj=CacheFactory.getCacheObject(CacheFactory.ActionMapConfigCache);
        // With no ActionMapConfigCache present the loop is skipped and the response carries zero
        // rows.
        if (timeConfigObj!=null){
            for (String key:timeConfigObj.getCacheObjectsMap().keySet()){
                CacheObject cacheObj=timeConfigObj.getCacheObjectsMap().get(key);
                // Each cached value is taken to be a list of P_ActionUrlConfigEntry; this cast
                // does not check the generic element type.
                List<P_ActionUrlConfigEntry> actionConfigObjs=(List<P_ActionUrlConfigEntry>)cacheObj.getValue();
                List<Document> cacheDocs=DocumentUtil.beans2Docs(actionConfigObjs);
                for (Document apiDoc:cacheDocs){
                    // All documents from one cache object get the same timestamp, the update date
                    // of that cache object rather than of the individual entry.
                    apiDoc.put("lastCacheUpdateDateTime", DateTimeUtil.formatDateTime(cacheObj.getUpdateDate(),""));
                    if (StringUtils.isBlank(searchUrl)){
                        apiDocs.add(apiDoc);
                    }else{
                        // Substring match on mapUrl: searchUrl "/user" keeps both
                        // "/rest/user/list" and "/rest/core/user".
                        if (apiDoc.getString("mapUrl").indexOf(searchUrl)!=-1){
                            apiDocs.add(apiDoc);
                        }
                    }
                }
            }
        }
        Document returnDoc=new Document();
        returnDoc.put("totalRecords",apiDocs.size());
        returnDoc.put("rows",apiDocs);
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Reports one summary row per cache key in the CacheManager data store, giving its lifetime
     * seconds, entry count, status and start time.
     */
    @RestConfig(configName = "获取所有缓存的统计数据",
            method = "GET", url = "/rest/core/container/listAllCaches")
    public DocAndView listAllCaches() throws Exception {
        List<Document> docs=new ArrayList<>();
        // Keys are walked in getAllKeys order. SystemInfoCache is skipped whatever its letter
        // case, so it never appears and is not counted in totalRecords.
        for (String configKeyName:CacheManager.getCacheDataStore().getAllKeys()){
            //过滤掉不需要显示的缓存
            if (configKeyName.equalsIgnoreCase("SystemInfoCache")) continue;

            Document doc=new Document();
            doc.put("cacheKey",configKeyName);
            CacheTimeConfig timeConfigObj=CacheManager.getCacheDataStore().get(configKeyName);
            // These defaults stand when a key has no CacheTimeConfig, so that row shows 0 seconds,
            // size 0, status 0 and an empty start time.
            int size = 0;
            int status = 0;
            int seconds = 0;
            String startTime = "";
            if (timeConfigObj!=null){
                size=timeConfigObj.getCacheObjectsMap().size();
                status=timeConfigObj.getStatus();
                seconds=timeConfigObj.getSeconds();
                startTime=DateTimeUtil.formatDateTime(timeConfigObj.getStartDate(),"");
            }
            doc.put("cacheSeconds",seconds);
            doc.put("cacheSize",size);
            doc.put("cacheStatus",status);
            doc.put("startTime",startTime);
            docs.add(doc);
        }
        Document returnDoc=new Document();
        returnDoc.put("rows",docs);
        returnDoc.put("totalRecords",docs.size());
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Dumps every object in one cache, named by the {cacheConfigId} URL part, as a single string.
     */
    @RestConfig(configName = "获取指定的缓存对像清单",
            method = "GET", url = "/rest/core/container/cacheitems/{cacheConfigId}")
    public DocAndView listCachesItems() throws Exception {
        String cacheConfigId=RequestUtil.getString("cacheConfigId");
        HashMap<String,Object> cacheItems= CacheManager.getAllCacheObjects(cacheConfigId);
        Document doc=new Document();
        // The map is rendered with HashMap.toString, so the client gets one text field, ObjectStr,
        // in key=value form rather than structured rows; each value appears as its own toString.
        doc.put("ObjectStr",cacheItems.toString());
        return ViewUtil.getJsonView(doc);
    }
}
