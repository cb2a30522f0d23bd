/*
 * Keeps deleted configuration documents in a trash collection of the system Mongo database so they
 * can be restored later. add stores a document with the deleting user's id. recovery reads the
 * documents back and uses their P_TrashTypeFlag field to pick the collection each one returns to,
 * saving embedded sub-documents separately. listByPage and listApisByPage build a paged, sorted
 * query from the current request's page parameters and shrink bulky embedded fields in the
 * results. The remaining methods read, delete or drop entries of the trash collection directly.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * mongo的文档会收工，一般直接被删除在恢复起来就麻烦了，现将部分信息删除到回收站
 *
 */
public class RecycleDocUtil {
    public static String TRASH_COLLECTION_NAME="P_RecycleDocs";
    /**
     * Resolved once when the class is initialised, so the trash lives in whichever system database
     * AppContext reports at that moment.
     */
    public static String TRASH_DBNAME = AppContext.getSystemMongoDbName();
    /**
     * Name of the field inside each trashed document that holds one of the Type_ values below;
     * recovery dispatches on it and listApisByPage filters on it.
     */
    public static String TRASH_TYPE ="P_TrashTypeFlag";
    public static String Type_SQL ="SQL";
    public static String Type_API ="API";
    public static String Type_MODEL ="MODEL";
    public static String Type_VIEW ="VIEW";
    public static String Type_BEAN ="BEAN";
    public static String Type_APIDOC ="APIDOC";

    /**
     * The passed document itself is modified: the current user's id is stamped onto it before it
     * is saved to the trash collection.
     */
    public static void add(Document doc) throws Exception {
        doc.put("P_DeleteUserId", AppContext.getUserId());
        MongoUtil.save(TRASH_DBNAME,TRASH_COLLECTION_NAME,doc);
    }

    /**
     * ids is handed to MongoUtil.listDocsByIds as one string. The type flag is removed from each
     * document so it does not travel into the target collection. A flag matching none of the five
     * branches, APIDOC included, is read but the document is saved nowhere. The trash copies are
     * not deleted here.
     */
    public static void recovery(String ids) throws Exception {
        List<Document> docs = MongoUtil.listDocsByIds(TRASH_DBNAME, TRASH_COLLECTION_NAME, ids);
        for(Document doc:docs){
            String typeFlag = doc.getString(TRASH_TYPE);
            doc.remove(TRASH_TYPE);
            if(typeFlag.equals(Type_API)){
                // API entries carry these two embedded fields in the trash; they are dropped so
                // only the action URL config itself is written back.
                doc.remove("P_ParamsDocs");
                doc.remove("P_ResponseCodes");
                MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class), doc);
            }
            else if(typeFlag.equals(Type_SQL)) {
                MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_RdbSqlConfigEntry.class), doc);
            }
            else if(typeFlag.equals(Type_MODEL)){
                // Columns travel embedded in the model document; they are detached and the model
                // is saved first, because each column's parentId is taken from the id of the saved
                // model.
                List<Document> subdocs = (List<Document>) doc.get("P_ColumnDocs");
                doc.remove("P_ColumnDocs");
                Document mainDoc = MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_ModelConfigEntry.class), doc);
                for(Document subDoc:subdocs){
                    subDoc.put("parentId", DocumentUtil.getDocumentId(mainDoc));
                    MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_ModelColumnConfigEntry.class), subDoc);
                }
            }
            else if(typeFlag.equals(Type_VIEW)){
                MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_ViewTemplateConfigEntry.class), doc);
            }
            else if(typeFlag.equals(Type_BEAN)){
                // When present, the bean's repository code is saved into the code repository
                // collection, then removed from the bean document before the bean is saved.
                Document subdoc = (Document) doc.get("P_RepositoryCode");
                if(subdoc!=null){
                    MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_CodeRepositoryEntry.class), subdoc);
                }
                doc.remove("P_RepositoryCode");
                MongoUtil.save(TRASH_DBNAME, BeanUtil.getBeanTableName(P_BeanConfigEntry.class), doc);
            }

        }
    }

    /**
     * Removes trash entries for good; nothing is restored.
     */
    public static void deleteDocsByIds(String ids) throws Exception {
        MongoUtil.deleteByIds(TRASH_DBNAME,TRASH_COLLECTION_NAME,ids);
    }

    public static Document getDocById(String id) throws Exception {
        return MongoUtil.getDocById(TRASH_DBNAME, TRASH_COLLECTION_NAME, id);
    }

    /**
     * Looks entries up by their beanId field rather than by the trash document's own id.
     */
    public static Document getDocByBeanId(String beanId) throws Exception {
        Bson filters = Filters.eq("beanId", beanId);
        return MongoUtil.getDoc(TRASH_DBNAME, TRASH_COLLECTION_NAME, filters);
    }

    /**
     * Page number, size, sort and filters all come from the current request via MongoPageUtil. A
     * blank page number or size keeps the MongoPageParams default, and a non-numeric one makes
     * Integer.parseInt throw.
     */
    public static IBasePageBean<Document> listByPage() throws Exception {
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();

        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();


        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters,urlSearchFilters,"");
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(MongoUtil.getCollection(TRASH_DBNAME,TRASH_COLLECTION_NAME));
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);

        //构造分页请求
        IBasePageBean<Document> pageBean = MongoUtil.getPageBean(Document.class);
        pageBean.setFilterBson(pageParams.getFilters());
        // Sort is ascending (1) unless a sort field is given and the direction equals DESC in any
        // case, which gives -1; with no sort field no sort is set at all.
        int sortDirection =1;
        if (StringUtils.isNotBlank(pageParams.getOrderBy())) {
            if (pageParams.getSortDirection().equalsIgnoreCase("DESC")) {
                sortDirection = -1;
            }
            pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), sortDirection));
        }
        pageBean.setPageNo(pageParams.getPageNo());
        int pageSize = pageParams.getPageSize();
        // A page size of 0 means unset and falls back to DEFAULT_PAGESIZE rows.
        if (pageSize == 0) {
            pageSize = MongoBaseDao.DEFAULT_PAGESIZE;
        }

        pageBean.setPageSize(pageSize);
        // Fills pageBean with the matching page; the loop below then edits those documents in
        // place.
        MongoUtil.listDocsByPage(MongoUtil.getCollection(TRASH_DBNAME, TRASH_COLLECTION_NAME),pageBean);

        //只能返回数据，数据量可能很大
        for(Document doc:pageBean.getPageDocs()){
            // Bulky embedded payloads are replaced with a placeholder string rather than removed,
            // so the list still shows which entries carry them.
            if(doc.containsKey("P_ParamsDocs")){
                doc.put("P_ParamsDocs","-隐藏-");
            }
            if(doc.containsKey("P_ResponseCodes")){
                doc.put("P_ResponseCodes","-隐藏-");
            }
            if(doc.containsKey("P_ColumnDocs")){
                doc.put("P_ColumnDocs","-隐藏-");
            }
            if(doc.containsKey("P_RepositoryCode")){
                doc.put("P_RepositoryCode","-隐藏-");
            }
        }
        return pageBean;
    }

    /**
     * Same paging as listByPage, but limited to API and APIDOC trash entries and optionally to one
     * appId; bulky API-doc fields are removed outright instead of masked.
     */
    public static IBasePageBean<Document> listApisByPage(String appId) throws Exception {
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();

        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters,urlSearchFilters,"");
        //and (TRASH_TYPE=API or TRASH_TYPE=APIDOC)
        if(filters != null){
           filters = Filters.and(filters,Filters.or(Filters.eq(TRASH_TYPE,"API"),Filters.eq(TRASH_TYPE,"APIDOC")));
        } else{
            filters = Filters.or(Filters.eq(TRASH_TYPE,"API"),Filters.eq(TRASH_TYPE,"APIDOC"));
        }
        if(StringUtils.isNotBlank(appId)){
            filters = Filters.and(filters,Filters.eq("appId",appId));
        }
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(MongoUtil.getCollection(TRASH_DBNAME,TRASH_COLLECTION_NAME));
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);

        //构造分页请求
        IBasePageBean<Document> pageBean = MongoUtil.getPageBean(Document.class);
        pageBean.setFilterBson(pageParams.getFilters());
        int sortDirection =1;
        if (StringUtils.isNotBlank(pageParams.getOrderBy())) {
            if (pageParams.getSortDirection().equalsIgnoreCase("DESC")) {
                sortDirection = -1;
            }
            pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), sortDirection));
        }
        pageBean.setPageNo(pageParams.getPageNo());
        int pageSize = pageParams.getPageSize();
        if (pageSize == 0) {
            pageSize = MongoBaseDao.DEFAULT_PAGESIZE;
        }

        pageBean.setPageSize(pageSize);
        MongoUtil.listDocsByPage(MongoUtil.getCollection(TRASH_DBNAME, TRASH_COLLECTION_NAME),pageBean);

        //只能返回数据，数据量可能很大
        for(Document doc:pageBean.getPageDocs()){
            // These fields are deleted from each returned document to keep the listing small.
            doc.remove("requestBodySampleStr");
            doc.remove("changeLogDocs");
            doc.remove("failResponseSample");
            doc.remove("responseDocs");
            doc.remove("paramsDocs");
            doc.remove("commentDocs");
        }
        return pageBean;
    }

    /**
     * 清空回收站
     */
    public static void clear(){
       // Drops the whole trash collection, so every trashed document is gone at once.
       MongoUtil.dropCollection(TRASH_DBNAME, TRASH_COLLECTION_NAME);
    }
}
