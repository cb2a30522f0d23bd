/*
 * Receives bundles of design data published by other servers, and either imports them at once or
 * holds them for approval. The update endpoint parses the JSON body and flattens each category's
 * "data" list into one list. If no approver is configured, it calls ImportDataService right away.
 * Otherwise it saves the raw body with metadata and updateStatus 0 in the approval collection. The
 * approver endpoints list those records, re-parse the stored body to show categories and rows,
 * delete records, or agree, which imports the body and sets updateStatus to 1. Both import paths
 * write a log line and send a message.
 */
package cn.dornetec.designer.version.controller;

import cn.dornetec.designer.install.service.ImportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.message.service.MessageUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(beanName = "一键发布所有修改数据", appId = "core", beanId = "ReceiveDesignerDataRest", beanType = "Controller")
@RestConfig(url = "/rest/core/appVersions/receive")
public class ReceiveDesignerDataRest {

    /**
     * Resolved once when the controller instance is created; every endpoint reads and writes the
     * approval collection in this database.
     */
    private String dbName = AppContext.getSystemMongoDbName();
    /**
     * Each record keeps the submitted JSON unchanged in "body", beside summary fields copied out
     * of it when it was received.
     */
    private String approverTableName = "P_PublishApproveData";

    @RestConfig(configName = "列出所有待审批申请", method = "GET", url = "/approver/list")

    public DocAndView listApproverData() throws Exception {
        Document returnDoc = new Document();
        // Newest first by createTime; a non-blank sort parameter reorders the list afterwards.
        List<Document> docs = MongoUtil.listAllDocs(MongoUtil.getCollection(dbName, approverTableName), "createTime", -1);
        for (Document doc : docs) {
            // The list shows only summary fields; categories and rows are read through the two
            // endpoints below, which parse the body again.
            doc.remove("body");
        }
        String sort = RequestUtil.getString("sort");
        String order = RequestUtil.getString("order");
        if (StringUtils.isNotBlank(sort)) {
            // Only an exact, case-sensitive "DESC" passes true; any other order value, or none,
            // passes false.
            DocumentsSortUtil.sort(docs, "DESC".equals(order), sort);
        }
        // There is no paging, so total is simply the number of rows returned.
        returnDoc.put("total", docs.size());
        returnDoc.put("rows", docs);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "列出所有待审批申请下的数据分类", method = "GET", url = "/approver/categorys/list")
    @Params(@Param(required = true, id = "id", name = "唯一id"))
    public DocAndView listCategorys(String id) throws Exception {
        Document returnDoc = new Document();
        Document doc = MongoUtil.getDocById(MongoUtil.getCollection(dbName, approverTableName), id);
        if (doc == null) {
            return ViewUtil.getErrorView("审核数据不存在");
        }
        String body = doc.getString("body");
        List<Document> categoryDocs = new ArrayList<>();
        // A blank body gives an empty list with total 0 rather than an error.
        if (StringUtils.isNotBlank(body)) {
            Document indoc = JsonUtil.json2doc(body);
            categoryDocs = indoc.getList("data", Document.class);
            for (Document categoryDoc : categoryDocs) {
                // Drops each category's nested rows so that only its own fields, such as id, are
                // returned; the stored record is not changed.
                categoryDoc.remove("data");
            }
        }
        returnDoc.put("rows", categoryDocs);
        returnDoc.put("total", categoryDocs.size());

        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "列出所有待审批申请下的数据分类下的数据列表", method = "GET", url = "/approver/categorys/data/list")
    @Params({@Param(required = true, id = "parentId", name = "审核数据的id"), @Param(required = true, id = "id", name = "唯一id")})
    public DocAndView listCategorysData(String parentId, String id) throws Exception {
        Document returnDoc = new Document();
        Document doc = MongoUtil.getDocById(MongoUtil.getCollection(dbName, approverTableName), parentId);
        if (doc == null) {
            return ViewUtil.getErrorView("审核数据不存在");
        }
        String body = doc.getString("body");
        List<Document> dataDocs = new ArrayList<>();

        if (StringUtils.isNotBlank(body)) {
            Document indoc = JsonUtil.json2doc(body);
            List<Document> categoryDocs = new ArrayList<>();
            categoryDocs = indoc.getList("data", Document.class);
            for (Document categoryDoc : categoryDocs) {
                // Every category whose id matches contributes, so duplicate ids merge their rows.
                if (categoryDoc.getString("id").equals(id)) {
                    List<Document> tableDocs = categoryDoc.getList("data", Document.class);
                    for (Document tableDoc : tableDocs) {
                        // Each table entry maps keys to row documents, and every value becomes one
                        // row; an entry {a:{…}, b:{…}} yields two rows.
                        for (String key : tableDoc.keySet()) {
                            dataDocs.add(tableDoc.get(key, Document.class));
                        }
                    }
                }
            }
        }
        returnDoc.put("rows", dataDocs);
        returnDoc.put("total", dataDocs.size());

        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "删除待审批数据", method = "POST", url = "/approver/delete")
    @Params(@Param(required = true, id = "ids", name = "唯一id"))
    public DocAndView deleteApproverData(String ids) throws Exception {
        int r = MongoUtil.deleteByIds(dbName, approverTableName, ids);
        // r is the count that deleteByIds returns, passed back as the success payload.
        return ViewUtil.getSuccessView(r);
    }

    @RestConfig(configName = "同意待审批数据", method = "POST", url = "/approver/agree")
    @Params(@Param(required = true, id = "ids", name = "唯一id"))
    public DocAndView agreeApproverData(String ids) throws Exception {
        int r = 0;
        List<Document> docs = MongoUtil.listDocsByIds(dbName, approverTableName, ids);
        for (Document doc : docs) {
            // Records already applied are skipped, so agreeing twice does not import twice; a
            // missing or null status does not equal Integer 1 and counts as pending.
            if (Integer.valueOf(1).equals(doc.get("updateStatus"))) {
                continue;
            }
            String body = doc.getString("body");
            if (StringUtils.isNotBlank(body)) {
                Document indoc = JsonUtil.json2doc(body);
                String updateType = indoc.getString("updateType");
                String userId = indoc.getString("userId");
                String serverId = indoc.getString("serverId");
                String remark = indoc.getString("remark");
                List<Document> categoryDocs = indoc.getList("data", Document.class);
                List<Document> dataDocs = new ArrayList<>();
                // Merges the categories' lists in order; categories holding 3 and 2 entries give 5
                // entries for importData.
                for (Document categoryDoc : categoryDocs) {
                    dataDocs.addAll(categoryDoc.getList("data", Document.class));
                }
                int i = ImportDataService.importData(updateType, dataDocs);
                // The status is set and saved only after importData returns, so a record whose
                // import throws stays pending.
                doc.put("updateStatus", 1);
                MongoUtil.save(dbName, approverTableName, doc);
                // Sums across all agreed records; imports of 4 and 6 report 10.
                r += i;
                // Names the current user as the one who agreed, and credits the publishing server
                // and user taken from the stored body.
                String title = AppContext.getUserId() + "同意了来自" + serverId + "的用户" + userId + "向本服发布的(" + i + ")条更新数据";
                LogUtil.info(title + ",更新说明:" + remark);
                MessageUtil.sendMessage("admin", AppContext.getUserId(), title, remark, "提醒");
            }
        }

        return ViewUtil.getSuccessView("共成功更新(" + r + ")条数据!");
    }

    @RestRequestBody(type = "JSON")
    @RestConfig(configName = "接收JSON数据包", method = "POST", url = "/update")
    public DocAndView sendAllPublishDatas() throws Exception {
        // This setting picks the path: blank imports immediately, while any value queues the
        // bundle for that user to approve.
        String approverUserId = ConfigUtil.getConfig("version.publish.approverUserId");
        // The raw body is kept so the queued path can store it verbatim for the agree endpoint to
        // parse again.
        String body = AppContext.getRequestBody();
        Document indoc = JsonUtil.json2doc(body);
        String updateType = indoc.getString("updateType");
        String userId = indoc.getString("userId");
        String userName = indoc.getString("userName");
        String serverId = indoc.getString("serverId");
        String remark = indoc.getString("remark");
        List<Document> categoryDocs = indoc.getList("data", Document.class);
        List<Document> dataDocs = new ArrayList<>();
        for (Document categoryDoc : categoryDocs) {
            dataDocs.addAll(categoryDoc.getList("data", Document.class));
        }
        int i = 0;
        String msg = "";
        if (StringUtils.isBlank(approverUserId)) {
            i = ImportDataService.importData(updateType, dataDocs);
            String title = "来自" + serverId + "的用户" + userId + "向本服发布了(" + i + ")条更新数据";
            LogUtil.info(title + ",更新说明:" + remark);
            // Unlike the agree path, the message is sent on behalf of the remote publishing user,
            // not the current user.
            MessageUtil.sendMessage("admin", userId, title, remark, "提醒");
            msg = "共成功发布(" + i + ")条数据到服务器:" + ServerContext.getCurrentServerId();
        } else {
            Document doc = new Document();
            doc.put("body", body);
            doc.put("userId", userId);
            doc.put("userName", userName);
            doc.put("serverId", serverId);
            // Counts flattened table entries, not the row documents inside them.
            doc.put("dataCount", dataDocs.size());
            doc.put("updateType", updateType);
            // 0 marks the record pending; agreeApproverData sets 1 once it has been imported.
            doc.put("updateStatus", 0);
            doc.put("remark", remark);
            doc.put("approverUserId", approverUserId);
            MongoUtil.save(dbName, approverTableName, doc);
            String title = "来自" + serverId + "的用户" + userId + "向本服发布了(" + dataDocs.size() + ")条更新数据,待" + approverUserId + "进行审核,更新说明:" + remark;
            LogUtil.info(title + ",更新说明:" + remark);
            // The recipients are passed as a comma-joined list: admin plus the configured
            // approver.
            MessageUtil.sendMessage("admin," + approverUserId, userId, title, remark, "提醒");
            msg = "需要等待(" + approverUserId + ")进行审核!";
        }
        return ViewUtil.getSuccessView(msg);
    }
}
