/*
 * REST controller for application resource records, covering a paged list, delete by ids, fetch by
 * id, and save with attachment linking. Each endpoint reads request data through RequestUtil,
 * hands persistence to the injected IAppResourcesDao and wraps the result with ViewUtil. Save
 * stores the record first so that its document id can become the parent of the uploaded files
 * named in fileList.
 */
package cn.dornetec.designer.appres.controller;

import cn.dornetec.designer.appres.dao.IAppResourcesDao;
import cn.dornetec.designer.appres.model.P_AppResourcesEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core",beanId = "AppResourcesRest",beanName = "应用资源服务类",beanType = "Controller")
public class AppResourcesRest {

    /**
     * Assigned through setDao; all four endpoints dereference it, so it must be set before any
     * request is handled.
     */
    private IAppResourcesDao dao;

    public IAppResourcesDao getDao() {
        return dao;
    }

    public void setDao(IAppResourcesDao dao) {
        this.dao = dao;
    }

    @RestConfig(configName = "分页列出应用资源",method = "GET",url = "/rest/core/appResources/list")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<Document> pageBean = dao.listDocsByPage();
        for (Document doc:pageBean.getPageDocs()) {
            List<Document> fileDocs = AttachmentUtil.listAllFiles(DocumentUtil.getDocumentId(doc));
            // Each attachment overwrites filePath, so a record with several files keeps the last
            // file's path, and a record with no files gets no filePath key.
            for(Document fileDoc : fileDocs){
                doc.put("filePath", fileDoc.getString("filePath"));
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除应用资源",method = "POST",url = "/rest/core/appResources/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // ids arrives as one comma-separated string (the Mongo DAO splits it), and number reports
        // how many records were removed.
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",r);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取应用资源信息",method = "GET",url = "/rest/core/appResources/{id}")
    public DocAndView getById(@GetParam("id")String id) throws Exception {
        P_AppResourcesEntry actionConfig = dao.getById(id);
        DocAndView dv;
        // A missing record yields an error view instead of serializing null.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新应用资源",method = "POST",url = "/rest/core/appResources/save")
    public DocAndView save() throws Exception {
        P_AppResourcesEntry obj = (P_AppResourcesEntry) RequestUtil.getBean(P_AppResourcesEntry.class);
        Document doc = dao.save(obj);
        // The parent id is read from the document returned by save, and is then used to attach the
        // files listed in fileList.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        String fileList = RequestUtil.getString("fileList");
        if (StringUtils.isNotBlank(fileList)) {
            AttachmentUtil.updateParentDocId(fileList, parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        // Once save returns, the reply always reports state true and msg 1; failures surface as
        // exceptions instead.
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }
}
