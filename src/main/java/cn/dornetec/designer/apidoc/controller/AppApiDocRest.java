/*
 * Serves the REST endpoints behind an API documentation site, reading service configuration
 * records and turning them into JSON views. The handlers offer a paged list of non-core services,
 * a detail view for one service, the fetching and saving of supplementary doc records, and a
 * sidebar menu tree. The detail view merges the action URL config with its permissions, the bean
 * class path, input parameters, response samples and the matching supplementary doc record. The
 * menu nests apps under app categories, and recursion builds each app's service category subtree.
 * The class annotation requests autowiring for the DAO fields; the field marked NotAutowired is
 * instead set from PermissionLogic when the object is created.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.designer.apidoc.dao.IAppApiDocDao;
import cn.dornetec.designer.apidoc.model.P_AppApiDocEntry;
import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.params.ServiceParamsConfigUtil;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppApiDocRest", beanName = "ApiDoc服务说明类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class AppApiDocRest {
    private ICategoryTreeDao categoryTreeDao;
    private IAppApiDocDao apiDocDao;
    private IActionUrlConfigDao actionUrlConfigDao;
    /**
     * Excluded from autowiring and taken from PermissionLogic at construction, so this DAO is the
     * one the permission logic itself holds.
     */
    @NotAutowired
    private IPermissionMapResourceDao permissionMapResourceDao = PermissionLogic.getPermissionMapResourceDao();
    private IBeanConfigDao beanConfigDao;
    private IApplicationConfigDao applicationConfigDao;
    private IAppServiceCategoryDao serviceCategoryDao;
    private IModelConfigDao modelConfigDao;
    /**
     * Has the same type as serviceCategoryDao, but the handlers use it only to resolve category
     * names. serviceCategoryDao is used for walking category subtrees.
     */
    private IAppServiceCategoryDao categoryDao;
    /**
     * Lists action URL configs one page at a time, taking filters, sort and paging from the
     * request. Each returned document gains a category name and a comma-joined permission string.
     */
    @RestConfig(configName = "显示所有服务列表(不含core)", method = "GET", url = "/rest/core/apidocs/services")
    public DocAndView listAllConfigJson() throws Exception {
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();
        // Leaves out services of the "core" app whatever the caller filters on, by ANDing this
        // condition with the parsed request filters.
        Bson defaultFilters = Filters.ne("appId", "core");
        // Parses the request filters. When they yield null (no filters given), the default
        // exclusion becomes the whole filter.
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
        if (defaultFilters != null) {
            if (filters == null) {
                filters = defaultFilters;
            } else {
                filters = Filters.and(filters, defaultFilters);
            }
        }
        Bson sortBson = null;
        int sortDirection = 1;
        // A blank sort field leaves sortBson null. Otherwise any order value other than "DESC"
        // (case-insensitive) sorts ascending with 1.
        if (StringUtils.isNotBlank(urlSortField)) {
            if (urlSortDirection.equalsIgnoreCase("DESC")) {
                sortDirection = -1;
            }
            sortBson = new BasicDBObject(urlSortField, sortDirection);
        }
        IBasePageBean<Document> pageBean = MongoUtil.getPageBean(Document.class);
        pageBean.setFilterBson(filters);
        pageBean.setSortBson(sortBson);
        // Page size and number arrive as strings; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException before any query runs.
        pageBean.setPageSize(Integer.parseInt(urlPageSize));
        pageBean.setPageNo(Integer.parseInt(urlPageNo));
        // The collection is resolved from P_ActionUrlConfigEntry's bean database and table
        // mapping. The matching page is written into pageBean, which the loop below reads back.
        MongoUtil.listDocsByPage(
                MongoUtil.getCollection(BeanUtil.getBeanDbName(P_ActionUrlConfigEntry.class), BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class)),
                pageBean);
        for (Document doc : pageBean.getPageDocs()) {
            String categoryName = categoryDao.getCategoryNameById(doc.getString("appId"), doc.getString("categoryId"));
            doc.put("categoryName", categoryName);
            // Permissions are looked up by the document id of the service config; for example
            // names ["read","write"] become "read,write", and an empty list gives "".
            List<String> servicePermission = PermissionLogic.getPermissionsNameByResId(DocumentUtil.getDocumentId(doc));
            doc.put("permission", StringUtils.join(servicePermission, ","));
        }
        return ViewUtil.getJsonView(pageBean);
    }

    /**
     * Builds the full documentation view for one service config id, one JSON document merging the
     * stored config with derived and related data.
     */
    @RestConfig(configName = "根据id获取服务配置的详细信息", method = "GET", url = "/rest/core/apidocs/services/details")
    @Params({
            @Param(id = "id", name = "服务配置的唯一id", required = true)
    })
    public DocAndView getServiceInfoByServiceId() throws Exception {
        String id = RequestUtil.getString("id");
        P_ActionUrlConfigEntry actionUrlObj = actionUrlConfigDao.getRestById(id);
        // An unknown id returns an error view at once, so nothing below has to handle a missing
        // config.
        if (actionUrlObj == null) {
            return ViewUtil.getErrorView("传入的serviceId不存在!");
        }
        Document doc = DocumentUtil.bean2Doc(actionUrlObj);
        //1.设置权限编码
        List<String> permissionStr = new ArrayList<>();
        List<P_PermissionMapResourceEntry> permissionList = permissionMapResourceDao.listPermissionByServiceId(id);
        for (P_PermissionMapResourceEntry permissionObj : permissionList) {
            permissionStr.add(permissionObj.getPermissionName());
        }
        P_BeanConfigEntry beanConfigObj = beanConfigDao.getByBeanId(actionUrlObj.getBeanId());
        String classPath = "";
        // If no bean config is registered for the service's beanId, the literal "class path error"
        // is reported as its class path.
        if (beanConfigObj != null) {
            classPath = beanConfigObj.getClassPath();
        } else {
            classPath = "class path error";
        }
        //2. 合并关联服务的id
        String joinRestId = actionUrlObj.getJoinRestId();
        String serviceId = "";
        // joinRestId holds a JSON array whose objects carry serviceId. The ids are joined with
        // commas, so [{"serviceId":"s1"},{"serviceId":"s2"}] gives "s1,s2". With no joins the
        // service's own id is used.
        if (StringUtils.isNotBlank(joinRestId)) {
            List<Document> docs = JsonUtil.jsonArray2docs(joinRestId);
            for (Document joinDoc : docs) {
                String joinServiceId = joinDoc.getString("serviceId");
                if (serviceId.equals("")) {
                    serviceId = joinServiceId;
                } else {
                    serviceId = serviceId + "," + joinServiceId;
                }

            }
        } else {
            serviceId = id;
        }
        //2.处理服务的输入参数
        List<P_ActionUrlParamsConfigEntry> paramsList = actionUrlObj.getParamsBeans();
        List<Document> paramsDocList = new ArrayList<>();
        // The returned map is ordered and keyed by parameter field id. One special
        // LISTJSONARRAYKEY entry carries the request body sample, not a parameter.
        LinkedHashMap<String, Document> inParamsDocMap = ServiceParamsConfigUtil.getServiceAllInParamsConfig(paramsList, actionUrlObj);
        for (String key : inParamsDocMap.keySet()) {
            // The request body sample is stored on the top-level document under
            // RequestBodySampleValue and kept out of the parameter list.
            if (key.equals(ServiceParamsConfigUtil.LISTJSONARRAYKEY)) {
                doc.put("RequestBodySampleValue", inParamsDocMap.get(ServiceParamsConfigUtil.LISTJSONARRAYKEY).get(ServiceParamsConfigUtil.LISTJSONARRAYKEY));
                continue;
            }
            Document inParamsDoc = inParamsDocMap.get(key);
            Document paramDoc = new Document();
            paramDoc.put("fieldId", inParamsDoc.getString("paramsId"));
            paramDoc.put("fieldName", inParamsDoc.getString("paramsName"));
            paramDoc.put("fieldType", inParamsDoc.getString("paramsType"));
            // A null paramsValue is shown as an empty string; any other value is converted with
            // toString.
            paramDoc.put("fieldValue", inParamsDoc.get("paramsValue") == null ? "" : inParamsDoc.get("paramsValue").toString());
            paramDoc.put("required", inParamsDoc.getBoolean("required"));
            //把参数对象的其他属性也返回去
            for (P_ActionUrlParamsConfigEntry actionUrlParamsConfigEntry : paramsList) {
                if (actionUrlParamsConfigEntry.getFieldId().equals(key)) {
                    paramDoc.putAll(DocumentUtil.bean2Doc(actionUrlParamsConfigEntry));
                }
            }
            paramsDocList.add(paramDoc);
        }
        //3. 获取服务分类名称
        String categoryName = categoryDao.getCategoryNameById(actionUrlObj.getAppId(), actionUrlObj.getCategoryId());
       doc.put("categoryName", categoryName);

        //4. 成功与失败的返回值示例
        String responseSample = actionUrlObj.getResponseSample();
        String failResponseSample = actionUrlObj.getFailResponseSample();
        // Success sample order of preference: the stored sample, then one derived from the
        // service's return type, then the placeholder "-未设置-" if both are blank.
        if(StringUtils.isBlank(responseSample)){
            responseSample = ServiceParamsConfigUtil.getServiceReturnTypeParams(actionUrlObj);
        }
        if(StringUtils.isBlank(failResponseSample)){
            //缺省的失败返回格式
            failResponseSample = "{state:false,msg:'....'}";
        }
        if(StringUtils.isBlank(responseSample)){
            responseSample = "-未设置-";
        }
        doc.put("responseSample", responseSample);
        doc.put("failResponseSample", failResponseSample);
        // Supplementary doc fields and apiDocId are added only when a doc record exists for this
        // config id. Otherwise those keys are absent from the response.
        P_AppApiDocEntry apiDocObj = apiDocDao.getByUrlConfigId(id);
        if(apiDocObj!=null){
            doc.put("outParams", apiDocObj.getOutParams());
            doc.put("demoCode", apiDocObj.getDemoCode());
            doc.put("docRemark", apiDocObj.getDocRemark());
            doc.put("apiDocId", apiDocObj.getId());
        }
        List<P_ServiceResponseConfigEntry> errorCodeConfigList = actionUrlObj.getResponseBeans();
        // errorCodes and inParams are stored as JSON strings inside the document, so the final
        // serialization nests them as string values.
        doc.put("errorCodes",JsonUtil.beans2Json(errorCodeConfigList));
        doc.put("inParams", JsonUtil.docs2Json(paramsDocList));
        doc.put("classPath", classPath);
        doc.put("permissions", StringUtils.join(permissionStr, ","));
        return ViewUtil.getJsonView(JsonUtil.doc2Json(doc));
    }

    /**
     * Finds the supplementary doc by the id of the service config it describes, not by the doc
     * record's own id.
     */
    @RestConfig(configName = "根据id获取服务补充说明信息", method = "GET", url = "/rest/core/apidocs/services/details/more")
    @Params({
            @Param(id = "id", name = "服务配置的唯一id", required = true)
    })
    public DocAndView getByUrlActionId() throws Exception {
        String urlConfigId = RequestUtil.getString("id");
        P_AppApiDocEntry actionConfig = apiDocDao.getByUrlConfigId(urlConfigId);
        DocAndView dv = null;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + urlConfigId);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    /**
     * Finds a supplementary doc by its own record id, which the detail view exposes as apiDocId.
     */
    @RestConfig(configName = "根据id获取服务的补充文档说明", method = "GET", url = "/rest/core/apidocs/{id}")
    @Params({
            @Param(id = "id", name = "补充Api文档记录的唯一id", required = true)
    })
    public DocAndView getById() throws Exception {
        String id = RequestUtil.getString("id");
        P_AppApiDocEntry obj = apiDocDao.getById(id);
        DocAndView dv = null;
        if (obj == null) {
            dv = ViewUtil.getErrorView("API不存在");
        } else {
            dv = ViewUtil.getJsonView(JsonUtil.bean2Json(obj));
        }
        return dv;
    }

    /**
     * Binds the request to a P_AppApiDocEntry and hands it to the DAO's save. On return the reply
     * is always state true with msg 1; a failure inside save surfaces as an exception instead.
     */
    @RestConfig(configName = "保存或更新ApiDoc服务文档说明", method = "POST", url = "/rest/core/apidocs/save")
    public DocAndView save() throws Exception {
        P_AppApiDocEntry obj = (P_AppApiDocEntry) RequestUtil.getBean(P_AppApiDocEntry.class);
        apiDocDao.save(obj);
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("state", true);
        dv.getDoc().put("msg", 1);
        return dv;
    }

    @RestConfig(configName = "获取API文档列表左则菜单", method = "GET", url = "/rest/core/apidocs/menu")
    @Params({
            @Param(id = "defaultMenuFlag", name = "自动追加缺省菜单1表示是,0表示否", defaultValue = "1", required = false)
    })
    public DocAndView getApiSiderMenu(String defaultMenuFlag) throws Exception {
        List<Document> allMenuDocs = new ArrayList<>();
        //4. 分类
        List<Document> treeDocs = categoryTreeDao.listAllNodes("AppCategory", "");
        for (Document doc : treeDocs) {
            List<P_ApplicationConfigEntry> apps = applicationConfigDao.listAppsByCategoryId(doc.getString("nodeId"));
            List<Document> appDocs = new ArrayList<>();
            for (P_ApplicationConfigEntry appObj : apps) {
                // The core app is skipped, which matches the list endpoint's exclusion of appId
                // "core".
                if(appObj.getAppId().equalsIgnoreCase("core")){
                    continue;
                }
                Document appDoc = new Document();
                appDoc.put("label", appObj.getAppName());
                appDoc.put("key", appObj.getAppId());
                appDoc.put("isLeaf", true);
                // The path is built from display names, for example category "Finance" and app
                // "Billing" give "Finance/Billing". Deeper levels append further names.
                String menuPath = doc.getString("nodeText") + "/" + appObj.getAppName();
                List<Document> serviceCategoryDocs = new ArrayList<>();
                //0. 所有Api列表
                Document allAppServiceDoc = new Document();
                allAppServiceDoc.put("label", "所有API列表");
                allAppServiceDoc.put("key", DocumentUtil.getNewDocumentId());
                allAppServiceDoc.put("serviceCount",String.valueOf(actionUrlConfigDao.getCountByAppId(appObj.getAppId())));
                allAppServiceDoc.put("menuPath",menuPath+"/所有API列表");
                allAppServiceDoc.put("nodeId","all");
                allAppServiceDoc.put("appId",appObj.getAppId());
                serviceCategoryDocs.add(allAppServiceDoc);
                //1. 应用分类动态菜单
                serviceCategoryDocs.addAll(this.getAppCategoryMenu(appObj.getAppId() + ".ServiceCategory", "root", menuPath));
                appDoc.put("children", serviceCategoryDocs);
                appDocs.add(appDoc);
            }
            // The category tree documents are changed in place to add menu fields, and are then
            // appended as returned.
            doc.put("children", appDocs);
            doc.put("label", doc.getString("nodeText"));
            doc.put("key", DocumentUtil.getDocumentId(doc));
            doc.put("menuPath", doc.getString("nodeText"));
            doc.put("nodeId", doc.getString("nodeId"));
        }
        //0. 默认的首页菜单
        if (defaultMenuFlag.equals("1")) {
            Document allServiceDoc = new Document();
            allServiceDoc.put("label", "Home");
            allServiceDoc.put("key", "home");
            allMenuDocs.add(allServiceDoc);
            allServiceDoc = new Document();
            allServiceDoc.put("label", "所有服务清单");
            allServiceDoc.put("key", "AllServices");
            allMenuDocs.add(allServiceDoc);
            Document tagsServiceDoc = new Document();
            tagsServiceDoc.put("label", "按标签查看");
            tagsServiceDoc.put("key", "AllTags");
            allMenuDocs.add(tagsServiceDoc);
            Document frontServiceDoc = new Document();
            frontServiceDoc.put("label", "前端JSON常量");
            frontServiceDoc.put("key", "FrontJSON");
            allMenuDocs.add(frontServiceDoc);
        }
        allMenuDocs.addAll(treeDocs);
        return ViewUtil.getJsonView(allMenuDocs);
    }

    /**
     * Depth-first build of one level of service category menu nodes under nodeId within the tree
     * categoryId. Each node that is not a leaf recurses with its own nodeId and an extended
     * menuPath.
     */
    private List<Document> getAppCategoryMenu(String categoryId, String nodeId, String menuPath) throws Exception {
        List<Document> docColl = new ArrayList<>();
        List<AppServiceCategoryEntry> objList = serviceCategoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            // isLeafNode decides both the isLeaf flag and whether to recurse, so recursion ends at
            // nodes the DAO reports as leaves.
            boolean isLeaf = serviceCategoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("key", objItem.getId());
            doc.put("isLeaf", isLeaf);
            doc.put("menuPath", menuPath + "/" + objItem.getNodeText());
            doc.put("nodeId", nodeItemId);
            doc.put("appId", objItem.getAppId());
            // The count comes from the DAO for this node's appId and nodeId. This method does not
            // add up counts from child nodes.
            long count = actionUrlConfigDao.getCountByCategoryId(objItem.getAppId(), nodeItemId);
            doc.put("serviceCount", String.valueOf(count));
            if (!isLeaf) {
                doc.put("children", this.getAppCategoryMenu(categoryId, nodeItemId, menuPath + "/" + objItem.getNodeText()));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * Builds one "ControllerBean" menu group for an app, with one child per controller bean and
     * that bean's service count.
     */
    private Document getControllerBeanCategory(String appId) throws Exception {
        Document beanCategoryDoc = new Document();
        List<P_BeanConfigEntry> beanObjs = beanConfigDao.listBeansByTypes("Controller", appId);
        List<Document> beanDocs = new ArrayList<>();
        for (P_BeanConfigEntry beanObj : beanObjs) {
            String beanId = beanObj.getBeanId();
            long serviceCount = actionUrlConfigDao.getCountByBeanId(appId, beanId);
            // Beans from app "base" that have no services are left out; beans from other apps are
            // listed even with a count of 0.
            if(beanObj.getAppId().equalsIgnoreCase("base") && serviceCount==0){
                continue;
            }
            Document tmpDoc = new Document();
            tmpDoc.put("label", beanObj.getBeanId());
            // Child keys are "Bean#appId#beanId", for example "Bean#crm#OrderRest".
            tmpDoc.put("key", "Bean#" + appId + "#" + beanObj.getBeanId());
            tmpDoc.put("serviceCount", String.valueOf(serviceCount));
            beanDocs.add(tmpDoc);
        }
        beanCategoryDoc.put("key", appId + ".ControllerBean ");
        beanCategoryDoc.put("label", "ControllerBean");
        beanCategoryDoc.put("children", beanDocs);
        return beanCategoryDoc;
    }

    /**
     * Builds a "数据模型" group for an app with one child per model, keyed "Model#appId#modelId". It
     * returns null when no models are left after filtering, so callers must allow for null.
     */
    private Document getDataModelCategory(String appId) throws Exception {
        Document categoryDoc = new Document();
        List<P_ModelConfigEntry> modelObjs = modelConfigDao.listModelsByType("all", appId);
        List<Document> modelDocs = new ArrayList<>();
        for (P_ModelConfigEntry modelObj : modelObjs) {
            String modelId = modelObj.getModelId();
            // Services are counted by modelId alone, without the appId used for the bean counts.
            long serviceCount = actionUrlConfigDao.getCountByModelId(modelId);
            // Skips "base" models with no services, using the same rule as the controller bean
            // group.
            if(modelObj.getAppId().equalsIgnoreCase("base") && serviceCount==0){
                continue;
            }
            Document tmpDoc = new Document();
            tmpDoc.put("label", modelObj.getModelName());
            tmpDoc.put("key", "Model#" + appId + "#" + modelId);
            tmpDoc.put("serviceCount", String.valueOf(serviceCount));
            modelDocs.add(tmpDoc);
        }
        if (modelDocs.size() > 0) {
            categoryDoc.put("key", appId + ".DataModel");
            categoryDoc.put("label", "数据模型");
            categoryDoc.put("children", modelDocs);
            return categoryDoc;
        }
        return null;
    }

}
