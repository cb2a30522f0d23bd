/*
 * REST endpoints for a per-user development diary. The month, year, date and page listings pass a
 * request parameter to the dao and return its result as JSON. Delete and single fetch act only
 * when the current user is the entry's creator. Save derives the month key from the entry's date,
 * stores the entry, then attaches uploaded files to the new document id. Every handler
 * dereferences dao, so it must be set through setDao before any request is served.
 */
package cn.dornetec.designer.devlog.controller;

import cn.dornetec.designer.devlog.dao.IAppDevelopmentLogDao;
import cn.dornetec.designer.devlog.model.P_AppDevelopmentLogEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "AppDevelopmentRest", beanName = "开发日记服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class AppDevelopmentRest {
    private IAppDevelopmentLogDao dao;

    public IAppDevelopmentLogDao getDao() {
        return dao;
    }

    public void setDao(IAppDevelopmentLogDao dao) {
        this.dao = dao;
    }

    @RestConfig(configName = "列出指定月份所有日记",method = "GET",url = "/rest/base/devlog/month/{month}")
    public DocAndView listByMonth() throws Exception{
        String month = RequestUtil.getString("month");
        // The dao limits this query to the current user and blanks each entry's body, so the JSON
        // carries only the caller's own entries without their text.
        return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listByMonth(month)));
    }
    @RestConfig(configName = "列出指定年份的所有日记",method = "GET",url = "/rest/base/devlog/year/{year}")
    public DocAndView listByYear() throws Exception{
        String year = RequestUtil.getString("year");
        // The year is matched by regex against createMonth in the dao, not against createDate.
        return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listByYear(year)));
    }
    public DocAndView listByDate() throws Exception{
        String dateStr = RequestUtil.getString("day");
        // The "day" value is compared for exact equality with the stored createDate, so it must
        // use the same format as saved entries.
        return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listByDate(dateStr)));
    }
    @RestConfig(configName = "分页获取所有日记",method = "GET",url = "/rest/base/devlog/list")
    public DocAndView listByPage() throws Exception{
        // Paging parameters are resolved inside the dao by MongoPageUtil, and the page bean
        // serializes itself through toJson.
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }
    @RestConfig(configName = "根据id删除日记",method = "POST",url = "/rest/base/devlog/delete")
    public DocAndView deleteById() throws Exception{
        String ids = RequestUtil.getString("ids");
        //只删除当前用户自己的日记
        int r = 0;
        // ids is a comma-separated list such as "a,b", which gives one lookup per id. Ids that
        // match nothing or belong to another user are skipped silently.
        for (String id : ids.split(",")) {
            P_AppDevelopmentLogEntry entry = dao.getById(id);
            if (entry != null && AppContext.getUserId().equals(entry.getCreator())) {
                // Only one id is passed per call, and r sums the counts, so it reports how many
                // entries were actually removed.
                r += dao.deleteByIds(id);
            }
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        // "number" lets the client compare the deleted count with the number of ids it sent.
        docAndView.getDoc().put("number",r);
        return docAndView;
    }
    @RestConfig(configName = "根据id获取日记内容",method = "GET",url = "/rest/base/devlog/{id}")
    public DocAndView getById(
            @GetParam("id")
            String id) throws Exception{
        P_AppDevelopmentLogEntry actionConfig =dao.getById(id);
        DocAndView dv = null;
        //只返回当前用户自己的日记
        if (actionConfig == null || !AppContext.getUserId().equals(actionConfig.getCreator())){
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        }else{
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }
    @RestConfig(configName = "保存或更新日记",method = "POST",url = "/rest/base/devlog/save")
    public DocAndView save() throws Exception{
        P_AppDevelopmentLogEntry obj = (P_AppDevelopmentLogEntry)
                RequestUtil.getBean(P_AppDevelopmentLogEntry.class);
        // createDate must be at least seven characters long; a "yyyy-MM-dd" value becomes the
        // "yyyy-MM" key that listByMonth and listByYear query. A shorter string throws
        // StringIndexOutOfBoundsException, and a null throws NullPointerException, before anything
        // is stored.
        obj.setCreateMonth(obj.getCreateDate().substring(0,7));
        Document doc = dao.save(obj);
        // The saved document's id becomes the parent id for the uploaded attachments.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        String fileList = RequestUtil.getString("fileList");
        if(StringUtils.isNotBlank(fileList)){
            // fileList names files uploaded before the entry existed. Re-parenting them to this id
            // links them to the entry, and the step is skipped when fileList is blank.
            AttachmentUtil.updateParentDocId(fileList,parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }
}
