/*
 * REST endpoints for development tasks, each reading request values through RequestUtil, handing
 * the work to the shared task DAO and wrapping the result in a JSON, success or error view. The
 * board, paged-list, state-by-state, detail, save, state-change and delete endpoints go through
 * that DAO, while the Excel export queries the task collection directly and writes an .xls file
 * under the attachment resource directory. Saving a task can also link previously uploaded
 * attachments to the saved task's id.
 */
package cn.dornetec.designer.task.controller;

import cn.dornetec.designer.task.dao.IAppTaskDao;
import cn.dornetec.designer.task.model.P_AppTaskEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.EasyExcelUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 功能描述: 开发任务服务 <br>
 *
 */
@BeanConfig(appId = "base", beanId = "AppTaskRest", beanName = "开发任务服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class AppTaskRest {

    /**
     * Shared DAO that handles every task query and write made by the endpoints below.
     */
    private IAppTaskDao dao;


    /**
     * 列出状态为1,2,5的每种任务最近30条
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出最新50条的任务", method = "GET", url = "/rest/base/task/listAllTasks")
    public DocAndView listAllTasks() throws Exception {
        // Builds the board JSON by hand as an object with keys taskList_1, taskList_2 and
        // taskList_5, each holding up to 30 documents for that state; the DAO limits non-admins to
        // their own tasks and strips each body.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"taskList_1\":").append(JsonUtil.docs2Json(dao.listAllTaskForBoard(30, "1"))).append(",");
        sb.append("\"taskList_2\":").append(JsonUtil.docs2Json(dao.listAllTaskForBoard(30, "2"))).append(",");
        // The last entry has no trailing comma, so the assembled string stays valid JSON.
        sb.append("\"taskList_5\":").append(JsonUtil.docs2Json(dao.listAllTaskForBoard(30, "5")));
        sb.append("}");
        return ViewUtil.getJsonView(sb.toString());
    }

    /**
     * 某状态的所有任务
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出指定类型的所有任务", method = "GET", url = "/rest/base/task/listByState/{state}")
    public DocAndView listByTaskState() throws Exception {
        // The state value is passed as-is; the DAO returns matching tasks as beans, newest
        // createTime first.
        String state = RequestUtil.getString("state");
        return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listByTaskState(state)));
    }


    @RestConfig(configName = "导出到Excel", method = "GET", url = "/rest/base/task/excel")
    @Params({@Param(id = "taskState", name = "任务状态", required = true),})
    public DocAndView exportToExcel(String taskState) throws Exception {

        // Queries the collection directly, so unlike the board and paged list there is no owner or
        // creator restriction for non-admins.
        List<Document> docs = MongoUtil.listDocs(dao.getCollection(), Filters.eq("taskState", taskState));
        DocumentsSortUtil.sort(docs, false, "endDate");
        for (Document doc : docs) {
            // Keeps only the text of the first paragraph, so "<p>a</p><p>b</p>" becomes "a";
            // substringBetween yields null when either tag or the body is missing.
            doc.put("body", StringUtils.substringBetween(DocumentUtil.getString(doc, "body"), "<p>", "</p>"));
        }
        // LinkedHashMap keeps insertion order, which sets the column order of the sheet: type,
        // title, developer, end date, body.
        Map<String, String> columnsName = new LinkedHashMap<String, String>();
        columnsName.put("taskType", "类型");
        columnsName.put("title", "任务说明");
        columnsName.put("taskOwner", "开发者");
        columnsName.put("endDate", "完成时间");
        columnsName.put("body", "内容");
        String baseDir = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
        // Creates the apiportal folder and any missing parents before the file is written into it.
        FileUtils.forceMkdir(new File(baseDir, "apiportal"));
        // Relative path of "API_" plus a 14-digit timestamp, joined to baseDir for writing and
        // returned to the caller as-is.
        String filePath = new StringBuilder("/apiportal/API_")
                .append(DateTimeUtil.getNow("yyyyMMddHHmmss")).append(".xls").toString();
        EasyExcelUtil.docs2Excel(docs, columnsName, new StringBuilder(String.valueOf(baseDir)).append(filePath).toString(), "");
        return ViewUtil.getSuccessView(filePath);
    }

    /**
     * 分页获取我的任务
     *
     * @return DocAndView
     */
    @RestConfig(configName = "分页获取我的任务", method = "GET", url = "/rest/base/task/list")
    public DocAndView listByPage() throws Exception {
        // Any restriction to the caller's own tasks is applied inside the DAO, not here.
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    /**
     * 改变状态
     *
     * @return DocAndView
     * @throws Exception
     */
    @RestConfig(configName = "改变任务状态", method = "POST", url = "/rest/base/task/changeState")
    public DocAndView changeState() throws Exception {
        String state = RequestUtil.getString("state");
        String id = RequestUtil.getString("id");
        // The DAO throws when no task has this id, so the exception propagates and "ok" is never
        // returned.
        dao.changeTaskState(id, state);
        return ViewUtil.getSuccessView("ok");
    }


    @RestConfig(configName = "删除任务", method = "POST", url = "/rest/base/task/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The ids string is not parsed here; the DAO interprets it and reports how many records it
        // removed.
        int deleteCount = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        // The deleted count is returned under the "number" key of the JSON view.
        docAndView.getDoc().put("number", deleteCount);
        return docAndView;
    }



    /**
     * 根据ID获取任务详细信息
     *
     * @param id ID
     */
    @RestConfig(configName = "获取任务详细信息", method = "GET", url = "/rest/base/task/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_AppTaskEntry actionConfig = dao.getById(id);
        DocAndView dv;
        if (actionConfig == null) {
            // A missing task yields an error view whose message contains the requested id.
            dv = ViewUtil.getErrorView(new StringBuilder("Can't found the data by ").append(id).toString());
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());

        }
        return dv;
    }


    /**
     * 保存任务对象
     *
     * @return DocAndView
     * @throws Exception
     */
    @RestConfig(configName = "更新或保存任务", method = "POST", url = "/rest/base/task/save")
    public DocAndView save() throws Exception {
        P_AppTaskEntry obj = (P_AppTaskEntry) RequestUtil.getBean(P_AppTaskEntry.class);
        // A blank state defaults to "1", so new tasks land in the first board column.
        if (StringUtils.isBlank(obj.getTaskState())) {
            obj.setTaskState("1");
        }
        Document doc = dao.save(obj);
        // The saved document's id becomes the parent id for any listed attachments.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        //将所有未分配文档的加入到parentDocId中
        String fileList = RequestUtil.getString("fileList");
        // Attachments are relinked only when fileList is non-blank.
        if (StringUtils.isNotBlank(fileList)) {
            AttachmentUtil.updateParentDocId(fileList, parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        // The response always reports state true and msg 1 once save returns without an exception.
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }


}
