/*
 * REST handlers for warning messages that delegate to an IWarningMessageDao. They list the current
 * user's unread messages, page through messages, delete by ids and clear messages. They also fetch
 * and save single messages. Fetching a message by id also marks it read and saves it before it is
 * returned. Deletion reports how many records the DAO removed.
 */
package cn.dornetec.designer.message.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.message.dao.IWarningMessageDao;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

/**
 * <p>预警消息服务类</p>
 */
@BeanConfig(appId = "core", beanId = "WarningMessageRest",
        beanName = "预警消息服务类", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
public class WarningMessageRest {

    /**
     * Never assigned in this class, yet every handler calls it, so it must be set before any
     * request arrives.
     */
    private IWarningMessageDao dao;

    @RestConfig(configName = "列出所有未阅的消息",method = "GET",url = "/rest/core/message/unreads")
    public DocAndView listTopMessage() throws Exception {
        // The user comes from the request context, not from a parameter, so a caller can only list
        // their own unread messages.
        String userId = AppContext.getUserId();
        List<P_WarningMessageEntry> objs = dao.listUnReadMessage(userId);
        return ViewUtil.getJsonView(objs);
    }

    @RestConfig(configName = "分页列出预警消息" , method = "GET", url="/rest/core/message/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(dao.listByPage());
    }

    @RestConfig(configName = "删除消息", method = "POST", url = "/rest/core/message/delete")
    @Params(@Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空"))
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // ids is passed to the DAO unchanged; its format and the meaning of the count are decided
        // by the DAO.
        int count = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        // The count goes into the JSON reply under the key "number".
        docAndView.getDoc().put("number", count);
        return docAndView;
    }

    @RestConfig(configName = "清空当前用户的消息", method = "POST", url = "/rest/core/message/clear")
    public DocAndView clear() throws Exception {
        // No user id is passed here, so which messages are cleared is decided inside the DAO's
        // clear method.
        int count = dao.clear();
        return ViewUtil.getSuccessView(count);
    }

    @RestConfig(configName = "根据id获取信息", method = "GET",url = "/rest/core/message/{id}")
    public DocAndView getById(@GetParam ("id") String id) throws Exception {
        P_WarningMessageEntry obj = dao.getById(id);
        DocAndView dv;
        if (obj == null) {
            // A missing id produces an error view with the id in its text rather than an
            // exception.
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            // Viewing a message is what marks it read: readFlag is set to 1 and saved before the
            // JSON is built, so the reply already shows it as read.
            obj.setReadFlag(1);
            dao.save(obj);
            dv = ViewUtil.getJsonView(obj);
        }
        return dv;
    }

    @RestRequestBody
    @RestConfig(configName = "保存或更新一条消息", method = "POST", url = "/rest/core/message/save")
    public DocAndView save(P_WarningMessageEntry obj) throws Exception {
        // The request body is bound to the entry and saved as it is; the DAO decides whether to
        // insert or update.
        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }
}
