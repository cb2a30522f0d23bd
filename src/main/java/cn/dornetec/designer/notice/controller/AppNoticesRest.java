/*
 * REST handlers for system notices, all backed by an IAppNoticesDao. They close a notice, list the
 * newest unread notices for the current user, page through notices and delete by ids. They also
 * fetch a notice and save one. Both closeNotice and getById mark a notice as read through
 * dao.closeNotice. The save handler first writes the notice. It then uses the id of the stored
 * document to link any uploaded files named in fileList to it through AttachmentUtil.
 */
package cn.dornetec.designer.notice.controller;

import cn.dornetec.designer.notice.dao.IAppNoticesDao;
import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * <p>系统公告服务类</p>
 */
@BeanConfig(appId = "base", beanId = "AppNoticesRest",
        beanName = "系统公告服务类", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
public class AppNoticesRest {

    /**
     * Never assigned in this class, yet every handler depends on it, so it must be set before
     * requests are served.
     */
    private IAppNoticesDao dao;

    @RestHelp("标记为已阅需要传入id参数")
    @RestConfig(configName = "关闭公告标记为已阅状态", method = "POST", url = "/rest/base/notice/close")
    @Params(@Param(id = "id", name = "唯一id", required = true))
    public DocAndView closeNotice() throws Exception {
        String id = RequestUtil.getString("id");
        dao.closeNotice(id);
        // The reply is a fixed success view with the value "1", whatever closeNotice did.
        return ViewUtil.getSuccessView("1");
    }

    @RestConfig(configName = "列出最新的未阅公告", method = "GET", url = "/rest/base/notice/top/{num}")
    @Params({
            @Param(id = "num", name = "列出最新公告数", required = true,
                    validateBeanId = "ValidIsNumeric")})
    public DocAndView listTopNotices() throws Exception {
        // num has already passed the ValidIsNumeric check, so parseInt is expected to succeed;
        // e.g. /top/5 asks for the five newest unread notices of the current user.
        String topNum = RequestUtil.getString("num");
        String userId = AppContext.getUserId();
        List<P_AppNoticesEntry> listNotices = dao.listTopNews(userId, Integer.parseInt(topNum));
        return ViewUtil.getJsonView(listNotices);
    }

    @RestConfig(configName = "分页列出系统公告" , method = "GET", url="/rest/base/notice/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(dao.listByPage());
    }

    @RestConfig(configName = "删除系统公告", method = "POST", url = "/rest/base/notice/delete")
    @Params(@Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空"))
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The id string goes to the DAO unchanged; the number of deleted notices is returned under
        // "number".
        int count = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", count);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取公告信息", method = "GET",url = "/rest/base/notice/{id}")
    public DocAndView getById(@GetParam ("id") String id) throws Exception {
        P_AppNoticesEntry notice = dao.getById(id);
        DocAndView dv;
        if (notice == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            // Opening a notice by id also closes it for the caller, so a later listTopNotices call
            // no longer includes it.
            dao.closeNotice(id);
            // The reply is built from notice.toJson() rather than from the bean itself.
            dv = ViewUtil.getJsonView(notice.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新系统公告", method = "POST", url = "/rest/base/notice/save")
    public DocAndView save() throws Exception {
        // The notice is bound from request parameters, and createTime is then overwritten with the
        // current time on every save, including updates.
        P_AppNoticesEntry obj = (P_AppNoticesEntry) RequestUtil.getBean(P_AppNoticesEntry.class);
        obj.setCreateTime(DateTimeUtil.getNow());
        Document doc = dao.save(obj);
        // The id of the document returned by save is used as the parent id for attachments, so a
        // new notice gets its files linked in the same request.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        String fileList = RequestUtil.getString("fileList");
        // Attachment linking only happens when fileList is non-blank; the list is passed to
        // AttachmentUtil unparsed.
        if(StringUtils.isNotBlank(fileList)){
            AttachmentUtil.updateParentDocId(fileList,parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        // The reply always carries state true and msg 1 once save and linking have returned
        // without an exception.
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }
}
