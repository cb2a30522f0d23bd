/*
 * Collects changed design records into two staging MongoDB collections for the current user. It
 * lets that user review the rows, mark them, unmark them or remove them, and then either posts the
 * marked rows to a configured server or downloads them as a file. /list with searchFlag "1" reads
 * the TableDataTransferConfig JSON array and queries each listed table by an editTime window,
 * adding child-table rows. It writes one category document per table that has results, plus copies
 * of the rows, all linked by a shared batch id. Later calls to /children/changestatus set
 * P_PublishStatus on the rows. /children/send and /children/package read only rows whose status is
 * not 0, strip the staging fields and wrap each row under its source table name.
 */
package cn.dornetec.designer.version.controller;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <b>function:</b>该类主要用于设计器的全部数据的版本控制的数据获取
 */
@BeanConfig(appId = "core", beanId = "PublishDesignerDataRest", beanName = "一键发布所有修改数据", beanType = "Controller")
@RestConfig(url = "/rest/core/appVersions/publish")
public class PublishDesignerDataRest {
    /**
     * Supplies the publish configuration as a JSON array string, looked up by config id.
     */
    private IPlatformTemlateConfigDao platformTemlateConfigDao;
    /**
     * Config id whose JSON array entries give tableName, categoryName, categoryRemark, columns and
     * an optional subTableNameList.
     */
    private String tableDataTransferConfigId = "TableDataTransferConfig";
    /**
     * Staging collection holding one category document per table and batch.
     */
    private String searchReulstCategoryTableName = "P_PublishSerarchCategory";
    /**
     * Staging collection holding the copied data rows, linked to their category through
     * P_PublishResultBatchId.
     */
    private String searchResultTableName = "P_PublishSearchResult";
    /**
     * Resolved once when the controller is built; every staging read and write uses this database.
     */
    private String dbName = AppContext.getSystemMongoDbName();

    /**
     * Returns the current user's pending categories, each with live row and marked-row counts,
     * after an optional rebuild of the staging data.
     */
    @RestConfig(configName = "查询需要发布的设计元素并放入中间表中", method = "GET", url = "/list")
    @Params({
            @Param(id = "startDateTime", name = "开始时间", required = false),
            @Param(id = "endDateTime", name = "结束时间", required = false),
            @Param(id = "searchFlag", name = "1表示重新查询0表示否", defaultValue = "0", required = false)
    })
    public DocAndView listAllPublishCategorys(String startDateTime, String endDateTime, String searchFlag) throws Exception {
        Document returnDoc = new Document();
        List<Document> allSearchCatetoryDocs = new ArrayList<> ();
        List<Document> allSearchResultDataDocs = new ArrayList<> ();
        // Only "1" rebuilds the staging data; any other value, including the declared default "0",
        // just reads back what is already staged.
        if (searchFlag.equals("1")) {
            //第一步，删除上次查询的结果
            deleteSearchResultDocs();
            // The raw config string is also passed to searchDataDocs, which parses it again to
            // find the entry for each table.
            String publishDataConfig = platformTemlateConfigDao.getByConfigId(tableDataTransferConfigId);
            List<Document> publishConfigDocs = JsonUtil.jsonArray2docs(publishDataConfig);
            for (Document publishConfigDoc : publishConfigDocs) {
                // A new batch id is made for every configured table, but it is stored only if that
                // table returns rows.
                String batchId = DocumentUtil.getNewDocumentId();
                String tableName = publishConfigDoc.getString("tableName");
                publishConfigDoc.put("startDateTime", startDateTime);
                publishConfigDoc.put("endDateTime", endDateTime);
                List<Document> searchDocs = searchDataDocs(tableName, startDateTime, endDateTime, publishDataConfig);
                int count = searchDocs.size();
                // Tables with no matching rows get no category, so the list shows only tables that
                // have changes.
                if (count > 0) {
                    Document categoryDoc = new Document();
                    categoryDoc.put("categoryName", publishConfigDoc.get("categoryName"));
                    categoryDoc.put("categoryRemark", publishConfigDoc.get("categoryRemark"));
                    // The category id equals its batch id. /children/send and /children/package
                    // look categories up by id and then read their rows through
                    // P_PublishResultBatchId.
                    categoryDoc.put("id", batchId);
                    categoryDoc.put("P_PublishResultBatchId", batchId);
                    // Flag 0 marks the category as pending. Both deleteSearchResultDocs and the
                    // read-back below select on flag 0 and the current user, so documents with any
                    // other flag survive a rebuild.
                    categoryDoc.put("P_PublishApproverFlag", 0);
                    categoryDoc.put("P_PublishApproverUserId", "");
                    categoryDoc.put("count", count);
                    categoryDoc.put("P_PublishCreatorUserId", AppContext.getUserId());
                    categoryDoc.put("creatTime", DateTimeUtil.getNow());
                    List<Document> columnsDocs = publishConfigDoc.getList("columns", Document.class);
                    categoryDoc.put("columns", columnsDocs);
                    allSearchCatetoryDocs.add(categoryDoc);
                    for (Document searchDoc : searchDocs) {
                        searchDoc.put("P_PublishResultBatchId", batchId);
                        searchDoc.put("P_PublishApproverFlag", 0);
                        searchDoc.put("P_PublishTableName", tableName);
                        searchDoc.put("P_PublishCreatorUserId", AppContext.getUserId());
                        // Status 0 means not selected; a row must be marked through changestatus
                        // before send or package include it.
                        searchDoc.put("P_PublishStatus", 0);
                        allSearchResultDataDocs.add(searchDoc);
                    }
                }
            }
            // Each insert is skipped when its list is empty, so no batch insert is issued without
            // documents.
            if (allSearchCatetoryDocs.size() > 0) {
                MongoUtil.batchInsert(MongoUtil.getCollection(dbName, searchReulstCategoryTableName), allSearchCatetoryDocs);
            }
            if (allSearchResultDataDocs.size() > 0) {
                MongoUtil.batchInsert(MongoUtil.getCollection(dbName, searchResultTableName), allSearchResultDataDocs);
            }
        }
        // The read-back runs on every call, so searchFlag "0" returns the staging data left by an
        // earlier rebuild.
        Bson filters = Filters.and(
                Filters.eq("P_PublishCreatorUserId", AppContext.getUserId()),
                Filters.eq("P_PublishApproverFlag", 0)
        );
        allSearchCatetoryDocs = MongoUtil.listDocs(dbName, searchReulstCategoryTableName, filters);
        for (Document allSearchCatetoryDoc : allSearchCatetoryDocs) {
            String publishResultBatchId = allSearchCatetoryDoc.getString("P_PublishResultBatchId");
            Bson sfilters = Filters.eq("P_PublishResultBatchId", publishResultBatchId);
            // Counts are recomputed from the staging rows rather than taken from the stored count,
            // so deletions made through deleteById show up here. Example: a category stored with 5
            // rows, one row then deleted and two rows marked, returns count 4 and publishCount 2.
            int allCount = MongoUtil.getCount(dbName, searchResultTableName, sfilters);
            allSearchCatetoryDoc.put("count", allCount);
            sfilters = Filters.and(
                    Filters.eq("P_PublishStatus", 1),
                    Filters.eq("P_PublishResultBatchId", publishResultBatchId)
            );
            int publishCount = MongoUtil.getCount(dbName, searchResultTableName, sfilters);
            allSearchCatetoryDoc.put("publishCount", publishCount);
        }
        returnDoc.put("rows", allSearchCatetoryDocs);
        returnDoc.put("total", allSearchCatetoryDocs.size());
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Removes only the current user's pending documents from both staging collections; other
     * users' staging data is left alone.
     */
    private void deleteSearchResultDocs() throws Exception {
        Bson filters = Filters.and(
                Filters.eq("P_PublishCreatorUserId", AppContext.getUserId()),
                Filters.eq("P_PublishApproverFlag", 0)
        );
        MongoUtil.deleteByFilters(dbName, searchReulstCategoryTableName, filters);
        MongoUtil.deleteByFilters(dbName, searchResultTableName, filters);
    }

    @RestConfig(configName = "获取查询分类结果下的设计元素列表", method = "GET", url = "/children/list")
    @Params(@Param(id = "batchId", name = "查询批次的Id", required = true))
    public DocAndView listAllPublishDatas(String batchId) throws Exception {
        Document returnDoc = new Document();
        Bson filters = Filters.eq("P_PublishResultBatchId", batchId);
        List<Document> rowDocs = MongoUtil.listDocs(dbName, searchResultTableName, filters, "editTime", -1);
        returnDoc.put("rows", rowDocs);
        returnDoc.put("total", rowDocs.size());
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "从中间表中删除设计元素", method = "POST", url = "/children/deletebyid")
    @Params(@Param(id = "ids", name = "设计的元素的唯一Id", required = true))
    public DocAndView deleteById(String ids) throws Exception {
        // Removes staged rows directly. Category counts in /list adjust on the next call because
        // they are recomputed there.
        int i = MongoUtil.deleteByIds(dbName, searchResultTableName, ids);
        return ViewUtil.getSuccessView(i);
    }

    @RestConfig(configName = "改变发布状态", method = "POST", url = "/children/changestatus")
    @Params({
            @Param(id = "ids", name = "设计的元素的唯一Id", required = true),
            @Param(id = "status", name = "0表示不发布1表示需要发布", required = true)
    })
    public DocAndView changePublishStatus(String ids, int status) throws Exception {
        int i = 0;
        // Any integer is stored. Send and package treat only 0, or a missing status, as unmarked,
        // so every other value counts as marked.
        List<Document> docs = MongoUtil.listDocsByIds(dbName, searchResultTableName, ids);
        for (Document doc : docs) {
            doc.put("P_PublishStatus", status);
            MongoUtil.setNotSaveDefaultFieldValues(doc);
            MongoUtil.save(dbName, searchResultTableName, doc);
            // Counts the documents found, so ids that match no row do not add to the reported
            // number.
            i++;
        }
        String msg = new StringBuilder().append("成功标记(").append(i).append(")条数据").toString();
        return ViewUtil.getSuccessView(msg);
    }


    @RestConfig(configName = "获取所有需要发布的设计元素列表", method = "POST", url = "/children/send")
    @Params({
            @Param(id = "batchIds", name = "要发布的批次的唯一Ids", required = true),
            @Param(id = "updateType", name = "true强制更新,false跳过更新", required = true),
            @Param(id = "remark", name = "审核备注", required = false)
    })
    public DocAndView sendAllPublishDatas(String batchIds, String updateType, String remark) throws Exception {
        List<Document> sendDocs = new ArrayList<> ();
        List<Document> allCategoryDocs = MongoUtil.listDocsByIds(dbName, searchReulstCategoryTableName, batchIds);
        for (Document categoryDoc : allCategoryDocs) {
            List<Document> allOutdocs = new ArrayList<> ();
            String batchId = categoryDoc.getString("P_PublishResultBatchId");
            List<Document> rowDocs = MongoUtil.listDocs(dbName, searchResultTableName, Filters.eq("P_PublishResultBatchId", batchId));
            for (Document rowDoc : rowDocs) {
                //首先检测，如果是未标记的
                if (rowDoc.getInteger("P_PublishStatus", 0) == 0) {
                    continue;
                }
                Document tmpoutdoc = new Document();
                // _id is dropped so the target gets no source ids. The wrapper holds the same
                // rowDoc object, so the removals below still apply to the wrapped row, giving
                // entries of the form {sourceTableName: row}.
                rowDoc.remove("_id");
                tmpoutdoc.put(rowDoc.getString("P_PublishTableName"), rowDoc);
                rowDoc.remove("P_PublishResultBatchId");
                rowDoc.remove("P_PublishTableName");
                rowDoc.remove("P_PublishCreatorUserId");
                rowDoc.remove("P_PublishApproverFlag");
                rowDoc.remove("P_PublishStatus");
                allOutdocs.add(tmpoutdoc);
            }
            // Categories with no marked rows are left out of the payload entirely.
            if (allOutdocs.size() > 0) {
                categoryDoc.put("data", allOutdocs);
                sendDocs.add(categoryDoc);
            }
        }
        Document bodyDoc = new Document();
        bodyDoc.put("data", sendDocs);
        bodyDoc.put("updateType", updateType);
        bodyDoc.put("userId", AppContext.getUserId());
        bodyDoc.put("userName", AppContext.getUserName());
        bodyDoc.put("serverId", ServerContext.getCurrentServerId());
        bodyDoc.put("remark", remark);
        // If neither key is configured, the name falls back to a fixed label and the host to this
        // server's own host, so the package is posted back to the current server.
        String serverName = ConfigUtil.getConfig("version.publish.serverName", "UAT测试环境");
        String host = ConfigUtil.getConfig("version.publish.serverHost", ServerContext.getCurrentServerHost());
        String apiUrl = host + "/rest/core/appVersions/receive/update";
        LogUtil.info(new StringBuilder().append(AppContext.getUserName()).append("=>发布数据包到:").append(serverName).append("=>").append(apiUrl).toString());
        HashMap<String, String> headersMap = new HashMap<> ();
        // The call is authenticated with a system JWT in the identitytoken header rather than with
        // the calling user's token.
        headersMap.put("identitytoken", JwtTokenService.getSystemToken());
        Document returnDoc = new Document();
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        clientRequestEntry.setMethod("POST");
        clientRequestEntry.setRequestBodyFlag(true);
        clientRequestEntry.setHeadersMap(headersMap);
        // A 300000 ms read timeout allows five minutes for the target to answer.
        clientRequestEntry.setReadTimeOut(300000);
        clientRequestEntry.setRequestBodyStr(JsonUtil.doc2Json(bodyDoc));
        clientRequestEntry.setAddTraceId(false);
        clientRequestEntry.setUrl(apiUrl);
        ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        // A failed call gets a fixed failure message. On success, the target's own "msg" field
        // from its JSON body is passed through with state true.
        if (!responseEntry.getSuccessful()) {
            returnDoc.put("msg", "版本发布失败!");
            returnDoc.put("state", false);
        } else {
            String body = responseEntry.getBody();
            returnDoc.put("msg", JsonUtil.json2doc(body).getString("msg"));
            returnDoc.put("state", true);
        }
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "打包下载所有需要发布的设计元素列表", method = "GET", url = "/children/package")
    @Params(@Param(id = "ids", name = "要下载的分类的Ids", required = true))
    public DocAndView packageAllPublishDatas(String ids) throws Exception {
        List<Document> allOutdocs = new ArrayList<> ();
        List<Document> allCategoryDocs = MongoUtil.listDocsByIds(dbName, searchReulstCategoryTableName, ids);
        for (Document allCategoryDoc : allCategoryDocs) {
            String batchId = allCategoryDoc.getString("P_PublishResultBatchId");
            List<Document> rowDocs = MongoUtil.listDocs(dbName, searchResultTableName, Filters.eq("P_PublishResultBatchId", batchId));
            for (Document rowDoc : rowDocs) {
                //首先检测，如果是未标记的
                if (rowDoc.getInteger("P_PublishStatus", 0) == 0) {
                    continue;
                }
                Document tmpoutdoc = new Document();
                // The wrapper references rowDoc itself, so the removals that follow also change
                // the wrapped row.
                tmpoutdoc.put(rowDoc.getString("P_PublishTableName"), rowDoc);
                rowDoc.remove("P_PublishResultBatchId");
                rowDoc.remove("P_PublishTableName");
                rowDoc.remove("P_PublishCreatorUserId");
                rowDoc.remove("P_PublishApproverFlag");
                allOutdocs.add(tmpoutdoc);
            }
        }
        // The JSON text is turned into bytes with the platform default charset and served from
        // memory.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(allOutdocs).getBytes());
        // The file name carries a yyMMddHHmm timestamp, while the content is the JSON text built
        // above.
        return ViewUtil.getFileStreamView("设计数据包_" + DateTimeUtil.getNow("yyMMddHHmm") + ".bson", is);
    }

    @RestConfig(configName = "获取目标服务器的配置信息", method = "GET", url = "/serverInfo")
    public DocAndView getServerInfo() throws Exception {
        Document returnDoc = new Document();
        returnDoc.put("serverName", ConfigUtil.getConfig("version.publish.serverName", "UAT测试环境"));
        returnDoc.put("serverHost", ConfigUtil.getConfig("version.publish.serverHost", ServerContext.getCurrentServerHost()));
        return ViewUtil.getJsonView(returnDoc);
    }

    //非超级管理员只查询自己创建的数据
    private List<Document> searchDataDocs(String queryTableName, String startDateTime, String endDateTime, String publishDataConfig) throws Exception {
        // An empty userId means no creator filter, so a system super admin sees every user's
        // changes.
        String userId = "";
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            userId = AppContext.getUserId();
        }
        // Each config entry is checked. A matching entry replaces rowDocs, so if a tableName
        // appeared twice, only the last entry's rows would be returned.
        List<Document> publishConfigDocs = JsonUtil.jsonArray2docs(publishDataConfig);
        List<Document> rowDocs = new ArrayList<> ();
        String dbName = AppContext.getSystemMongoDbName();
        for (Document publishConfigDoc : publishConfigDocs) {
            String tableName = publishConfigDoc.getString("tableName");
            List<Document> subTableNameDocList = publishConfigDoc.getList("subTableNameList", Document.class);
            if (queryTableName.equals(tableName)) {
                // A missing bound becomes exists("editTime"), so rows without editTime are never
                // returned. Non-blank bounds are passed as strings, so they match only editTime
                // values stored as strings, compared in string order.
                Bson filters = Filters.and(
                        StringUtils.isNotBlank(startDateTime) ? Filters.gte("editTime", startDateTime) : Filters.exists("editTime"),
                        StringUtils.isNotBlank(endDateTime) ? Filters.lte("editTime", endDateTime) : Filters.exists("editTime")
                );
                if (StringUtils.isNotBlank(userId)) {
                    filters = Filters.and(
                            Filters.eq("creator", userId),
                            filters
                    );
                }
                // Rows are read newest first. Their _id is removed below so the staging insert
                // gives them new ids.
                rowDocs = MongoUtil.listDocs(dbName, tableName, filters, "editTime", -1);
                for (Document rowDoc : rowDocs) {
                    Document SubDoc = null;
                    rowDoc.remove("_id");
                    // Without a subTableNameList, rows are still returned, just without child
                    // data.
                    if (subTableNameDocList == null) {
                        continue;
                    }
                    // s counts every sub-table entry, including skipped ones, so each key keeps
                    // its config position. Example: if the second entry is blank and the third has
                    // children, the key is P_SUBDATA_3.
                    int s = 0;
                    for (Document subTableNameDoc : subTableNameDocList) {
                        s++;
                        String subTableName = subTableNameDoc.getString("tableName");
                        String parentId = subTableNameDoc.getString("parentId");
                        String subId = subTableNameDoc.getString("subId");
                        if (StringUtils.isBlank(subTableName) || StringUtils.isBlank(parentId) || StringUtils.isBlank(subId)) {
                            continue;
                        }
                        // Matches child rows whose subId field equals the parent row's parentId
                        // field, read as a string through DocumentUtil.getString.
                        Bson subFilters = Filters.eq(subId, DocumentUtil.getString(rowDoc, parentId));
                        List<Document> subDocs = MongoUtil.listDocs(dbName, subTableName, subFilters);
                        // The P_SUBDATA_n key is added only when child rows exist, and their _id
                        // is removed like the parent's.
                        if (subDocs.size() > 0) {
                            subDocs.forEach(item -> item.remove("_id"));
                            SubDoc = new Document();
                            SubDoc.put("tableName", subTableName);
                            SubDoc.put("data", subDocs);
                            rowDoc.put(new StringBuilder().append("P_SUBDATA_").append(s).toString(), SubDoc);
                        }
                    }
                }
            }
        }
        return rowDocs;
    }

}
