/*
 * Serves knowledge documents over the POST base path /rest/core/knowledge/docs, with routes to
 * list a page, delete by ids, fetch one by id and save. Each route delegates to the dao field and
 * wraps the result in a JSON view. On save, the id of the saved document is also used to attach
 * uploaded files.
 */
package cn.dornetec.designer.knowledge.controller;

import cn.dornetec.designer.knowledge.dao.IKnowledgeDocDao;
import cn.dornetec.designer.knowledge.model.P_KnowledgeDocEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 知识内容管理服务类
 */
@BeanConfig(
        appId = "core",
        beanId = "KnowledgeDocRest",
        beanName = "知识内容管理服务类",
        beanType = "Controller",
        autowired = true,
        singleton = true,
        hotMode = true
)
@RestConfig(
        method = "POST",
        url = "/rest/core/knowledge/docs"
)
public class KnowledgeDocRest{

    /**
     * The field is not assigned anywhere in this class; the class is declared with autowired =
     * true in its BeanConfig.
     */
    private IKnowledgeDocDao dao;

    /**
     *  分页列出文档
     *  @return 视图模型
     *
     * @throws Exception 异常时抛出
     */
    @RestConfig(configName = "分页列出文档", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        // No paging parameters are read here; the page bean comes back from the dao and is
        // serialized with toJson into the view.
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    /**
     *  删除文档
     *  @return 视图模型
     *
     * @throws Exception 异常时抛出
     */
    @RestConfig(
            configName = "删除文档",
            method = "POST",
            url = "/delete"
    )
    @Params(
            @Param(id = "ids",
                    name = "唯一ids",
                    required = true,
                    tip = "ids不能为空"))
    public DocAndView deleteById() throws Exception{
        String ids = RequestUtil.getString("ids");
        // The whole ids string is handed to the dao, and the count it returns is sent back as
        // "number".
        int r =  dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    /**
     * 根据ID获取文档信息
     * @param id id标识
     * @return 文档信息
     * @throws Exception 异常时抛出
     */
    @RestConfig(
            configName = "根据id获取文档信息",
            method = "GET",
            url = "/{id}"
    )
    public DocAndView getById(@GetParam("id") String id) throws Exception{
        P_KnowledgeDocEntry obj = this.dao.getById(id);
        DocAndView dv;
        // A missing document gives an error view that contains the requested id, not an empty JSON
        // view.
        if(obj==null){
            dv =  ViewUtil.getErrorView("Can't found the data by "+id);
        }else{
            dv =  ViewUtil.getJsonView(obj.toJson());
        }
        return dv;
    }

    //保存相关信息
    @RestConfig(
            configName = "保存或更新文档",
            method = "POST",
            url = "/save"
    )
    public DocAndView save() throws Exception{
        // The entity is built from the request parameters and may be new or existing, since save
        // covers both cases.
        P_KnowledgeDocEntry obj = RequestUtil.getBean(P_KnowledgeDocEntry.class);
        Document doc = this.dao.save(obj);
        // The id is read from the document that save returned, so a newly saved entry can serve as
        // the parent of its attachments.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        //更新附件信息列表
        String fileList = RequestUtil.getString("fileList");
        // fileList is optional; attachments are re-parented only when it is non-blank.
        if(StringUtils.isNotBlank(fileList)){
            AttachmentUtil.updateParentDocId(fileList,parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        // The reply is always state true and msg 1; failures surface only as exceptions thrown
        // from the calls above.
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }


}
