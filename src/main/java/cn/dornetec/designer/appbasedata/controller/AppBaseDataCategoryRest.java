/*
 * REST endpoints under /rest/core/appbasedata/category that list, read, save and delete data
 * categories, and that export categories together with their records. Each handler hands its input
 * to the category DAO and wraps the result in a DocAndView. Export builds one document per
 * category, holding the category and all its records under the two DAOs' table names, and passes
 * the list to ExportDataService, which returns a file path.
 */
package cn.dornetec.designer.appbasedata.controller;

import cn.dornetec.designer.appbasedata.dao.IAppBaseDataCategoryDao;
import cn.dornetec.designer.appbasedata.dao.IAppBaseDataRecordDao;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "AppBaseDataCategoryRest", beanName = "应用基础数据分类管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/appbasedata/category")
public class AppBaseDataCategoryRest {

    /**
     * Not assigned in this class; the BeanConfig marks the bean autowired, so both DAO fields must
     * be filled before any handler runs.
     */
    private IAppBaseDataCategoryDao dao;

    private IAppBaseDataRecordDao recordDao;


    @RestConfig(configName = "分页列出所有数据分类", method = "GET", url = "/list")
    @Params({@Param(id = "appId", name = "应用appId", required = true, tip = "appId不能为空"),})

    public DocAndView listByPage(String appId) throws Exception {
        return ViewUtil.getJsonView(dao.listByPage(appId));
    }
    @RestConfig(configName = "删除数据分类", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空"),})

    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // r is the count the DAO reports; it is returned both as the success message and under the
        // key "number".
        int r = dao.deleteByIds(ids);
        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(r));
        dv.put("number", String.valueOf(r));

        return dv;
    }

    @RestConfig(configName = "根据id获取分类信息", method = "GET", url = "/{id}")
    @Params({@Param(id = "id", name = "唯一id", required = true, tip = "id不能为空"),})
    public DocAndView getById(String id) throws Exception {

        return ViewUtil.getJsonView(dao.getById(id));
    }

    @RestConfig(configName = "根据categoryId获取分类信息", method = "GET", url = "/bycategoryid")
    @Params({@Param(id = "categoryId", name = "唯一CategoryId", required = true),})
    public DocAndView getByCategoryId(String categoryId) throws Exception {
        return ViewUtil.getJsonView(dao.getByCategoryId(categoryId));
    }

    @RestConfig(configName = "保存或更新分类", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The whole request document is saved as received, with no field checks here.
        dao.save(RequestUtil.getContextDocument());
        DocAndView docAndView = ViewUtil.getJsonView();
        // The reply is fixed at state true and msg 1 whatever the save did; a failing save only
        // shows up by throwing.
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    @RestConfig(configName = "导出数据字典", method = "POST", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出数据字典多个用逗号分隔", required = true)
    })
    public DocAndView exportById(String ids) throws Exception {
        // Export file name comes from the first category whose name is not blank; with an empty
        // configList it stays "" and no documents are exported.
        String fileName = "";
        List<Document> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for (Document cfgDoc : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgDoc.getString("categoryName");
            }
            // The id is read while _id is still present, then _id is dropped so the exported data
            // carries a plain id field.
            cfgDoc.put("id", DocumentUtil.getDocumentId(cfgDoc));
            cfgDoc.remove("_id");
            // Example: ids "a,b" gives two outdocs, each shaped {categoryTable: category,
            // recordTable: [records]}.
            outdoc.put(dao.getTableName(), cfgDoc);

            //recordDao
            List<Document> subdocs = recordDao.listAllRecords(cfgDoc.getString("categoryId"));
            for (Document subdoc : subdocs) {
                subdoc.put("id", DocumentUtil.getDocumentId(subdoc));
                subdoc.remove("_id");
            }
            outdoc.put(recordDao.getTableName(), subdocs);

            outdocs.add(outdoc);
        }
        // The path of the written export file is sent back to the caller as the success message.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);

        return ViewUtil.getSuccessView(filePath);
    }
}
